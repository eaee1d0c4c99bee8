// Stand-in for React Native's Promise: keeps what it was resolved or rejected with.
package com.facebook.react.bridge;

public class Promise {
  private boolean mSettled;
  private Object mValue;
  private Throwable mError;

  public synchronized void resolve(Object value) {
    mSettled = true;
    mValue = value;
    notifyAll();
  }

  public synchronized void reject(Throwable throwable) {
    mSettled = true;
    mError = throwable;
    notifyAll();
  }

  public synchronized boolean isSettled() {
    return mSettled;
  }

  public synchronized Object getValue() {
    return mValue;
  }

  public synchronized Throwable getError() {
    return mError;
  }
}
