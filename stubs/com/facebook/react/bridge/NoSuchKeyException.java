// Stand-in for React Native's NoSuchKeyException: thrown by a map getter for a missing key.
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
  public NoSuchKeyException(String msg) {
    super(msg);
  }
}
