// Part of the Fetch 2 replacement (Fetch is not served): a download's state when it was reported.
package com.tonyodev.fetch2;

public class Download {
  private final Request mRequest;
  private final long mDownloaded;
  private final long mTotal;

  Download(Request request, long downloaded, long total) {
    mRequest = request;
    mDownloaded = downloaded;
    mTotal = total;
  }

  public String getUrl() {
    return mRequest.getUrl();
  }

  public String getFile() {
    return mRequest.getFile();
  }

  public String getTag() {
    return mRequest.getTag();
  }

  public long getDownloaded() {
    return mDownloaded;
  }

  /** The size in bytes, or -1 when the server did not say. */
  public long getTotal() {
    return mTotal;
  }

  /** Percent done, or -1 while the size is unknown. */
  public int getProgress() {
    return mTotal > 0 ? (int) (mDownloaded * 100 / mTotal) : -1;
  }
}
