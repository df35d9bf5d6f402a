/*
 * Delivers events to the handlers registered for the event's exact type, and each handler runs on
 * the executor it subscribed with. Until enablePublishingAndFlushPending is called, publish only
 * queues events. That call then hands the queue back to publish, which looks up handlers and
 * dispatches without holding the bus lock. subscribe and unsubscribe change the handler maps under
 * the same monitor that guards the queue.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * An event bus for use with Firebase events.
 */
class EventBus implements Publisher, Subscriber {
  /**
   * Handlers are keyed by event.getType(), and each handler maps to the executor it runs on. The
   * concurrent inner map lets dispatch walk a set while subscribers change it.
   */
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap =
      new HashMap<>();
  // Events published before enablePublishingAndFlushPending() is called are queued here; null
  // afterwards.
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
  /**
   * This executor is given to handlers that subscribe without naming one.
   */
  private final Executor defaultExecutor;

  EventBus(Executor defaultExecutor) {
    this.defaultExecutor = defaultExecutor;
  }

  /**
   * Returns all subscribers for the type of the given event.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(
      Event<?> event) {
    // Returns the live entry set, not a copy. It is iterated after this lock is released, which a
    // ConcurrentHashMap permits.
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlerMap.get(event.getType());
    if (handlers == null) {
      // When no handler is registered for this type, the event is dropped and not kept for later
      // subscribers.
      return Collections.emptySet();
    }

    return handlers.entrySet();
  }

  /**
   * Publishes the events queued so far and stops queueing further events.
   */
  final void enablePublishingAndFlushPending() {
    // Take the queue under the lock, then deliver outside it so no executor is called while this
    // monitor is held. A second call delivers nothing.
    Queue<Event<?>> events = null;
    synchronized (this) {
      if (pendingEvents != null) {
        events = pendingEvents;
        pendingEvents = null;
      }
    }

    if (events != null) {
      for (Event<?> event : events) {
        // pendingEvents is null by now, so each queued event goes straight to its handlers, in
        // queue order.
        publish(event);
      }
    }
  }

  @Override
  public void publish(Event<?> event) {
    // A null event fails here with an exception before it can be queued.
    Preconditions.checkNotNull(event);
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }
    // Once queueing has ended, each handler gets the event on its own executor, and no lock is
    // held here.
    for (final Map.Entry<EventHandler<Object>, Executor> subscriber : getHandlers(event)) {
      // The lookup uses the exact class from getType, so a handler subscribed for a supertype or
      // an interface gets nothing. The raw cast lets the handler take the event whatever its
      // parameter type.
      subscriber.getValue().execute(() -> ((EventHandler) subscriber.getKey()).handle(event));
    }
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!handlerMap.containsKey(type)) {
      // The inner map is created on a type's first subscriber. unsubscribe removes it again once
      // it is empty.
      handlerMap.put(type, new ConcurrentHashMap<>());
    }
    // Subscribing the same handler twice for one type keeps a single entry and replaces its
    // executor with the newer one.
    handlerMap.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, defaultExecutor, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlerMap.get(type);
    if (handlers == null) {
      return;
    }
    // Removing a handler that was never subscribed changes nothing.
    handlers.remove(handler);
    if (handlers.isEmpty()) {
      // Dropping the empty map lets getHandlers return the empty set, and the next subscribe
      // creates a fresh map.
      handlerMap.remove(type);
    }
  }
}
