// Part of the Fetch 2 replacement (Fetch is not served): downloads go through this OkHttpClient.
package com.tonyodev.fetch2okhttp;

import okhttp3.OkHttpClient;

public class OkHttpDownloader {
  private final OkHttpClient mClient;

  public OkHttpDownloader(OkHttpClient okHttpClient) {
    mClient = okHttpClient;
  }

  public OkHttpClient getClient() {
    return mClient;
  }
}
