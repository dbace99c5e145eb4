package com.dortevia.sdk.utils;

/**
 * Endpoint paths such as "/config" are appended directly, so baseURI must not end with a slash.
 * The system property "dortevia.baseURI" points it at another server.
 */
public final class Configuration {
  public static final String baseURI = System.getProperty("dortevia.baseURI", "https://sdk-api.example");

  private Configuration() {}
}
