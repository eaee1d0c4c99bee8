// Part of the Fetch 2 replacement (Fetch is not served): how a Fetch instance downloads.
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2core.Logger;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import okhttp3.OkHttpClient;

/**
 * Builder collects a concurrency limit, logging switch, logger, OkHttp client wrapper and progress
 * interval, and build() copies them into package-visible final fields that FetchImpl reads;
 * network type and retry settings are dropped.
 */
public class FetchConfiguration {
  final int concurrentLimit;
  final boolean loggingEnabled;
  final Logger logger;
  final OkHttpDownloader httpDownloader;
  final long progressReportingIntervalMillis;

  private FetchConfiguration(Builder builder) {
    concurrentLimit = builder.concurrentLimit;
    loggingEnabled = builder.loggingEnabled;
    logger = builder.logger;
    httpDownloader = builder.httpDownloader;
    progressReportingIntervalMillis = builder.progressReportingIntervalMillis;
  }

  public static class Builder {
    private int concurrentLimit = 1;
    private boolean loggingEnabled;
    private Logger logger;
    private OkHttpDownloader httpDownloader = new OkHttpDownloader(new OkHttpClient());
    private long progressReportingIntervalMillis = 2000;

    /**
     * The context is ignored in this stub, unlike Fetch, which keeps the application context for
     * its own storage.
     */
    public Builder(Context context) {
    }

    public Builder setDownloadConcurrentLimit(int downloadConcurrentLimit) {
      concurrentLimit = downloadConcurrentLimit;
      return this;
    }

    public Builder enableLogging(boolean enabled) {
      loggingEnabled = enabled;
      return this;
    }

    public Builder setLogger(Logger logger) {
      this.logger = logger;
      return this;
    }

    public Builder setHttpDownloader(OkHttpDownloader downloader) {
      httpDownloader = downloader;
      return this;
    }

    public Builder setProgressReportingInterval(long progressReportingIntervalMillis) {
      this.progressReportingIntervalMillis = progressReportingIntervalMillis;
      return this;
    }

    /** Any network is used here; the setting is ignored. */
    public Builder setGlobalNetworkType(NetworkType networkType) {
      return this;
    }

    /** Network changes are not watched here. */
    public Builder enableRetryOnNetworkGain(boolean enabled) {
      return this;
    }

    public FetchConfiguration build() {
      return new FetchConfiguration(this);
    }
  }
}
