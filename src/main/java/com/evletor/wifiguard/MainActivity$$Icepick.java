/*
 * Copies MainActivity's boxed currentTab into a saved-state Bundle and back for Icepick, chaining
 * to the superclass injector both ways; restore returns early on a null bundle, leaving currentTab
 * unchanged.
 */
package com.evletor.wifiguard;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class MainActivity$$Icepick<T extends MainActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.evletor.wifiguard.MainActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.currentTab = H.getBoxedInt(state, "currentTab");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoxedInt(state, "currentTab", target.currentTab);
  }
}
