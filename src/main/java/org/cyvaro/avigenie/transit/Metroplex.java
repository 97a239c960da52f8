/*
 * One metroplex found near a location; its file name plus ".db" names its schedule file.
 */
package org.cyvaro.avigenie.transit;

public final class Metroplex {
    public long   metroplexId;
    public String fileName;

    final TransitDatabase database;

    public Metroplex(TransitDatabase database) {
        this.database = database;
    }
}
