/*
 * Holds the fixed base URI that every request URL starts from.
 */
package com.dortevia.sdk.utils;

public final class Configuration {

    public final static String baseURI = "https://decision.dortevia.com/v1";

    private Configuration() {}
}
