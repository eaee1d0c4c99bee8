// Part of the Fetch 2 replacement (Fetch is not served): downloads each request through the
// configured OkHttpClient, at most the concurrent limit at once, reporting progress at the set
// interval and the end of each download to the listeners on the main thread.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

/**
 * enqueue posts a failure on the main thread when the URL or file is null, and otherwise hands the
 * request to a thread pool sized from the concurrent limit; download streams the response body
 * into the file and funnels every error through fail. Nothing about a download is stored, so a
 * queued or finished download cannot be paused, resumed or looked up.
 */
class FetchImpl implements Fetch {
  private final FetchConfiguration mConfiguration;
  private final ExecutorService mExecutor;
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());
  private final Set<FetchListener> mListeners = new CopyOnWriteArraySet<>();

  FetchImpl(FetchConfiguration configuration) {
    mConfiguration = configuration;
    mExecutor = Executors.newFixedThreadPool(Math.max(1, configuration.concurrentLimit));
  }

  @Override
  public Fetch addListener(FetchListener listener) {
    mListeners.add(listener);
    return this;
  }

  @Override
  public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
    if (request.getUrl() == null || request.getFile() == null) {
      if (func2 != null) mMainHandler.post(() -> func2.call(Error.REQUEST_NOT_SUCCESSFUL));
      return this;
    }
    mExecutor.execute(() -> download(request));
    if (func != null) mMainHandler.post(() -> func.call(request));
    return this;
  }

  private void download(Request request) {
    log("Downloading " + request.getUrl() + " to " + request.getFile(), null);
    long downloaded = 0;
    long total = -1;
    okhttp3.Request httpRequest;
    try {
      httpRequest = new okhttp3.Request.Builder().url(request.getUrl()).build();
    } catch (IllegalArgumentException e) {
      fail(request, 0, Error.REQUEST_NOT_SUCCESSFUL, e);
      return;
    }
    try (Response response = mConfiguration.httpDownloader.getClient().newCall(httpRequest).execute()) {
      if (!response.isSuccessful()) {
        fail(request, 0, Error.REQUEST_NOT_SUCCESSFUL, new IOException("HTTP " + response.code() + " for " + request.getUrl()));
        return;
      }
      total = response.body().contentLength();
      File file = new File(request.getFile());
      file.getParentFile().mkdirs();
      long startTime = SystemClock.elapsedRealtime();
      long lastReport = startTime;
      // FileOutputStream truncates any existing file, so each download starts again from zero,
      // unlike Fetch, which can resume a partial file.
      try (InputStream input = response.body().byteStream(); OutputStream output = new FileOutputStream(file)) {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
          downloaded += read;
          long now = SystemClock.elapsedRealtime();
          if (now - lastReport >= mConfiguration.progressReportingIntervalMillis) {
            lastReport = now;
            long bytesPerSecond = downloaded * 1000 / Math.max(1, now - startTime);
            long eta = total > 0 && bytesPerSecond > 0 ? (total - downloaded) * 1000 / bytesPerSecond : -1;
            Download download = new Download(request, downloaded, total);
            mMainHandler.post(() -> {
              for (FetchListener listener : mListeners) listener.onProgress(download, eta, bytesPerSecond);
            });
          }
        }
      }
    } catch (IOException e) {
      fail(request, downloaded, Error.UNKNOWN_IO_ERROR, e);
      return;
    }
    log("Downloaded " + request.getUrl(), null);
    Download download = new Download(request, downloaded, total < 0 ? downloaded : total);
    mMainHandler.post(() -> {
      for (FetchListener listener : mListeners) listener.onCompleted(download);
    });
  }

  private void fail(Request request, long downloaded, Error error, Throwable throwable) {
    log("Download of " + request.getUrl() + " failed: " + error, throwable);
    Download download = new Download(request, downloaded, -1);
    mMainHandler.post(() -> {
      for (FetchListener listener : mListeners) listener.onError(download, error, throwable);
    });
  }

  private void log(String message, Throwable throwable) {
    if (!mConfiguration.loggingEnabled || mConfiguration.logger == null) return;
    if (throwable == null) {
      mConfiguration.logger.d(message);
    } else {
      mConfiguration.logger.e(message, throwable);
    }
  }
}
