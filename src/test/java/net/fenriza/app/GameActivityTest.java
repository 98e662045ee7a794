/*
 * Drives GameActivity through Robolectric to check what it does at launch and afterwards: the
 * environment it sets (read back through ShadowOs), the permissions it requests, the orientation
 * it asks for, and the PlaybackService it starts when paused. It also checks how an ACTION_VIEW of
 * a file: .apk is rerouted, either to the system installer through ApkProvider or, with
 * ?session=1, to a PackageInstaller session run by SelfUpdater. Progress is read from install.json
 * under SelfUpdater.stateDir, next to the relaunch marker file. Status intents with
 * SelfUpdater.ACTION_STATUS reach the activity either as its launch intent or through onNewIntent.
 */
package net.fenriza.app;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.system.Os;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Les tâches de l'activité : lancement, orientation, son en fond, mises à jour. */
@RunWith (RobolectricTestRunner.class)
@Config (shadows = ShadowOs.class)
public class GameActivityTest {
  private Application app;

  @Before
  public void setUp () {
    app = RuntimeEnvironment.getApplication ();
  }

  // setup() runs create, start and resume, so the activity is in front when the test gets it; the
  // controller lets a test pause and resume it afterwards.
  private ActivityController<GameActivity> start (Intent intent) {
    return Robolectric.buildActivity (GameActivity.class, intent).setup ();
  }

  // Sets what the package manager answers to canRequestPackageInstalls, the right to install
  // unknown apps, on which the install paths below branch.
  private void canInstall (boolean can) {
    shadowOf (app.getPackageManager ()).setCanRequestPackageInstalls (can);
  }

  // The 6 bytes "PK apk" are not a real package; the tests only check routing, copying and
  // reported status, and one reads these bytes back through ApkProvider.
  private File apk (String name) throws Exception {
    final File apk = new File (app.getFilesDir (), name);
    Files.write (apk.toPath (), "PK apk".getBytes ("UTF-8"));
    return apk;
  }

  private static Intent open (String uri) {
    return new Intent (Intent.ACTION_VIEW, Uri.parse (uri));
  }

  // install.json is the JSON status SelfUpdater writes; tests match substrings of it because a
  // time field follows the fixed part.
  private String state () throws Exception {
    return new String (Files.readAllBytes (
        new File (SelfUpdater.stateDir (app), "install.json").toPath ()), "UTF-8");
  }

  /** SelfUpdater.install works on a thread of its own. */
  private static void waitForInstall () throws Exception {
    // Joins each live thread with that name for at most 5000 ms. If no such thread is alive, it
    // returns at once.
    for (Thread thread : Thread.getAllStackTraces ().keySet ()) {
      if (thread.getName ().equals ("fenriza-update")) thread.join (5000);
    }
  }

