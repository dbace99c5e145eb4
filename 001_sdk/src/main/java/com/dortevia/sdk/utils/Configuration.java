package com.dortevia.sdk.utils;

/**
 * Endpoint paths such as "/config" are appended directly, so baseURI must not end with a slash.
 */
public final class Configuration {
  public static final String baseURI = "https://sdk-api.example";

  private Configuration() {}
}
