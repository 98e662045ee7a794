/*
 * Checks the small files SelfUpdater keeps in its state folder for the game to read. network and
 * screen must follow the connectivity callback and the screen broadcasts once GameActivity has
 * started. install.json, a notification and a relaunch must follow a package replacement, but only
 * when the relaunch marker exists.
 */
package net.fenriza.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.system.Os;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Ce que le jeu lit dans files/fenriza-android, et la relance après une mise à jour. */
@RunWith (RobolectricTestRunner.class)
@Config (shadows = ShadowOs.class)
public class SelfUpdaterTest {
  private final Application app = RuntimeEnvironment.getApplication ();

  private String read (String name) throws Exception {
    return new String (Files.readAllBytes (
        new File (SelfUpdater.stateDir (app), name).toPath ()), "UTF-8");
  }

  // Scoped to this package, then the main looper is idled so that registered receivers have run
  // before the next assertion reads any file.
  private void broadcast (String action) {
    app.sendBroadcast (new Intent (action).setPackage (app.getPackageName ()));
    shadowOf (Looper.getMainLooper ()).idle ();
  }

  @Test
  public void networkAndScreenFilesFollowTheirCallbacks () throws Exception {
    // Starting the activity registers the network callback and the screen receiver; without it,
    // the callback set below would be empty and next() would throw.
    Robolectric.buildActivity (GameActivity.class).setup ();
    final ConnectivityManager manager =
        (ConnectivityManager) app.getSystemService (Context.CONNECTIVITY_SERVICE);
    final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance ();
    shadowOf (caps).addCapability (NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf (caps).addCapability (NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    // The shadow only stores capabilities, so each change below is followed by a call to the
    // callback by hand, as the system would make it.
    shadowOf (manager).setNetworkCapabilities (manager.getActiveNetwork (), caps);
    final ConnectivityManager.NetworkCallback callback =
        shadowOf (manager).getNetworkCallbacks ().iterator ().next ();
    // INTERNET with NOT_METERED must give unmetered, INTERNET alone metered, and onLost none.
    callback.onCapabilitiesChanged (manager.getActiveNetwork (), caps);
    assertEquals ("unmetered", read ("network"));
    shadowOf (caps).removeCapability (NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    callback.onCapabilitiesChanged (manager.getActiveNetwork (), caps);
    assertEquals ("metered", read ("network"));
    shadowOf (caps).removeCapability (NetworkCapabilities.NET_CAPABILITY_INTERNET);
    callback.onLost (manager.getActiveNetwork ());
    assertEquals ("none", read ("network"));

    // on is expected before any broadcast, so the file is written at start.
    assertEquals ("on", read ("screen"));
    broadcast (Intent.ACTION_SCREEN_OFF);
    assertEquals ("off", read ("screen"));
    broadcast (Intent.ACTION_SCREEN_ON);
    assertEquals ("on", read ("screen"));
  }

  @Test
  public void theReplacedPackageRelaunchesTheGame () throws Exception {
    // With this marker present, MY_PACKAGE_REPLACED is handled as the end of this app's own
    // update.
    final File marker = new File (SelfUpdater.stateDir (app), "relaunch");
    marker.createNewFile ();
    broadcast (Intent.ACTION_MY_PACKAGE_REPLACED);
    // install.json must turn to success with status 0, and a notification with id
    // SelfUpdater.NOTIFICATION must be posted alongside the activity start.
    assertTrue (read ("install.json").startsWith ("{\"state\":\"success\",\"status\":0,"));
    final NotificationManager notifications =
        (NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE);
    assertNotNull (shadowOf (notifications).getNotification (SelfUpdater.NOTIFICATION));
    final Intent relaunch = shadowOf (app).getNextStartedActivity ();
    assertEquals (GameActivity.class.getName (), relaunch.getComponent ().getClassName ());
    // Starting from the relaunch intent must set FENRIZA_ANDROID_UPDATED=1, delete the marker and
    // cancel the notification, so a later replacement starts nothing.
    Robolectric.buildActivity (GameActivity.class, relaunch).setup ();
    assertEquals ("1", Os.getenv ("FENRIZA_ANDROID_UPDATED"));
    assertFalse (marker.exists ());
    assertNull (shadowOf (notifications).getNotification (SelfUpdater.NOTIFICATION));
  }

  @Test
  public void withoutAMarkerNothingStarts () {
    broadcast (Intent.ACTION_MY_PACKAGE_REPLACED);
    assertNull (shadowOf (app).getNextStartedActivity ());
  }
}
