/*
 * Defines the callbacks and state queries that a client registered through
 * NearbyServiceBinder.addListener must implement.
 */
package org.cyvaro.avigenie.service;

import java.util.LinkedHashMap;

public interface NearbyListener {
  void onGeobeamStop();
  void onDataReceived(LinkedHashMap data, long count);
  void onUpdate();
  void onGeobeamStart(boolean silent);
  void onMessage(String msg);
  boolean isActive();
  boolean shouldIntercept(boolean silent);
  boolean isReady();
}
