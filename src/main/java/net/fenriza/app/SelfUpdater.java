/*
 * Updates the app from an APK it holds, through a PackageInstaller session, and mirrors progress
 * and device conditions into small files under files/fenriza-android that the game reads. install
 * copies the APK into a session on a worker thread, leaves a relaunch marker and commits with a
 * PendingIntent that brings the installer's result back to GameActivity as ACTION_STATUS. onStatus
 * turns that result into install.json and, when the user must confirm, a checked confirmation
 * intent. relaunch and started consume the marker, and every file goes through write.
 */
package net.fenriza.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * La mise à jour du jeu par lui-même : installation par une session du
 * PackageInstaller, états écrits dans files/fenriza-android, relance après
 * l'installation.
 */
final class SelfUpdater {
  /**
   * GameActivity checks this action in onCreate and onNewIntent to tell an installer result from
   * an ordinary launch.
   */
  static final String ACTION_STATUS = "net.fenriza.app.INSTALL_STATUS";
  /** Marque une relance après une installation. */
  static final String EXTRA_UPDATED = "net.fenriza.app.UPDATED";
  private static final String CHANNEL = "fenriza_update";
  /**
   * Shared by notifyUpdated, which posts the update notice, and started, which cancels it; it
   * differs from id 1 used by the playback notification.
   */
  static final int NOTIFICATION = 7;

  private SelfUpdater () { }

  /** Le dossier des états partagés avec le jeu. */
  static File stateDir (Context context) {
    final File dir = new File (context.getFilesDir (), "fenriza-android");
    dir.mkdirs ();
    return dir;
  }

