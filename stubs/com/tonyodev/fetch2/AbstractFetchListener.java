// Part of the Fetch 2 replacement (Fetch is not served): a FetchListener that ignores everything.
package com.tonyodev.fetch2;

public abstract class AbstractFetchListener implements FetchListener {
  @Override
  public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
  }

  @Override
  public void onCompleted(Download download) {
  }

  @Override
  public void onError(Download download, Error error, Throwable throwable) {
  }
}
