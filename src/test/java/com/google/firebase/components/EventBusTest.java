/*
 * Builds one bus whose default executor, and one subscriber's own executor, write a marker to a
 * shared log before running each delivery, so the log shows which executor carried an event and in
 * what order events arrived.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The event bus: events wait for enablePublishingAndFlushPending(), then reach each subscriber of
 * their type on its executor.
 */
public class EventBusTest {
    @Test
    public void eventsWaitForTheStartThenReachTheirSubscribers() {
        List<String> log = new ArrayList<>();
        Executor defaultExecutor = command -> {
            log.add("default");
            command.run();
        };
        EventBus bus = new EventBus(defaultExecutor);
        EventHandler<String> strings = event -> log.add("string " + event.getPayload());
        EventHandler<Integer> numbers = event -> log.add("number " + event.getPayload());
        bus.subscribe(String.class, strings);
        bus.subscribe(Integer.class, command -> {
            log.add("own");
            command.run();
        }, numbers);

        bus.publish(new Event<>(String.class, "early"));
        assertEquals(0, log.size());
        bus.enablePublishingAndFlushPending();
        assertEquals(List.of("default", "string early"), log);
        // A second call flushes nothing, because the early event was delivered only once.
        bus.enablePublishingAndFlushPending();
        assertEquals(2, log.size());

        bus.publish(new Event<>(Integer.class, 7));
        bus.unsubscribe(String.class, strings);
        bus.publish(new Event<>(String.class, "late"));
        // The Integer event went through its subscriber's own executor, and the String published
        // after unsubscribe reached nobody.
        assertEquals(List.of("default", "string early", "own", "number 7"), log);
    }
}
