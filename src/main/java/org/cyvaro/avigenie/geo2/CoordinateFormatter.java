package org.cyvaro.avigenie.geo2;

import java.util.Locale;

/**
 * Splits a decimal degree value into whole degrees, minutes and the fractional remainder of a
 * minute for display.
 */
public final class CoordinateFormatter {
    private static final double PRECISION_FACTORS[] = {
        10D, 100D, 1000D, 10000D
    };

    private String hemisphere;
    private final String minuteFormat = "%.3f";
    private final String secondFormat = "%.4f";
    private double degrees;
    private boolean useDecimals;
    private int minutes;
    private double minuteFraction;
    private int wholeDegrees;
    private int precision;
    private double precisionFactor;

    public CoordinateFormatter(double degrees) {
        hemisphere = "N";
        useDecimals = true;
        precision = 3;
        precisionFactor = 1000D;
        setDegrees(degrees);
    }

    /**
     * For -33.5, wholeDegrees is -33 and parts is -30, so minutes is 30 and minuteFraction 0; the
     * sign is kept only in wholeDegrees and the hemisphere.
     */
    private void setDegrees(double degrees) {
        this.degrees = degrees;
        wholeDegrees = (int)degrees;
        double parts = (degrees - wholeDegrees) * 60D;
        minutes = Math.abs((int)parts);
        minuteFraction = Math.abs(parts - (int)parts);
        if(degrees < 0.0D)
            hemisphere = "S";
    }

    /**
     * The constructor assumes latitude; call this for a longitude to get E or W.
     */
    public final void setAxis(boolean latitude) {
        if(latitude) {
            if(degrees >= 0.0D) {
                hemisphere = "N";
            } else {
                hemisphere = "S";
            }
        } else
        if(degrees >= 0.0D) {
            hemisphere = "E";
        } else {
            hemisphere = "W";
        }
    }

    /**
     * Precision is capped at 4, the size of PRECISION_FACTORS; 0 or less keeps the old factor and
     * hides the fraction.
     */
    public final void setPrecision(boolean useDecimals, int precision) {
        this.useDecimals = useDecimals;
        this.precision = Math.min(precision, 4);
        if(this.precision > 0)
            precisionFactor = PRECISION_FACTORS[this.precision - 1];
    }

    public final String format() {
        int deg = Math.abs(wholeDegrees);
        if(!useDecimals)
            return String.format(Locale.US, "%s %d", hemisphere, deg);
        // substring(1) drops the leading "0" of "0.xxxx", so the fraction is shown after the
        // minutes as ".xxx", cut to the precision as in formatParts; it is kept below one so it
        // never rounds up to a ".000" that the minutes do not carry.
        return String.format(Locale.US, "%s %d %s%s", hemisphere, deg, padTwoDigits(minutes),
            String.format(Locale.US, "%.4f", new Object[] {
                Double.valueOf(Math.min(minuteFraction, 0.9999D))
            }).substring(1, precision > 0 ? precision + 2 : 1));
    }

    private String formatParts(boolean deg, boolean min, boolean fraction) {
        StringBuilder builder = new StringBuilder();
        builder.append(hemisphere).append(' ');
        if(deg) {
            int wd = Math.abs(wholeDegrees);
            builder.append(String.format(Locale.US, "%d ", new Object[] {
                Integer.valueOf(wd)
            }));
        }
        if(min)
            builder.append(padTwoDigits(minutes)).append(' ');
        if(fraction)
            builder.append(String.format(Locale.US, "%.4f", new Object[] {
                Double.valueOf(Math.min(minuteFraction, 0.9999D))
            }).substring(1, precision + 2));
        return builder.toString();
    }

    /**
     * Returns only the coarsest part that differs from other, for example just the minutes when
     * the degrees agree, and the whole value when only the hemisphere differs; an empty string
     * when they are equal at this precision.
     */
    public final String formatDelta(CoordinateFormatter other) {
        String retval = "";
        if(wholeDegrees != other.wholeDegrees)
            retval = formatParts(true, useDecimals, precision > 0);
        else
        if(useDecimals && minutes != other.minutes)
            retval = formatParts(false, useDecimals, precision > 0);
        else
        if(precision > 0 && (int)(minuteFraction * precisionFactor) != (int)(other.minuteFraction * precisionFactor))
            retval = formatParts(false, false, true);
        else
        if(!hemisphere.equals(other.hemisphere))
            retval = formatParts(true, useDecimals, precision > 0);
        return retval;
    }

    private static String padTwoDigits(int number) {
        StringBuilder retval = new StringBuilder();
        if(Math.abs(number) < 10)
            retval.append('0');
        retval.append(String.format(Locale.US, "%d", new Object[] {
            Integer.valueOf(number)
        }));
        return retval.toString();
    }
}
