// Part of the Fetch 2 replacement (Fetch is not served): hears each download's progress and end,
// on the main thread.
package com.tonyodev.fetch2;

public interface FetchListener {
  void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

  void onCompleted(Download download);

  void onError(Download download, Error error, Throwable throwable);
}
