/*
 * Receives the trimmed search text when the country search dialog submits.
 */
package org.cyvaro.avigenie.dialog;

public interface CountrySearchCallback {
    void onSearch(String text);
}