  @Test
  public void launchHandsTheGameItsSettings () throws Exception {
    // A temporary native-library folder holding an empty libffmpeg.so, whose full path the
    // activity is expected to pass as FENRIZA_FFMPEG.
    final File lib = Files.createTempDirectory ("lib").toFile ();
    new File (lib, "libffmpeg.so").createNewFile ();
    app.getApplicationInfo ().nativeLibraryDir = lib.getPath ();
    canInstall (true);
    // Sets this package's install source with a null installer; with the right granted, the test
    // then expects FENRIZA_ANDROID_SILENT_INSTALL to be 1.
    shadowOf (app.getPackageManager ()).setInstallSourceInfo (app.getPackageName (), null, null);
    // Launched as a home screen would, with the package's launch intent and no status extras, so
    // FENRIZA_ANDROID_UPDATED is expected to be 0.
    final GameActivity game = start (app.getPackageManager ()
        .getLaunchIntentForPackage (app.getPackageName ())).get ();
    assertEquals ("net.fenriza.app", Os.getenv ("FENRIZA_ANDROID_PACKAGE"));
    assertEquals ("1", Os.getenv ("FENRIZA_ANDROID_VERSION_CODE"));
    assertEquals ("1.0", Os.getenv ("FENRIZA_ANDROID_VERSION_NAME"));
    assertEquals (SelfUpdater.stateDir (app).getPath (), Os.getenv ("FENRIZA_ANDROID_STATE"));
    assertEquals ("0", Os.getenv ("FENRIZA_ANDROID_UPDATED"));
    assertEquals ("1", Os.getenv ("FENRIZA_ANDROID_CAN_INSTALL"));
    assertEquals ("1", Os.getenv ("FENRIZA_ANDROID_SILENT_INSTALL"));
    assertEquals ("1", Os.getenv ("FENRIZA_BACKGROUND_AUDIO"));
    assertEquals ("0", Os.getenv ("SDL_ANDROID_BLOCK_ON_PAUSE"));
    assertEquals ("0", Os.getenv ("SDL_ANDROID_BLOCK_ON_PAUSE_PAUSEAUDIO"));
    assertEquals (new File (lib, "libffmpeg.so").getPath (), Os.getenv ("FENRIZA_FFMPEG"));
    // Exactly these two permissions, in this order, in the most recent request.
    assertArrayEquals (new String[] { Manifest.permission.POST_NOTIFICATIONS,
                                      Manifest.permission.READ_MEDIA_AUDIO },
        shadowOf (game).getLastRequestedPermission ().requestedPermissions);
  }

  @Test
  public void withTheShippedEmptyOrientationsSdlsHintDecides () {
    final GameActivity game = start (new Intent ()).get ();
    // A portrait window, 1080 wide and 1920 high, with a hint naming only landscape sides: the
    // result is sensor landscape, so the hint, not the window's shape, decides.
    game.setOrientationBis (1080, 1920, false, "LandscapeLeft LandscapeRight");
    assertEquals (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                  game.getRequestedOrientation ());
  }

  @Test
  public void soundKeepsPlayingInTheBackground () {
    final ActivityController<GameActivity> game = start (new Intent ());
    // Forgets the services started during setup, so the list read below holds only what the pause
    // and resume produced.
    shadowOf (app).clearStartedServices ();
    // A quick pause and resume: the service only runs afterwards, and nothing stops it meanwhile.
    game.pause ().resume ();
    assertNull (shadowOf (app).getNextStoppedService ());
    // Two commands are expected to the same service: the first starts playback, and the second,
    // delivered further down, must make it stop itself.
    final List<Intent> commands = shadowOf (app).getAllStartedServices ();
    assertEquals (PlaybackService.class.getName (),
                  commands.get (0).getComponent ().getClassName ());
    // Robolectric only records started services, so the test builds the service itself and
    // delivers the first command with start id 1.
    final ServiceController<PlaybackService> playback = Robolectric.buildService (
        PlaybackService.class, commands.get (0)).create ().startCommand (0, 1);
    final Notification notification =
        shadowOf (playback.get ()).getLastForegroundNotification ();
    // The foreground notification must be ongoing, and tapping it must open GameActivity.
    assertTrue ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals (GameActivity.class.getName (), shadowOf (notification.contentIntent)
        .getSavedIntent ().getComponent ().getClassName ());
    // The most recently created wake lock, taken by the service when it started; it must stay held
    // until destroy.
    final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock ();
    assertTrue (lock.isHeld ());
    // Start id 2 with the second command must end in stopSelf; the lock is checked again only
    // after destroy.
    playback.withIntent (commands.get (1)).startCommand (0, 2);
    assertTrue (shadowOf (playback.get ()).isStoppedBySelf ());
    playback.destroy ();
    assertFalse (lock.isHeld ());
  }

