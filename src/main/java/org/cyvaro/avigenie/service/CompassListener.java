/*
 * Turns accelerometer and magnetometer readings into heading, pitch and roll in degrees and passes
 * them to NearbyService.handleOrientation. The heading is smoothed, and the legacy orientation
 * sensor's values are used when the service asks for them or in one pitch band. Accuracy reports
 * from the orientation sensor set the service's sensorGate flag and trigger its spoken calibration
 * hints. While the gate is closed, each sensor event reports an all-zero direction instead.
 */
package org.cyvaro.avigenie.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.geo2.GeoUtils;

final class CompassListener implements SensorEventListener {
  final NearbyService nearbyService;
  /**
   * Each flag is set when a fresh reading from its sensor arrives and cleared after each fused
   * result, so the next result waits until both sensors have reported again.
   */
  boolean hasMagnetic;
  boolean hasAccel;
  float[] magneticValues;
  float[] gravityValues;
  float[] orientationValues;

  /**
   * This is the weight of the newest heading in the exponential smoothing; a change larger than
   * jumpThreshold degrees replaces the heading outright.
   */
  final float smoothingFactor;
  final float jumpThreshold;
  float smoothedHeading;

  CompassListener(NearbyService service) {
    this.nearbyService = service;
    hasMagnetic = false;
    hasAccel = false;

    magneticValues = new float[3];
    gravityValues = new float[3];
    orientationValues = new float[3];

    smoothingFactor = 0.1f;
    jumpThreshold = 35.0f;
    smoothedHeading = 0.0f;
  }

  @Override
  public final void onSensorChanged(SensorEvent event) {
    float[] directionValues = new float[3];

    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      System.arraycopy(event.values, 0, magneticValues, 0, 3);
      hasMagnetic = true;
    }
    else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      System.arraycopy(event.values, 0, gravityValues, 0, 3);
      hasAccel = true;
    }
    else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
      System.arraycopy(event.values, 0, orientationValues, 0, 3);
    }

    // While the gate is closed, the freshly allocated array is reported with all its values still
    // zero.
    if (!nearbyService.sensorGate) {
      NearbyService.handleOrientation(nearbyService, directionValues);
      return;
    }

    if (hasMagnetic && hasAccel) {
      if (nearbyService.oldOrientation) {
        System.arraycopy(orientationValues, 0, directionValues, 0, 3);
        // Pitch beyond ±90 is folded back into range, so 120 becomes 60 and -130 becomes -50; then
        // the sign of roll is flipped.
        if (directionValues[1] > 90f) {
          directionValues[1] = 180f - directionValues[1];
        }
        else if (directionValues[1] < -90f) {
          directionValues[1] = -180f - directionValues[1];
        }
        directionValues[2] *= -1;
        NearbyService.handleOrientation(nearbyService, directionValues);
      }
      else {
        float R[] = new float[9];
        // If the rotation matrix cannot be computed, nothing is reported, but the flags below are
        // still cleared.
        if (SensorManager.getRotationMatrix(R, null, gravityValues, magneticValues)) {
          SensorManager.getOrientation(R, directionValues);
          float pitch = (float) Math.toDegrees(directionValues[1]);

          // In this band the heading is taken unsmoothed from the orientation sensor's azimuth,
          // and smoothedHeading keeps its last value.
          if (pitch >= -125 && pitch <= -60) {
            directionValues[0] = orientationValues[0];
          }
          else {
            float rawHeading = GeoUtils.normalizeBearing((float) Math.toDegrees(directionValues[0]));

            // Differences under 180 degrees are smoothed directly: moving from 10 toward 20 gives
            // 11, while a jump from 0 to 90 exceeds the threshold and sets 90.
            if (Math.abs(rawHeading - smoothedHeading) < 180.0f) {
              if (Math.abs(rawHeading - smoothedHeading) > jumpThreshold) {
                smoothedHeading = rawHeading;
              }
              else {
                smoothedHeading = smoothedHeading + (smoothingFactor * (rawHeading - smoothedHeading));
              }
            }
            else {
              // Otherwise the short way round crosses north: from 350 toward 10 the gap is 20,
              // giving (350 + 2 + 360) % 360 = 352, and from 10 toward 350 the result is 8.
              float diff = 360f - Math.abs(rawHeading - smoothedHeading);
              if (diff > jumpThreshold) {
                smoothedHeading = rawHeading;
              }
              else {
                if (smoothedHeading > rawHeading) {
                  smoothedHeading = (smoothedHeading + (smoothingFactor * ((360f + rawHeading - smoothedHeading) % 360f)) + 360f) % 360f;
                }
                else {
                  smoothedHeading = (smoothedHeading - (smoothingFactor * ((360f - rawHeading + smoothedHeading) % 360f)) + 360f) % 360f;
                }
              }
            }
            directionValues[0] = smoothedHeading;
          }

          directionValues[1] = pitch;
          directionValues[2] = (float) Math.toDegrees(directionValues[2]);
          NearbyService.handleOrientation(nearbyService, directionValues);
        }
      }
      hasMagnetic = false;
      hasAccel = false;
    }
  }

  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    if (sensor.getType() == Sensor.TYPE_ORIENTATION) {
      boolean wasGated = nearbyService.sensorGate;
      // Medium or high accuracy opens the gate; wasHigh holds whether the new accuracy is high.
      nearbyService.sensorGate = accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
      boolean wasHigh = accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
      nearbyService.compassAccuracy = accuracy;

      // Dropping out of the gated state stops the compass and geobeam.
      if (!nearbyService.sensorGate && wasGated) {
        NearbyService.stopCompass(nearbyService);
        NearbyService.stopGeobeam(nearbyService);
      }

      if (nearbyService.anyListenerReady()) {
        long now = System.currentTimeMillis();
        // Below high accuracy, a hint is spoken at most once per 20 seconds: fair for medium,
        // shake otherwise. Inside that window, needsCalibrationHint is only set. Reaching high
        // accuracy after a hint was spoken speaks compass_ok once.
        if (!wasHigh) {
          if (now - nearbyService.lastHintTime >= 20000) {
            String hint;
            if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
              hint = nearbyService.getResources().getString(R.string.compass_fair);
            }
            else {
              hint = nearbyService.getResources().getString(R.string.compass_shake);
            }

            nearbyService.speak(hint);
            nearbyService.lastHintTime = now;
            nearbyService.needsCalibrationHint = false;
            nearbyService.calibrationHinted = true;
          }
          else {
            nearbyService.needsCalibrationHint = true;
          }
        }
        else {
          nearbyService.needsCalibrationHint = false;
          if (nearbyService.calibrationHinted) {
            String msg = nearbyService.getResources().getString(R.string.compass_ok);
            nearbyService.speak(msg);
            nearbyService.calibrationHinted = false;
          }
        }
      }
    }
  }
}
