/*
 * Releases the nearby engine and calls NearbyService.clearEngineReady when the NACTION_NG_DEALLOC
 * broadcast arrives while engineReady is set. Any other action, or a broadcast while engineReady
 * is false, is ignored.
 */
package org.cyvaro.avigenie.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DeallocReceiver extends BroadcastReceiver {
  final NearbyService nearbyService;

  DeallocReceiver(NearbyService nearbyService) {
    this.nearbyService = nearbyService;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    String na = intent.getAction();
    if (na.equals("NACTION_NG_DEALLOC") && nearbyService.engineReady) {
      nearbyService.nearbyEngine.release();
      NearbyService.clearEngineReady(nearbyService);
    }
  }
}
