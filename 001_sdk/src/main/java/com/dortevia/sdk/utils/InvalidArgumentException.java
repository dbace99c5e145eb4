/*
 * Unchecked exception for null arguments and for non-200 responses.
 */
package com.dortevia.sdk.utils;

public class InvalidArgumentException extends RuntimeException {

  public InvalidArgumentException(String errMessage) {
    super(errMessage);
  }
}
