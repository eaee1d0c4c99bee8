// Part of the Fetch 2 replacement (Fetch is not served): why a download failed.
package com.tonyodev.fetch2;

public enum Error {
  REQUEST_NOT_SUCCESSFUL,
  UNKNOWN_IO_ERROR
}
