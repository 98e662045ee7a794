package net.fenriza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Un service au premier plan de lecture : il maintient le processus en vie
 * quand l'activité n'est plus devant. Il ne fait rien d'autre : le jeu joue
 * dans l'activité.
 */
public class PlaybackService extends Service {
  private static final String CHANNEL = "fenriza_playback";
  /** L'arrêt demandé par l'activité revenue devant. */
  static final String ACTION_STOP = "net.fenriza.app.action.STOP_PLAYBACK";
  private PowerManager.WakeLock wake;

  @Override
  public IBinder onBind (Intent intent) { return null; }

  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // A stop is delivered after any start still pending, so startForeground has already run. It
    // ends only the latest start: a later one keeps the service.
    if (ACTION_STOP.equals (intent.getAction ())) {
      stopSelf (startId);
      return START_NOT_STICKY;
    }
    final NotificationManager manager =
        (NotificationManager) getSystemService (NOTIFICATION_SERVICE);
    // Creating a channel whose id already exists does not duplicate it, so doing this on every
    // start is harmless.
    manager.createNotificationChannel (new NotificationChannel (CHANNEL,
        getString (R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    final Notification.Builder builder = new Notification.Builder (this, CHANNEL);
    /** Le geste touché ramène au jeu ; SINGLE_TOP évite d'empiler une copie. */
    final PendingIntent open = PendingIntent.getActivity (this, 0,
        new Intent (this, GameActivity.class)
            .setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    final Notification notification = builder
        .setContentTitle (getString (R.string.app_name))
        .setContentText ("\u25b6")
        .setSmallIcon (R.mipmap.ic_launcher)
        .setContentIntent (open)
        .setOngoing (true).build ();
    // From API 29 the service declares the media-playback type. Earlier versions only have the
    // two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground (1, notification,
          android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else {
      startForeground (1, notification);
    }
    /** Le verrou n'est pris que dans ce service et rendu à l'arrêt. */
    if (wake == null) {
      wake = ((PowerManager)
          getSystemService (POWER_SERVICE)).newWakeLock (
          PowerManager.PARTIAL_WAKE_LOCK, "fenriza:playback");
      wake.acquire ();
    }
    // If the process is killed, the service is not recreated.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy () {
    // Only a held lock is released, since releasing one that is not held throws.
    if (wake != null && wake.isHeld ()) wake.release ();
    super.onDestroy ();
  }
}
