package net.fenriza.app;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {

  private boolean backgroundAudio;
  /** Mises à jour en place : l'installeur, ses états, la confirmation
      de l'installation quand elle attend l'utilisateur. */
  private boolean selfUpdate;
  private Intent pendingConfirm;
  /** Un apk qui attend le droit d'installer : repris au retour, dans
      onResume. */
  private File pendingApk;
  private boolean pendingSession;
  /** L'activité est au premier plan. */
  private boolean resumed;

  @Override
  protected String[] getLibraries () {
    return new String[] { "SDL2", "main" };
  }

  /**
   * All the setenv calls come before super.onCreate, so they are set before SDL starts the game.
   * Each block swallows its own failure, so one missing value does not stop the launch.
   */
  @Override
  protected void onCreate (Bundle savedInstanceState) {
    /** Avec le son en fond, SDL ne bloque ni ne coupe l'audio en pause. */
    backgroundAudio = getResources ().getBoolean (R.bool.fenriza_background_audio);
    if (backgroundAudio) {
      try {
        Os.setenv ("SDL_ANDROID_BLOCK_ON_PAUSE", "0", true);
        Os.setenv ("SDL_ANDROID_BLOCK_ON_PAUSE_PAUSEAUDIO", "0", true);
        Os.setenv ("FENRIZA_BACKGROUND_AUDIO", "1", true);
      } catch (Exception ignored) { }
    }
    /** La version et le nom du paquet, donnés au jeu. */
    try {
      final android.content.pm.PackageInfo info =
          getPackageManager ().getPackageInfo (getPackageName (), 0);
      // getLongVersionCode exists only from API 28. Below that, the int versionCode is widened to
      // long.
      final long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? info.getLongVersionCode () : info.versionCode;
      Os.setenv ("FENRIZA_ANDROID_VERSION_CODE",
                 String.valueOf (versionCode), true);
      Os.setenv ("FENRIZA_ANDROID_VERSION_NAME",
                 info.versionName == null ? "" : info.versionName, true);
      Os.setenv ("FENRIZA_ANDROID_PACKAGE", getPackageName (), true);
    } catch (Exception ignored) { }
    selfUpdate = getResources ().getBoolean (R.bool.fenriza_self_update);
    if (selfUpdate) {
      /** Le dossier des états de la mise à jour, et si ce lancement
          suit une installation. */
      try {
        Os.setenv ("FENRIZA_ANDROID_STATE",
                   SelfUpdater.stateDir (this).getAbsolutePath (), true);
        // Any of three signals marks this launch as following an install. They are the relaunch
        // marker (consumed by started), the extra set by relaunch, and the installer's status
        // intent itself.
        final boolean updated =
            SelfUpdater.started (this) ||
            getIntent ().getBooleanExtra (SelfUpdater.EXTRA_UPDATED, false) ||
            SelfUpdater.ACTION_STATUS.equals (getIntent ().getAction ());
        Os.setenv ("FENRIZA_ANDROID_UPDATED", updated ? "1" : "0", true);
        /** Après une mise à jour, l'activité s'affiche par-dessus l'écran
            de verrouillage et l'allume. */
        if (updated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          setShowWhenLocked (true);
          setTurnScreenOn (true);
        }
        if (SelfUpdater.ACTION_STATUS.equals (getIntent ().getAction ())) {
          // A confirmation carried by the launching intent is kept until onResume shows it.
          pendingConfirm = SelfUpdater.onStatus (this, getIntent ());
        }
      } catch (Exception ignored) { }
      /** L'état du réseau, suivi en continu. */
      SelfUpdater.watchNetwork (getApplicationContext ());
      /** L'état de l'écran. */
      SelfUpdater.watchScreen (getApplicationContext ());
    }
    // The install rights are published at launch. onResume publishes them again, since the user
    // may change them in settings in the meantime.
    publishCanInstall ();
    /** Un ffmpeg livré avec les bibliothèques natives. */
    final File ffmpeg = new File (getApplicationInfo ().nativeLibraryDir,
                                  "libffmpeg.so");
    if (ffmpeg.isFile ()) {
      try {
        Os.setenv ("FENRIZA_FFMPEG", ffmpeg.getAbsolutePath (), true);
      } catch (Exception ignored) { }
    }
    /** La notification du son en fond. */
    final List<String> requested = new ArrayList<String> ();
    if (backgroundAudio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requested.add (Manifest.permission.POST_NOTIFICATIONS);
    }
    /** La lecture de l'audio de l'appareil. */
    if (getResources ().getBoolean (R.bool.fenriza_read_audio)) {
      requested.add (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          ? Manifest.permission.READ_MEDIA_AUDIO
          : Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    // With an empty list, no permission dialog is shown.
    if (!requested.isEmpty ()) {
      requestPermissions (requested.toArray (new String[0]), 1);
    }

    super.onCreate (savedInstanceState);
  }

  @Override
  public void setOrientationBis (int w, int h, boolean resizable, String hint) {
    /** Les orientations fixées par le projet remplacent l'indice de SDL. */
    final String orientations = getString (R.string.fenriza_orientations);
    // An empty fenriza_orientations string keeps SDL's own hint.
    super.setOrientationBis (w, h, resizable, orientations.isEmpty () ? hint : orientations);
  }

  @Override
  protected void onPause () {
    super.onPause ();
    // Cleared after super.onPause, so onNewIntent now leaves any confirmation for the next
    // onResume.
    resumed = false;
    if (backgroundAudio) {
      /** Le son continue en fond : un service au premier plan garde le
          processus. */
      startForegroundService (new Intent (this, PlaybackService.class));
    }
  }

  private boolean canInstall () {
    return selfUpdate &&
        getPackageManager ().canRequestPackageInstalls ();
  }

  private void publishCanInstall () {
    if (!selfUpdate) return;
    try {
      Os.setenv ("FENRIZA_ANDROID_CAN_INSTALL",
                 canInstall () ? "1" : "0", true);
      Os.setenv ("FENRIZA_ANDROID_SILENT_INSTALL",
          SelfUpdater.canInstallSilently (this) ? "1" : "0", true);
    } catch (Exception ignored) { }
  }

  @Override
  public void startActivity (Intent intent) {
    // Only ACTION_VIEW on a file: Uri whose path ends in ".apk" is diverted, and only with
    // self-update on. Every other intent starts normally.
    final Uri uri = intent.getData ();
    /** Un .apk local ouvert par le jeu passe par l'installeur. */
    if (selfUpdate &&
        Intent.ACTION_VIEW.equals (intent.getAction ()) &&
        uri != null && "file".equals (uri.getScheme ()) &&
        uri.getPath () != null && uri.getPath ().endsWith (".apk")) {
      final File apk = new File (uri.getPath ());
      /** session=1 : installation par une session du PackageInstaller. */
      final boolean session = "1".equals (uri.getQueryParameter ("session"));
      // Posted to the UI thread, so pendingApk and pendingSession are only touched there, as in
      // onResume.
      runOnUiThread (() -> install (apk, session));
      return;
    }
    super.startActivity (intent);
  }

  /**
   * Without the right to install, the apk and its mode are parked and the settings screen opens.
   * In session mode, state "confirm" with status -2 tells the game it is waiting.
   */
  private void install (File apk, boolean session) {
    if (!canInstall ()) {
      pendingApk = apk;
      pendingSession = session;
      if (session) {
        SelfUpdater.writeState (this, "confirm", "install unknown apps", -2);
      }
      /** Le réglage du droit d'installer ; l'installation reprend au
          retour, dans onResume. */
      super.startActivity (new Intent (
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse ("package:" + getPackageName ())));
      return;
    }
    // Cleared on the success path as well, because onResume calls install again with a parked apk.
    pendingApk = null;
    if (session) {
      SelfUpdater.install (this, apk);
      return;
    }
    try {
      final Intent view = new Intent (Intent.ACTION_VIEW);
      // The installer cannot read files/, so the apk is handed over as an ApkProvider Uri with a
      // one-off read grant. Any failure, including uriFor's IOException, is only logged.
      view.setDataAndType (ApkProvider.uriFor (this, apk),
                           "application/vnd.android.package-archive");
      view.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      super.startActivity (view);
    } catch (Exception e) {
      Log.e ("FenriZa", "cannot install " + apk + ": " + e);
    }
  }

  @Override
  protected void onNewIntent (Intent intent) {
    super.onNewIntent (intent);
    if (!selfUpdate) return;
    if (SelfUpdater.ACTION_STATUS.equals (intent.getAction ())) {
      final Intent confirm = SelfUpdater.onStatus (this, intent);
      if (confirm != null) {
        pendingConfirm = confirm;
        /** Une activité déjà reprise n'attendra pas la suivante. */
        if (resumed) showConfirm ();
      }
    }
  }

  private void showConfirm () {
    // The confirmation is taken and cleared before it is started, so it shows at most once even if
    // startActivity throws. A failure records status -1.
    final Intent intent = pendingConfirm;
    pendingConfirm = null;
    if (intent == null) return;
    try {
      intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
      super.startActivity (intent);
    } catch (Exception e) {
      Log.e ("FenriZa", "update: no confirmation screen: " + e);
      SelfUpdater.writeState (this, "failed", String.valueOf (e.getMessage ()), -1);
    }
  }

  @Override
  protected void onResume () {
    super.onResume ();
    resumed = true;
    publishCanInstall ();
    // A parked apk is retried once, on return from settings. If the right is still missing,
    // session mode records status -3 and a plain view install is dropped without a state.
    if (selfUpdate && pendingApk != null) {
      final File apk = pendingApk;
      pendingApk = null;
      if (canInstall ()) {
        install (apk, pendingSession);
      } else if (pendingSession) {
        /** Refusé sur l'écran système. */
        SelfUpdater.writeState (this, "failed", "install unknown apps refused", -3);
      }
    }
    // Shows a confirmation left by onCreate, or by onNewIntent while paused.
    if (selfUpdate) showConfirm ();
    // Back in front, the foreground service is no longer needed to keep the process alive. The
    // service stops itself, so a start from a quick pause still reaches startForeground first.
    if (backgroundAudio) startService (new Intent (this, PlaybackService.class)
        .setAction (PlaybackService.ACTION_STOP));
  }

  @Override
  protected void onDestroy () {
    if (backgroundAudio) stopService (new Intent (this, PlaybackService.class));
    /** Le processus ne survit pas à l'activité. */
    super.onDestroy ();
    // Runs after super.onDestroy, so SDL's own teardown happens first. The next launch then starts
    // in a fresh process.
    System.exit (0);
  }
}
