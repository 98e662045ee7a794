/*
 * Runs no assertions. It resolves the launcher activity named in the manifest, builds it through
 * Robolectric with that launch intent, and prints four things: the component, the environment
 * collected by ShadowOs, the requested permissions, and every file in SelfUpdater's state folder
 * with its content. ShadowOs must stay in @Config, or setenv would reach Robolectric's own version
 * and nothing would be printed.
 */
package net.fenriza.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Le démarrage : `mvn -q test -Dtest=Launch`. Starts the activity that the
 * manifest names as launcher, as Android would, and prints what the launcher
 * handed the game.
 */
@RunWith (RobolectricTestRunner.class)
@Config (shadows = ShadowOs.class)
public class Launch {
  @Test
  public void start () throws Exception {
    final Context app = RuntimeEnvironment.getApplication ();
    final Intent launch =
        app.getPackageManager ().getLaunchIntentForPackage (app.getPackageName ());
    System.out.println ("launch: " + launch.getComponent ().flattenToShortString ());
    // asSubclass throws if the manifest's launcher is not an Activity, so the run stops there
    // instead of building a wrong component.
    final Activity game = Robolectric.buildActivity (
        Class.forName (launch.getComponent ().getClassName ()).asSubclass (Activity.class),
        launch).setup ().get ();
    System.out.println ("environment handed to the game:");
    // ENV is a TreeMap, so the variables print sorted by name.
    for (Map.Entry<String, String> e : ShadowOs.ENV.entrySet ()) {
      System.out.println ("  " + e.getKey () + "=" + e.getValue ());
    }
    System.out.println ("permissions asked: " + Arrays.toString (
        shadowOf (game).getLastRequestedPermission ().requestedPermissions));
    final File state = SelfUpdater.stateDir (game);
    System.out.println ("files in " + state + ":");
    for (File file : state.listFiles ()) {
      System.out.println ("  " + file.getName () + ": " +
          new String (java.nio.file.Files.readAllBytes (file.toPath ()), "UTF-8"));
    }
  }
}
