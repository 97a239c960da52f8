/*
 * Delivers location fixes posted as message 1, whose obj is a LocationHistory, to
 * NearbyService.handleFix on the handler's thread. The service is held through a WeakReference, so
 * the handler does not keep it alive.
 */
package org.cyvaro.avigenie.service;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.cyvaro.avigenie.geo2.LocationHistory;

final class NearbyHandler extends Handler {
  private final WeakReference serviceRef;

  NearbyHandler(NearbyService nearbyService) {
    serviceRef = new WeakReference(nearbyService);
  }

  @Override
  public final void handleMessage(Message msg) {
    switch (msg.what) {
      case 1:
        NearbyService ns = (NearbyService) serviceRef.get();
        if (null != ns) {
          // The fix is dropped if the service is gone or registeredForLocation is false; other
          // message codes are ignored.
          if (ns.registeredForLocation) {
            NearbyService.handleFix(ns, (LocationHistory) msg.obj);
          }
        }
        break;
      default:
        break;
    }
  }
}