  @Test
  public void aFileApkGoesToTheSystemInstallerThroughApkProvider () throws Exception {
    canInstall (true);
    final GameActivity game = start (new Intent ()).get ();
    // The activity must not start this intent as given but replace it with a content URI on the
    // provider's authority.
    game.startActivity (open ("file://" + apk ("game.apk").getPath ()));
    final Intent view = shadowOf (game).getNextStartedActivity ();
    assertEquals (Intent.ACTION_VIEW, view.getAction ());
    assertEquals ("content", view.getData ().getScheme ());
    assertEquals ("net.fenriza.app.apk", view.getData ().getAuthority ());
    // The read grant lets the installer open the content URI; the test then opens the same URI
    // itself and gets the file's bytes.
    assertTrue ((view.getFlags () & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream in = app.getContentResolver ().openInputStream (view.getData ())) {
      assertEquals ("PK apk", new String (in.readAllBytes (), "UTF-8"));
    }
    // Anything but a file: .apk starts as it is.
    final Intent page = open ("https://example.invalid/game.apk");
    game.startActivity (page);
    // assertSame: the very same Intent object goes through, not a rewritten copy.
    assertSame (page, shadowOf (game).getNextStartedActivity ());
  }

  @Test
  public void aSessionInstallCommitsAndReportsItsStatus () throws Exception {
    canInstall (true);
    final GameActivity game = start (new Intent ()).get ();
    // ?session=1 asks for a PackageInstaller session; install.json must already say installing
    // with status 0 when startActivity returns, before the worker thread ends.
    game.startActivity (open ("file://" + apk ("game.apk").getPath () + "?session=1"));
    assertTrue (state ().contains ("\"state\":\"installing\",\"status\":0"));
    waitForInstall ();
    // After the worker ends, the relaunch marker must exist; SelfUpdaterTest shows that a
    // replaced-package broadcast relaunches the game only when this file is present.
    assertTrue (new File (SelfUpdater.stateDir (app), "relaunch").exists ());
    final PackageInstaller installer = app.getPackageManager ().getPackageInstaller ();
    final PackageInstaller.SessionInfo session = installer.getAllSessions ().get (0);
    assertEquals ("net.fenriza.app", session.getAppPackageName ());
    // Marking the session as succeeded makes the shadow send its status, which must arrive as an
    // activity start of GameActivity with ACTION_STATUS.
    shadowOf (installer).setSessionSucceeds (session.getSessionId ());
    final Intent status = shadowOf (app).getNextStartedActivity ();
    assertEquals (SelfUpdater.ACTION_STATUS, status.getAction ());
    assertEquals (GameActivity.class.getName (), status.getComponent ().getClassName ());
  }

  @Test
  public void aSessionInstallOfAMissingApkFails () throws Exception {
    canInstall (true);
    final GameActivity game = start (new Intent ()).get ();
    // A path with no file behind it: install.json must record failed with status -1, and no
    // relaunch marker may be left behind.
    game.startActivity (open ("file://" + app.getFilesDir () + "/none.apk?session=1"));
    waitForInstall ();
    assertTrue (state ().contains ("\"state\":\"failed\",\"status\":-1"));
    assertFalse (new File (SelfUpdater.stateDir (app), "relaunch").exists ());
  }

  // Builds a status intent shaped like one from PackageInstaller: a status code, a message and,
  // for a pending user action, the screen to start.
  private static Intent status (int status, String message, Intent confirm) {
    return new Intent (SelfUpdater.ACTION_STATUS)
        .putExtra (PackageInstaller.EXTRA_STATUS, status)
        .putExtra (PackageInstaller.EXTRA_STATUS_MESSAGE, message)
        .putExtra (Intent.EXTRA_INTENT, confirm);
  }

  @Test
  public void aConfirmationIsShownWhenTheActivityIsInFront () throws Exception {
    // The component lies in another package, which is what makes this a confirmation; the last
    // case below passes one of this package's own activities and expects nothing to start.
    final Intent confirm = new Intent ("android.content.pm.action.CONFIRM_INSTALL")
        .setClassName ("com.android.packageinstaller", "InstallStart");
    // At launch, by the status intent itself: shown once resumed.
    final ActivityController<GameActivity> game =
        start (status (PackageInstaller.STATUS_PENDING_USER_ACTION, "wait", confirm));
    // Launched by a status intent, the activity must report FENRIZA_ANDROID_UPDATED=1 and write
    // the confirm state.
    assertEquals ("1", Os.getenv ("FENRIZA_ANDROID_UPDATED"));
    assertTrue (state ().contains ("\"state\":\"confirm\""));
    assertEquals (confirm.getAction (), shadowOf (game.get ()).getNextStartedActivity ().getAction ());
    // Cleared so that each step below sees only what it started itself.
    shadowOf (game.get ()).clearNextStartedActivities ();
    // Resumed: at once.
    game.get ().onNewIntent (status (PackageInstaller.STATUS_PENDING_USER_ACTION, "", confirm));
    assertEquals (confirm.getAction (), shadowOf (game.get ()).getNextStartedActivity ().getAction ());
    // Paused: at the next onResume.
    game.pause ();
    game.get ().onNewIntent (status (PackageInstaller.STATUS_PENDING_USER_ACTION, "", confirm));
    assertNull (shadowOf (game.get ()).getNextStartedActivity ());
    game.resume ();
    assertEquals (confirm.getAction (), shadowOf (game.get ()).getNextStartedActivity ().getAction ());
    // A screen of this package is never a confirmation.
    game.get ().onNewIntent (status (PackageInstaller.STATUS_PENDING_USER_ACTION, "",
        new Intent (app, GameActivity.class)));
    assertNull (shadowOf (game.get ()).getNextStartedActivity ());
  }

  @Test
  public void aFailureClearsTheMarkerAndEscapesItsMessage () throws Exception {
    final GameActivity game = start (new Intent ()).get ();
    final File marker = new File (SelfUpdater.stateDir (app), "relaunch");
    marker.createNewFile ();
    // The message is a, quote, b, backslash, newline, c. In install.json the quote and the
    // backslash must come out escaped, the newline must become a space, and status 3
    // (STATUS_FAILURE_ABORTED) must be written as is.
    game.onNewIntent (status (PackageInstaller.STATUS_FAILURE_ABORTED, "a\"b\\\nc", null));
    // A failure must delete the relaunch marker, so a later replaced-package broadcast starts
    // nothing.
    assertFalse (marker.exists ());
    assertTrue (state (), state ().startsWith (
        "{\"state\":\"failed\",\"status\":3,\"message\":\"a\\\"b\\\\ c\",\"time\":"));
  }

  @Test
  public void withoutTheRightTheSettingsOpenAndTheApkWaits () throws Exception {
    canInstall (false);
    final ActivityController<GameActivity> game = start (new Intent ());
    game.get ().startActivity (open ("file://" + apk ("game.apk").getPath () + "?session=1"));
    // Without the right, the session install must open the unknown-sources settings for this
    // package instead, and record confirm with status -2.
    final Intent settings = shadowOf (game.get ()).getNextStartedActivity ();
    assertEquals (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction ());
    assertEquals ("package:net.fenriza.app", settings.getDataString ());
    assertTrue (state ().contains ("\"state\":\"confirm\",\"status\":-2"));
    // Still refused on return.
    game.pause ().resume ();
    assertTrue (state ().contains ("\"state\":\"failed\",\"status\":-3"));
    // Granted on return: the parked apk installs, once.
    game.get ().startActivity (open ("file://" + apk ("game.apk").getPath ()));
    shadowOf (game.get ()).clearNextStartedActivities ();
    canInstall (true);
    game.pause ().resume ();
    // On return with the right granted, the waiting apk must go to the system installer as a
    // content URI.
    assertEquals ("content", shadowOf (game.get ()).getNextStartedActivity ().getData ().getScheme ());
    // A further return finds nothing waiting, so no screen starts: the waiting apk is handed over
    // only once.
    game.pause ().resume ();
    assertNull (shadowOf (game.get ()).getNextStartedActivity ());
  }
}
