/*
 * Gives bound clients a handle on NearbyService, where each method forwards to a static
 * NearbyService helper or an instance method. State therefore lives in the service, and the binder
 * holds nothing but its service reference. Clients register and remove a NearbyListener here, then
 * set or read selection, location, heading, radius, coordinate and speech settings.
 */
package org.cyvaro.avigenie.service;

import android.location.Location;
import android.os.Binder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.navigation.LocationFix;

public final class NearbyServiceBinder extends Binder {
  final NearbyService service;

  public NearbyServiceBinder(NearbyService service) {
    this.service = service;
  }

  public final void addListener(NearbyListener listener) {
    NearbyService.addListener(this.service, listener);
  }

  public final void removeListener(NearbyListener listener) {
    NearbyService.removeListener(this.service, listener);
  }

  /**
   * setPointSet goes to setSelectedKeys, while restorePointSet below goes to applySelection, a
   * separate helper.
   */
  public final void setPointSet(HashSet metadata) {
    NearbyService.setSelectedKeys(this.service, metadata);
  }

  public final HashSet getPointSet() {
    return NearbyService.copySelectedKeys(this.service);
  }

  public final void restorePointSet(HashSet points) {
    NearbyService.applySelection(this.service, points);
  }

  public final void enableBearingOverride() {
    NearbyService.enableBearingOverride(this.service);
  }

  public final void startTracking() {
    NearbyService.startTracking(this.service);
  }

  /**
   * Returns the service's android Location; getTrackedLocation below returns a LocationFix from a
   * separate helper.
   */
  public final Location getLocation() {
    return this.service.getCurrentLocation();
  }

  public final void resume() {
    NearbyService.resume(this.service);
  }

  public final void suspend() {
    NearbyService.suspend(this.service);
  }

  public final boolean isSuspended() {
    return NearbyService.isSuspended(this.service);
  }

  public final void setLocationEnabled(boolean running) {
    NearbyService.toggleLocationUpdates(this.service, running);
  }

  public final void setWatchTarget(SuperLoc superloc) {
    NearbyService.setTargetLocation(this.service, superloc);
  }

  /**
   * This method is static and constant: it returns false whatever the service's state.
   */
  public static boolean isSupported() {
    return false;
  }

  public final String getPlaceDescription() {
    return NearbyService.describePlace(this.service);
  }

  public final void setDestination(SuperLoc superloc) {
    NearbyService.setDestination(this.service, superloc);
  }

  /**
   * Only clears the service's notification.
   */
  public final void clearNotification() {
    this.service.clearNotification();
  }

  public final void updateLocation(Location l, boolean b) {
    NearbyService.deliverLocation(this.service, l, b);
  }

  /**
   * The helper runs before distanceRange is written, so during that call the field still holds the
   * previous index.
   */
  public final void setRadius(int index) {
    NearbyService.setSearchRadius(this.service, index);
    this.service.distanceRange = index;
  }

  public final void setHeadingType(int type) {
    NearbyService.setHeadingMode(this.service, type);
  }

  public final int getHeadingType() {
    return NearbyService.getHeadingMode(this.service);
  }

  public final void setOffRoadIndicated(boolean indicated) {
    NearbyService.setOffRoadIndicated(this.service, indicated);
  }

  public final boolean isOffRoadIndicated() {
    return NearbyService.isOffRoadIndicated(this.service);
  }

  public final LocationFix getTrackedLocation() {
    return NearbyService.getTrackedLocation(this.service);
  }

  /**
   * Reads the service's self-voicing flag.
   */
  public final boolean isSelfVoicing() {
    return this.service.isSelfVoicing();
  }

  public final void setSelfVoicing(boolean active) {
    this.service.setSelfVoicing(active);
  }

  public final void announce(LinkedHashMap entries) {
    NearbyService.announce(service, entries);
  }

  /**
   * Sets whether the service announces.
   */
  public final void setAnnouncing(boolean announce) {
    // The field is written directly here instead of going through a NearbyService helper.
    service.shouldAnnounce = announce;
  }

  public final String composeAnnouncement(LinkedHashMap entries) {
    return NearbyService.composeAnnouncement(service, entries);
  }

  /**
   * The boxed Boolean is handed to setClockDirections as it is.
   */
  public final void setClockFace(Boolean clockFace) {
    service.setClockDirections(clockFace);
  }

  public final boolean isClockFace() {
    return service.isClockDirections();
  }

  public final void setCoordinateFormat(boolean minutes, int precision) {
    NearbyService.setCoordinateFormat(service, minutes, precision);
  }

  /**
   * Returns whatever the service's speak returns; speakWithParams below also passes a HashMap of
   * parameters to speakWith.
   */
  public final boolean speak(String msg) {
    return service.speak(msg);
  }

  /**
   * Speaks with the given parameters.
   */
  public final boolean speakWithParams(String msg, HashMap params) {
    return NearbyService.speakWith(service, msg, params);
  }

  public final void clearPoints() {
    NearbyService.silence(service);
  }

  public final void clearGuidanceTarget() {
    NearbyService.clearGuidanceTarget(service);
  }

  public final void stopAllFeedback() {
    service.stopAllFeedback();
  }
}
