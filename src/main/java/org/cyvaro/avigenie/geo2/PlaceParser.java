/*
 * Extracts a destination from a geo: URI query, an http URI's daddr parameter, or plain text. The
 * result goes into public fields for house number, street, city, region, label and coordinates.
 * Each parse first clears the address and coordinate fields and sets matched to its outcome.
 * resolveLocation then geocodes a matched place that still has no location, working on a
 * normalized copy so the public fields keep their parsed text.
 */
package org.cyvaro.avigenie.geo2;

import android.location.Location;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.listeners.ErrorListener;
import org.cyvaro.avigenie.ngapi.Geocode;
import org.cyvaro.avigenie.places.Place;

public final class PlaceParser {
    public String houseNumber = null;
    public String street = null;
    public String city = null;
    public String region = null;
    public String label = null;
    public boolean hasCoordinates = false;
    public Location location = null;

    boolean matched = false;

    /**
     * Matches geo query text such as "12 Elm Street\nTownsville, OR": a house number (digits, an
     * optional one-digit decimal and a letter), the street, a line break, the city, then a
     * letters-only region.
     */
    final Pattern addressPattern = Pattern.compile("^([0-9]+(?:\\.[0-9])?[a-zA-Z]?)\\s(.+)\n([0-9a-zA-Z ]+),\\s([a-zA-Z]+)");
    final Pattern fullAddressPattern = Pattern.compile("^(.+),\\s*([0-9]+(?:\\.[0-9])?[a-zA-Z]?)\\s(.+),\\s*([0-9a-zA-Z ]+),\\s*([a-zA-Z]+),?\\s*([0-9-]+)(?:\\s*\\@([-0-9.]+),\\s*([-0-9.]+))?");
    /**
     * Fallback for daddr text where the street ends in a two-to-four-letter word followed by a
     * space, with no comma before the city; its groups line up with fullAddressPattern's.
     */
    final Pattern crossStreetPattern = Pattern.compile("^(.+),\\s*([0-9]+(?:\\.[0-9])?[a-zA-Z]?)\\s(.+? [a-zA-Z]{2,4}) \\s*([0-9a-zA-Z ]+),\\s*([a-zA-Z]+),?\\s*([0-9-]+)(?:\\s*\\@([-0-9.]+),\\s*([-0-9.]+))?");
    /**
     * An optional house number, then everything up to the first comma, so "12B Elm Street,
     * Townsville" gives "12B" and "Elm Street".
     */
    final Pattern textPattern = Pattern.compile("^(?:([0-9]+(?:\\.[0-9])?[a-zA-Z]?)\\s+)?([^,]+)");
    final Pattern coordinatePattern = Pattern.compile("(.*?)\\s*@([-0-9.]+),\\s*([-0-9.]+)");

    public PlaceParser() {

    }

    /**
     * Copies every field, and the Location is duplicated so the copy's location can change without
     * touching this one's.
     */
    private PlaceParser(final PlaceParser place) {
        clear();

        houseNumber = place.houseNumber;
        street = place.street;
        city = place.city;
        region = place.region;
        label = place.label;
        hasCoordinates = place.hasCoordinates;
        if (place.location != null) {
            location = new Location(place.location);
        }

        matched = place.matched;
    }

    /**
     * The region is upper-cased and replaced by its mapped name when the region table has that
     * key. The street is cleaned, run through the replacement table, upper-cased, then run through
     * the abbreviation table, in that order.
     */
    public void normalize() {
        if (region != null) {
            String upper = region.toUpperCase(Locale.getDefault());
            HashMap<String, String> states = FileUtils.getRegionNames();
            if (states.containsKey(upper)) {
                region = states.get(upper);
            }
        }
        if (street != null) {
            street =  FileUtils.applyReplacements(FileUtils.getStreetReplacements(), FileUtils.cleanText(street));
            street = FileUtils.applyReplacements(FileUtils.getStreetAbbreviations(), street.toUpperCase(Locale.getDefault()));
        }
    }

    private void clear() {
        houseNumber = null;
        street = null;
        city = null;
        region = null;
        hasCoordinates = false;
        location = null;
        matched = false;
    }

