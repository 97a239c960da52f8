/*
 * Receives telephony call-state changes. It stores the new state in the service's callState field
 * first, then lets NearbyService.handleCallState react to it.
 */
package org.cyvaro.avigenie.service;

import android.telephony.PhoneStateListener;

final class CallStateListener extends PhoneStateListener {
  final NearbyService nearbyService;

  CallStateListener(NearbyService service) {
    this.nearbyService = service;
  }

  @Override
  public final void onCallStateChanged(int state, String incomingNumber) {
    nearbyService.callState = state;
    NearbyService.handleCallState(nearbyService, state);
  }
}
