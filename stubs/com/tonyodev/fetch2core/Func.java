// Part of the Fetch 2 replacement (Fetch is not served): a callback with one result.
package com.tonyodev.fetch2core;

public interface Func<R> {
  void call(R result);
}
