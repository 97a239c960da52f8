package org.cyvaro.avigenie.transit;

/**
 * Represents the status of a transit service
 *
 */
public enum ServiceStatus {
    /**
     * OK, EXPIRED and PREMATURE come from calendar dates. UNAVAILABLE means no usable file.
     */
    OK, EXPIRED, PREMATURE, UNAVAILABLE
}
