/*
 * Imitates SDL2's activity for tests: it names the native libraries without loading them, and maps
 * an orientation hint to a requested orientation.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for SDL2's Java activity. SDL's native engine and the game's
 * libraries can't run here, and no registry serves SDL's Java part: this keeps
 * only the two members that GameActivity uses. It names the libraries SDL
 * would load, loads none, and turns an orientation hint into the requested
 * orientation as SDL does.
 */
public class SDLActivity extends Activity {
  private static final String TAG = "SDL";

  /** Les bibliothèques natives que SDL chargerait, dans l'ordre. */
  protected String[] getLibraries () {
    return new String[] { "SDL2", "main" };
  }

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    // SDL reads the list here and loads each library; this stand-in only logs them.
    for (String library : getLibraries ()) {
      Log.v (TAG, "not loaded here: lib" + library + ".so");
    }
  }

  /**
   * The hint lists LandscapeLeft, LandscapeRight, Portrait and PortraitUpsideDown, space
   * separated. Landscape names alone give sensor landscape, portrait names alone give sensor
   * portrait, both give full sensor; with neither, the window's shape decides.
   */
  public void setOrientationBis (int w, int h, boolean resizable, String hint) {
    // Here resizable only reaches the log; SDL's own method also weighs it when the hint names no
    // orientation.
    boolean landscape = false;
    boolean portrait = false;
    for (String name : hint.split (" ")) {
      if (name.equals ("LandscapeLeft") || name.equals ("LandscapeRight")) landscape = true;
      if (name.equals ("Portrait") || name.equals ("PortraitUpsideDown")) portrait = true;
    }
    final int orientation;
    if (landscape && portrait) orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
    else if (landscape) orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    else if (portrait) orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    else orientation = w > h ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                             : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    Log.v (TAG, "setOrientation " + w + "x" + h + " resizable " + resizable + " '" + hint + "'");
    setRequestedOrientation (orientation);
  }
}
