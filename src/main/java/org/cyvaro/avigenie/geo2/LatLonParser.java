/*
 * Turns free text into an Android Location, or null. It first looks for two degree-minute groups
 * such as "N 33 30.5 W 117 15" and hands each to parseDms as latitude or longitude. If either axis
 * is still missing, it falls back to the first two plain numbers, which parseDecimal reads as
 * latitude then longitude. Both patterns are compiled on first use and kept in static fields.
 * Out-of-range values on either path yield null.
 */
package org.cyvaro.avigenie.geo2;

import android.location.Location;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LatLonParser {
    private static String tag = "LatLonParse";
    private static Pattern dmsPattern = null;
    private static Pattern decimalPattern = null;

    public static Location parse(String input) {
        if (dmsPattern == null)
            dmsPattern = Pattern.compile("([NSEW]?)\\s*(-?[0-9]{1,3})[: ]+([0-9]{1,2})(\\.[0-9]+)?");
        if (decimalPattern == null)
            decimalPattern = Pattern.compile("-?(?:[0-9]+(?:\\.[0-9]+)?)|\\.[0-9]+");

        Double lat = null;
        Double lng = null;

        input = input.toUpperCase(Locale.US);
        Matcher matcher = dmsPattern.matcher(input);
        // Up to two matches are read, and a later match for the same axis overwrites an earlier
        // one; two "N" groups leave lng null and force the decimal fallback.
        for (int a = 0; a < 2; a++) {
            if (matcher.find()) {
                String hemisphere = matcher.group(1);
                String degrees = matcher.group(2);
                String minutes = matcher.group(3);
                String minuteFraction = matcher.group(4);
                if (minuteFraction == null)
                    minuteFraction = ".0";

                // a hemisphere letter decides the axis; without one the first match is the latitude
                if (!hemisphere.equals("")) {
                    if (hemisphere.equals("N") || hemisphere.equals("S"))
                        lat = parseDms(hemisphere, degrees, minutes, minuteFraction, true);
                    else
                        lng = parseDms(hemisphere, degrees, minutes, minuteFraction, false);
                } else {
                    if (a == 0)
                        lat = parseDms(hemisphere, degrees, minutes, minuteFraction, true);
                    else
                        lng = parseDms(hemisphere, degrees, minutes, minuteFraction, false);
                }
            }
        }
        Log.d(tag, String.format("%.8f, %.8f", lat, lng));

        boolean success = true;
        Location result = null;

        // Both axes must come from the DMS pass. A lone "N 33 30" is dropped, and the whole input
        // is rescanned as decimals.
        if (lat != null && lng != null) {
            result = new Location("");
            result.setLatitude(lat);
            result.setLongitude(lng);
        } else
            success = false;

        if (!success) {
            String decLat = null;
            String decLng = null;

            // "-33.5, 151.2" has neither a space nor a colon right after its degrees, so no DMS
            // group matches, and this yields "-33.5" and "151.2".
            matcher = decimalPattern.matcher(input);
            if (matcher.find())
                decLat = matcher.group();
            if (matcher.find())
                decLng = matcher.group();
            if (decLat != null && decLng != null)
                result = parseDecimal(decLat, decLng);
        }

        return result;
    }

    /**
     * Builds a Location only if both strings parse, the latitude lies within ±90 and the longitude
     * within ±180; otherwise it returns null.
     */
    private static Location parseDecimal(String sLat, String sLng) {
        double parsedLat = 0.0;
        double parsedLng = 0.0;

        Location location = null;
        boolean invalid = false;

        if (sLat != null && sLng != null) {
            try  {
                parsedLat = Double.parseDouble(sLat);
                parsedLng = Double.parseDouble(sLng);
            } catch (NumberFormatException e1) {
                invalid = true;
            }
        }

        if (!invalid && Math.abs(parsedLat) <= 90d && Math.abs(parsedLng) <= 180d) {
            location = new Location("");
            location.setLatitude(parsedLat);
            location.setLongitude(parsedLng);
        }
        return location;
    }

    /**
     * Returns signed decimal degrees, or null when a part fails to parse or the magnitude exceeds
     * 90 for latitude or 180 for longitude. For "-33", "30", ".5" the value is -33 - 30.5/60 =
     * -33.508333.
     */
    private static Double parseDms(String hemisphere, String degrees, String minutes, String minuteFraction, boolean latitude) {
        Log.d(tag, String.format("input: %s %s %s%s", new Object[]{hemisphere, degrees, minutes, minuteFraction }));

        Double result = null;
        double value = 0.0;

        boolean invalid = false;
        double maxValue = latitude ? 90.0 : 180.0;

        try {
            double parsedDegrees = Double.parseDouble(degrees);
            // Appending the fraction to the minute digits, as "30" + ".5", gives 30.5 in one
            // parse; a missing fraction arrives as ".0".
            double parsedMinutes = Double.parseDouble((new StringBuilder()).append(minutes).append(minuteFraction).toString());
            // minutes carry the sign of the degrees
            value = degrees.startsWith("-") ? parsedDegrees - parsedMinutes / 60.0 : parsedDegrees + parsedMinutes / 60.0;

            // A south or west letter negates the combined value, so "W 117 15" goes from 117.25 to
            // -117.25.
            if (hemisphere.equals("S") || hemisphere.equals("W"))
                value *= -1.0;

            invalid = Math.abs(value) > maxValue;
        } catch (NumberFormatException e1) {
            Log.d(tag, "NumberFormatException");
            invalid = true;
        }

        result = invalid ? null : value;

        Log.d(tag, String.format("returning %.8f", new Object[]{result}));
        return result;
    }
}