  /** Une installation sans action de l'utilisateur, à partir d'Android 12,
      si le jeu peut installer des paquets. */
  static boolean canInstallSilently (Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        !context.getPackageManager ().canRequestPackageInstalls ()) {
      return false;
    }
    /** Un autre propriétaire des mises à jour exigerait une confirmation. */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      try {
        // From Android 14 an update owner may be recorded; an absent owner or this package itself
        // keeps the install silent, while any other owner or a failed lookup does not.
        final String owner = context.getPackageManager ()
            .getInstallSourceInfo (context.getPackageName ())
            .getUpdateOwnerPackageName ();
        return owner == null || context.getPackageName ().equals (owner);
      } catch (Exception e) {
        return false;
      }
    }
    return true;
  }

  static void writeState (Context context, String state, String message,
                          int status) {
    // The state is inserted unescaped, so callers pass plain words; only the message goes through
    // escape. For example state confirm, message a"b, status -2 at 12345678 ms gives
    // {"state":"confirm","status":-2,"message":"a\"b","time":12345}.
    final String json =
        "{\"state\":\"" + state + "\",\"status\":" + status +
        ",\"message\":\"" + escape (message) +
        "\",\"time\":" + (System.currentTimeMillis () / 1000) + "}";
    write (new File (stateDir (context), "install.json"), json);
  }

  /** Échappe une chaîne JSON ; les caractères de contrôle deviennent des
      espaces. */
  private static String escape (String text) {
    final StringBuilder escaped = new StringBuilder ();
    // A null message becomes empty; quotes and backslashes get a backslash and every char below
    // 0x20 becomes a space, so a tab-separated a and b come out as a b on one line.
    for (char c : (text == null ? "" : text).toCharArray ()) {
      if (c == '"' || c == '\\') escaped.append ('\\').append (c);
      else if (c < 0x20) escaped.append (' ');
      else escaped.append (c);
    }
    return escaped.toString ();
  }

  private static void write (File file, String content) {
    // Writing a .tmp sibling and renaming it over the target lets the game see the old content or
    // the whole new one, not a half-written file; if the write throws, the target keeps its
    // previous content.
    final File tmp = new File (file.getPath () + ".tmp");
    try (OutputStream out = new FileOutputStream (tmp)) {
      out.write (content.getBytes ("UTF-8"));
    } catch (Exception e) { return; }
    tmp.renameTo (file);
  }

  /** Le dernier état connu du réseau, dans files/fenriza-android/network. */
  static void publishNetwork (Context context) {
    // Stays unknown if any step throws; no active network, no capabilities or no internet
    // capability give none, and otherwise the not-metered capability picks unmetered over metered.
    String result = "unknown";
    try {
      final android.net.ConnectivityManager manager =
          (android.net.ConnectivityManager)
          context.getSystemService (Context.CONNECTIVITY_SERVICE);
      final android.net.Network network = manager.getActiveNetwork ();
      final android.net.NetworkCapabilities caps =
          network == null ? null : manager.getNetworkCapabilities (network);
      if (caps == null ||
          !caps.hasCapability (android.net.NetworkCapabilities
              .NET_CAPABILITY_INTERNET)) result = "none";
      else result = caps.hasCapability (android.net.NetworkCapabilities
          .NET_CAPABILITY_NOT_METERED) ? "unmetered" : "metered";
    } catch (Exception e) { }
    write (new File (stateDir (context), "network"), result);
  }

  static void watchNetwork (Context context) {
    // Publishing once before registering makes the file exist at once; each callback then rewrites
    // it from the current default network rather than from its own arguments.
    publishNetwork (context);
    try {
      ((android.net.ConnectivityManager)
          context.getSystemService (Context.CONNECTIVITY_SERVICE))
          .registerDefaultNetworkCallback (
              new android.net.ConnectivityManager.NetworkCallback () {
        @Override public void onAvailable (android.net.Network network) {
          publishNetwork (context);
        }
        @Override public void onLost (android.net.Network network) {
          publishNetwork (context);
        }
        @Override public void onCapabilitiesChanged (
            android.net.Network network,
            android.net.NetworkCapabilities caps) {
          publishNetwork (context);
        }
      });
    } catch (Exception ignored) { }
  }

  /** L'état de l'écran, dans files/fenriza-android/screen. */
  static void publishScreen (Context context, boolean interactive) {
    write (new File (stateDir (context), "screen"),
           interactive ? "on" : "off");
  }

  static void watchScreen (Context context) {
    try {
      final android.os.PowerManager power =
          (android.os.PowerManager) context.getSystemService (Context.POWER_SERVICE);
      // The first value comes from isInteractive, since the receiver only sees later changes.
      publishScreen (context, power.isInteractive ());
      final IntentFilter filter = new IntentFilter (Intent.ACTION_SCREEN_ON);
      filter.addAction (Intent.ACTION_SCREEN_OFF);
      final BroadcastReceiver receiver = new BroadcastReceiver () {
        @Override public void onReceive (Context c, Intent i) {
          publishScreen (context, Intent.ACTION_SCREEN_ON.equals (i.getAction ()));
        }
      };
      /** Un écouteur réservé à l'application. */
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver (receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        context.registerReceiver (receiver, filter);
      }
    } catch (Exception ignored) { }
  }

  /** Installe l'apk par une session du PackageInstaller, dans un fil à
      part ; le résultat revient à GameActivity. */
  static void install (Activity activity, File apk) {
    final Context context = activity.getApplicationContext ();
    // Written on the caller's thread before the worker starts, so the game sees installing at
    // once.
    writeState (context, "installing", "", 0);
    new Thread (() -> {
      PackageInstaller.Session session = null;
      try {
        final PackageInstaller installer =
            context.getPackageManager ().getPackageInstaller ();
        final PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams (
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Tying the session to this package and giving the size lets the installer refuse an APK
        // of another package and check space before the copy.
        params.setAppPackageName (context.getPackageName ());
        params.setSize (apk.length ());
        params.setInstallReason (PackageManager.INSTALL_REASON_USER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // With the prompt waived the install may finish without the user; if the system still
          // wants a confirmation, the result arrives as STATUS_PENDING_USER_ACTION and onStatus
          // hands it back.
          params.setRequireUserAction (PackageInstaller.SessionParams
              .USER_ACTION_NOT_REQUIRED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          params.setPackageSource (
              PackageInstaller.PACKAGE_SOURCE_OTHER);
        }
        // The session id is also the PendingIntent request code below, so results of separate
        // sessions do not overwrite each other under FLAG_UPDATE_CURRENT.
        final int id = installer.createSession (params);
        session = installer.openSession (id);
        try (InputStream in = new FileInputStream (apk);
             OutputStream out = session.openWrite ("base.apk", 0, apk.length ())) {
          // The loop copies in 64 KiB chunks until read returns -1; fsync runs before the stream
          // closes so the bytes reach storage before commit.
          final byte[] buffer = new byte[65536];
          int read;
          while ((read = in.read (buffer)) > 0) out.write (buffer, 0, read);
          session.fsync (out);
        }
        /** Le marqueur de relance après l'installation. */
        write (new File (stateDir (context), "relaunch"),
               String.valueOf (System.currentTimeMillis () / 1000));
        final Intent intent = new Intent (context, GameActivity.class)
            .setAction (ACTION_STATUS)
            .addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        /** L'installeur complète l'intent de son statut : il doit rester
            modifiable. */
        final PendingIntent result = PendingIntent.getActivity (
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT |
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE : 0));
        // The relaunch marker is written before commit because replacing this package ends the
        // running process; the marker in files/ outlives it for relaunch and started.
        session.commit (result.getIntentSender ());
        session.close ();
        Log.i ("FenriZa", "update: session " + id + " committed (" +
               apk.length () + " bytes, silent " +
               canInstallSilently (context) + ")");
      } catch (Exception e) {
        Log.e ("FenriZa", "update: cannot install " + apk + ": " + e);
        // On any failure the session is abandoned if it was opened, the marker removed so no
        // relaunch follows, and the state set to failed with status -1; a null exception message
        // is written as null.
        if (session != null) session.abandon ();
        new File (stateDir (context), "relaunch").delete ();
        writeState (context, "failed", String.valueOf (e.getMessage ()), -1);
      }
    }, "fenriza-update").start ();
  }

  /** Le résultat de l'installation : l'attente rend à l'activité l'écran
      de confirmation, l'échec efface la relance. */
  static Intent onStatus (Context context, Intent intent) {
    // An intent without EXTRA_STATUS counts as STATUS_FAILURE and falls into the default branch.
    final int status = intent.getIntExtra (PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    final String message = intent.getStringExtra (
        PackageInstaller.EXTRA_STATUS_MESSAGE);
    Log.i ("FenriZa", "update: status " + status + " " + message);
    switch (status) {
      case PackageInstaller.STATUS_SUCCESS:
        writeState (context, "success", message, status);
        return null;
      case PackageInstaller.STATUS_PENDING_USER_ACTION:
        writeState (context, "confirm", message, status);
        // The typed getParcelableExtra overload exists from Android 13; earlier versions use the
        // untyped one. GameActivity keeps the returned intent and starts it once resumed.
        return confirmation (context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? intent.getParcelableExtra (Intent.EXTRA_INTENT, Intent.class)
            : intent.getParcelableExtra (Intent.EXTRA_INTENT));
      default:
        // Every other status, failures and aborts alike, removes the marker so no relaunch
        // follows.
        new File (stateDir (context), "relaunch").delete ();
        writeState (context, "failed", message, status);
        return null;
    }
  }

  /** L'écran de confirmation de l'installeur : sans droits sur les Uri
      de l'application, ni écran de l'application elle-même. */
  private static Intent confirmation (Context context, Intent confirm) {
    if (confirm == null) return null;
    // Clearing the selector makes resolution depend on the intent itself, and removing the grant
    // flags keeps the launch from passing on access to this app's Uris.
    confirm.setSelector (null);
    confirm.removeFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                         Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                         Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                         Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    final ActivityInfo target =
        confirm.resolveActivityInfo (context.getPackageManager (), 0);
    // An intent resolving to an activity of this package is dropped, so the confirmation cannot
    // reopen the app's own screens; one resolving to nothing is still returned, and GameActivity
    // records its failed start as failed.
    if (target != null &&
        context.getPackageName ().equals (target.packageName)) {
      Log.e ("FenriZa", "update: confirmation screen refused: " + target.name);
      return null;
    }
    return confirm;
  }

  /** Relance le jeu après une installation ; la notification prend le
      relais si le démarrage depuis l'arrière-plan est refusé. */
  static void relaunch (Context context) {
    // Without the marker nothing happens; the marker is left for started to consume in the
    // relaunched activity.
    if (!new File (stateDir (context), "relaunch").isFile ()) return;
    writeState (context, "success", "", 0);
    final Intent intent = new Intent (context, GameActivity.class)
        .putExtra (EXTRA_UPDATED, true)
        .addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The notification is posted before the start attempt, so it is there if the start is refused;
    // a successful start reaches GameActivity.onCreate, whose call to started cancels it.
    notifyUpdated (context, intent);
    try {
      context.startActivity (intent);
    } catch (Exception e) {
      Log.i ("FenriZa", "update: no start from the background (" + e + "): the notification");
    }
  }

  private static void notifyUpdated (Context context, Intent intent) {
    try {
      final NotificationManager manager =
          (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
      final boolean french = Locale.getDefault ().getLanguage ().equals ("fr");
      final String name = context.getString (R.string.app_name);
      manager.createNotificationChannel (new NotificationChannel (CHANNEL,
          french ? "Mises \u00e0 jour" : "Updates",
          NotificationManager.IMPORTANCE_HIGH));
      final Notification.Builder builder = new Notification.Builder (context, CHANNEL);
      // Request code 1 keeps this PendingIntent apart from the playback one, which uses 0, and
      // immutability suffices since nothing fills it in.
      final PendingIntent open = PendingIntent.getActivity (context, 1, intent,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      builder.setContentTitle (name + (french ? " mis \u00e0 jour" : " updated"))
          .setContentText (french ? "Toucher pour rouvrir" : "Tap to reopen")
          .setSmallIcon (R.mipmap.ic_launcher)
          .setContentIntent (open)
          .setAutoCancel (true)
          .setCategory (Notification.CATEGORY_STATUS);
      /** Plein écran quand le système le permet. */
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
          manager.canUseFullScreenIntent ()) {
        builder.setFullScreenIntent (open, true);
      }
      manager.notify (NOTIFICATION, builder.build ());
    } catch (Exception e) {
      Log.e ("FenriZa", "update: no notification: " + e);
    }
  }

  /** Consomme le marqueur de relance et retire la notification. */
  static boolean started (Context context) {
    final File marker = new File (stateDir (context), "relaunch");
    // The marker is read and then deleted either way, so only the first call after an install
    // returns true; the notification is cancelled in every case.
    final boolean updated = marker.isFile ();
    marker.delete ();
    try {
      ((NotificationManager)
          context.getSystemService (Context.NOTIFICATION_SERVICE)).cancel (NOTIFICATION);
    } catch (Exception ignored) { }
    return updated;
  }
}
