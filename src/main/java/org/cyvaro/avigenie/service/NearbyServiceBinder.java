package org.cyvaro.avigenie.service;

import android.location.Location;
import android.os.Binder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.navigation.LocationFix;

/**
 * Binder handed to bound clients; each call forwards to the service, sometimes under a different
 * name.
 */
public final class NearbyServiceBinder extends Binder {
  final NearbyService service;

  public NearbyServiceBinder(NearbyService service) {
    this.service = service;
  }

  public final void addListener(NearbyListener listener) {
    this.service.addListener(listener);
  }

  public final void removeListener(NearbyListener listener) {
    this.service.removeListener(listener);
  }

  public final void setPointSet(HashSet metadata) {
    this.service.setPointSet(metadata);
  }

  public final HashSet getPointSet() {
    return this.service.getPointSet();
  }

  public final void restorePointSet(HashSet points) {
    this.service.restorePointSet(points);
  }

  public final void pause() {
    this.service.pause();
  }

  public final void startTracking() {
    this.service.startTracking();
  }

  public final Location getLocation() {
    return this.service.getCurrentLocation();
  }

  public final void startLocating() {
    this.service.startLocating();
  }

  public final void stopLocating() {
    this.service.stopLocating();
  }

  public final boolean isLocating() {
    return this.service.isLocating();
  }

  public final void setRunning(boolean running) {
    this.service.setRunning(running);
  }

  public final void addSuperLoc(SuperLoc superloc) {
    this.service.addSuperLoc(superloc);
  }

  /**
   * Always reports false, whatever the service can do.
   */
  public static boolean isSupported() {
    return false;
  }

  public final String getName() {
    return this.service.getName();
  }

  public final void removeSuperLoc(SuperLoc superloc) {
    this.service.removeSuperLoc(superloc);
  }

  /**
   * Refreshing only clears the service's notification.
   */
  public final void refresh() {
    this.service.clearNotification();
  }

  public final void sendLocation(Location l, boolean b) {
    this.service.sendLocation(l, b);
  }

  /**
   * Also stores the index as the service's distance range, so both always change together.
   */
  public final void setCurrentIndex(int index) {
    this.service.setCurrentIndex(index);
    this.service.distanceRange = index;
  }

  public final void setUpdateInterval(int seconds) {
    this.service.setUpdateInterval(seconds);
  }

  public final int getCurrentIndex() {
    return this.service.getCurrentIndex();
  }

  public final void setBackgroundMode(boolean background) {
    this.service.setBackgroundMode(background);
  }

  public final boolean isBackgroundMode() {
    return this.service.isBackgroundMode();
  }

  public final LocationFix getCurrentMap() {
    return this.service.getCurrentMap();
  }

  /**
   * Compass state is read from the service's self-voicing flag, so the two cannot differ.
   */
  public final boolean isCompassActive() {
    return this.service.isSelfVoicing();
  }

  public final void setCompassEnabled(boolean active) {
    this.service.setSelfVoicing(active);
  }

  public final void setEntries(LinkedHashMap entries) {
    service.setEntries(entries);
  }

  /**
   * Sets whether the service announces, not a recording.
   */
  public final void setRecording(boolean record) {
    service.shouldAnnounce = record;
  }

  public final String formatEntries(LinkedHashMap entries) {
    return service.formatEntries(entries);
  }

  public final void setFlag(Boolean flag) {
    service.setEngineActive(flag);
  }

  public final boolean isRunning() {
    return service.isEngineRunning();
  }

  public final void setMode(boolean mode, int distanceRange) {
    service.setMode(mode, distanceRange);
  }

  /**
   * Status text is spoken, and the speak result is returned.
   */
  public final boolean setStatus(String msg) {
    return service.speak(msg);
  }

  /**
   * Events are spoken with the given parameters.
   */
  public final boolean sendEvent(String msg, HashMap params) {
    return service.speakWithParams(msg, params);
  }

  public final void clearPoints() {
    service.clearPoints();
  }

  public final void resetState() {
    service.resetState();
  }

  /**
   * Stops all feedback; location updates themselves are not stopped here.
   */
  public final void pauseLocating() {
    service.stopAllFeedback();
  }
}
