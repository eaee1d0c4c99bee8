// Part of the Fetch 2 replacement (Fetch is not served): a URL to download to a file.
package com.tonyodev.fetch2;

public class Request {
  private final String mUrl;
  private final String mFile;
  private String mTag;

  public Request(String url, String file) {
    mUrl = url;
    mFile = file;
  }

  public String getUrl() {
    return mUrl;
  }

  public String getFile() {
    return mFile;
  }

  public String getTag() {
    return mTag;
  }

  public void setTag(String tag) {
    mTag = tag;
  }
}
