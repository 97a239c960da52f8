package org.cyvaro.avigenie.navigation;

/**
 * String key-value pair.
 */
public final class KeyValue {

/**
 * Both fields start as empty strings rather than null.
 */
public String key = "";
public String value = "";

}
