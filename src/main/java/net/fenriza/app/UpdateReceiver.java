/*
 * Forwards every broadcast it receives to SelfUpdater.relaunch with the receiving context and
 * ignores the intent itself.
 */
package net.fenriza.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Le paquet vient d'être remplacé : le jeu mis à jour est relancé.
 */
public class UpdateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive (Context context, Intent intent) {
    // The manifest registers this only for MY_PACKAGE_REPLACED. Without a relaunch marker,
    // relaunch does nothing.
    SelfUpdater.relaunch (context);
  }
}
