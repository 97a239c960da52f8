/*
 * Receives the numeric codes of all chosen POI category groups.
 */
package org.cyvaro.avigenie.dialog;

public interface SelectionListener {
    void onSelection(int[] selected);
}
