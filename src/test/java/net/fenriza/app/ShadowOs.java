/*
 * Keeps environment variables in a static sorted map: the activity's setenv calls fill it, tests
 * and Launch read it through getenv or ENV, and Robolectric calls the resetter between tests so no
 * value leaks from one test to the next.
 */
package net.fenriza.app;

import android.system.Os;

import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Test shadow of android.system.Os: Robolectric's setenv does nothing, so this
 * keeps the environment that the launcher hands the game, and getenv reads it.
 */
@Implements (Os.class)
public class ShadowOs {
  static final Map<String, String> ENV = new TreeMap<String, String> ();

  @Implementation
  protected static void setenv (String name, String value, boolean overwrite) {
    // As with the C setenv, an existing name is replaced only when overwrite is true.
    if (overwrite || !ENV.containsKey (name)) ENV.put (name, value);
  }

  @Implementation
  protected static String getenv (String name) {
    return ENV.get (name);
  }

  @Resetter
  public static void reset () {
    ENV.clear ();
  }
}