    /**
     * Null input, or text such as "1.2.3" that the [-0-9.] classes allow, returns false and leaves
     * location unchanged.
     */
    private boolean setCoordinates(String latitude, String longitude) {
        if (latitude == null || longitude == null) {
            return false;
        }
        try {
            double lat = Double.parseDouble(latitude);
            double lng = Double.parseDouble(longitude);
            location = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lng);
            return true;
        } catch (NumberFormatException ignore) {
            return false;
        }
    }

    public boolean parseUri(Uri address) {
        boolean result = false;

        clear();

        // Only the "geo" and "http" schemes are read; any other scheme leaves the result false.
        if (address.getScheme().equals("geo")) {
            String query = address.getQuery();
            if (query != null && query.startsWith("q=")) {

                int ampersand = query.indexOf('&');
                // Keeps only the q value, up to the first '&' if there is one, and turns each '+'
                // into a space.
                String text = query.substring(2, ampersand == -1 ? query.length() : ampersand);
                text = text.replace('+', ' ');

                Matcher m = addressPattern.matcher(text);
                if (m.find()) {
                    houseNumber = m.group(1);
                    street = m.group(2);
                    city   = m.group(3);
                    region = m.group(4);
                    result = true;
                }
            }
        } else if (address.getScheme().equals("http")) {
            String daddr = address.getQueryParameter("daddr");
            if (daddr != null) {
                Matcher m;
                // The full pattern is tried first, and the groups are read from whichever matcher
                // succeeded.
                result = (m = fullAddressPattern.matcher(daddr)).find();
                if (!result) {
                    result = (m = crossStreetPattern.matcher(daddr)).find();
                }
                if (result) {
                    houseNumber = m.group(2);
                    street = m.group(3);
                    city = m.group(4);
                    region = m.group(5);
                    // Without an "@lat,lng" tail, groups 7 and 8 are null, so setCoordinates
                    // returns false and location stays null.
                    setCoordinates(m.group(7), m.group(8));
                    hasCoordinates = true;
                    result = true;
                } else {
                    Matcher c = coordinatePattern.matcher(daddr);
                    if (c.find() && setCoordinates(c.group(2), c.group(3))) {
                        if (c.group(1) != null && c.group(1).length() != 0) {
                            label = c.group(1);
                        }
                        hasCoordinates = true;
                        result = true;
                    }
                }
            }
        }
        matched = result;
        return result;
    }

    public boolean parseText(String query) {
        clear();

        boolean result;

        Matcher m = textPattern.matcher(query);
        if ((result = m.find())) {
            // With no house number, the field is set to an empty string rather than null.
            if (m.group(1) == null) {
                houseNumber = "";
                street = m.group(2);
            } else {
                houseNumber = m.group(1);
                street = m.group(2);
            }
        }
        matched = result;
        return result;
    }

    public boolean resolveLocation(String path) {
        // Works only after a successful parse that produced no coordinates; otherwise it just
        // reports whether a location exists.
        if (matched && location == null) {
            ErrorListener errorListener = new NullGeocodeListener(this);

            PlaceParser copy = new PlaceParser(this);
            copy.normalize();

            Geocode geocode = new Geocode(errorListener);
            geocode.initialize(path);

            List<Place> cities = geocode.findCities(copy.city, copy.region);
            if (cities != null) {
                for (Place candidate : cities) {
                    // Compares the candidate's name up to its first comma, ignoring case, so a
                    // candidate named "Townsville, OR" matches the city "townsville".
                    if (candidate.getName().split(",")[0].compareToIgnoreCase(copy.city) != 0)
                        continue;

                    Location hintLocation = new Location("");
                    hintLocation.setLatitude(candidate.getLatitude());
                    hintLocation.setLongitude(candidate.getLongitude());

                    // The first matching city that has any nearby address wins, and that first
                    // address's coordinates become location.
                    List<Place> addresses = geocode.findAddresses(hintLocation, copy);
                    if (addresses != null && addresses.size() > 0) {
                        location = new Location("");
                        location.setLatitude(addresses.get(0).getLatitude());
                        location.setLongitude(addresses.get(0).getLongitude());
                        break;
                    }
                }
            }

            geocode.release();
        }

        return location != null;
    }

    public boolean isMatched() {
        return matched;
    }
}
