/*
 * Messages for the InvalidArgumentException that APIController's failed futures carry when a
 * required argument is null.
 */
package com.dortevia.sdk.utils;

public final class Errors {
  public static final String userIdError = "userId is missing";
  public static final String expNameError = "experimentName is missing";
  public static final String varNameError = "varName is missing";
  public static final String defaultValueError = "defaultValue is missing";
  public static final String keyNameError = "keyName is missing";

  private Errors() {}
}
