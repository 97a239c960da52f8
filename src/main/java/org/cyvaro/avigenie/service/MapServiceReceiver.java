/*
 * Makes MapDownloadAndUnzipService re-evaluate its wake lock on every broadcast it receives,
 * whatever the intent's action; the context and intent are never read.
 */
package org.cyvaro.avigenie.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MapServiceReceiver extends BroadcastReceiver {
  final MapDownloadAndUnzipService service;

  MapServiceReceiver(MapDownloadAndUnzipService service) {
    this.service = service;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    this.service.updateWakeLock();
  }
}
