/*
 * Callback through which a listener receives the location history each time a fix is delivered.
 */
package org.cyvaro.avigenie.geo2;

public interface FixListener {
    void onFix(LocationHistory history);
}
