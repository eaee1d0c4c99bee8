// Part of the Fetch 2 replacement (Fetch is not served): the logger Fetch writes through.
package com.tonyodev.fetch2core;

public interface Logger {
  boolean getEnabled();

  void setEnabled(boolean enabled);

  void d(String message);

  void d(String message, Throwable throwable);

  void e(String message);

  void e(String message, Throwable throwable);
}
