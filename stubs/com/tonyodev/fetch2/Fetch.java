// Part of the Fetch 2 replacement (Fetch is not served): the download manager's interface.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

public interface Fetch {
  /** Queues the request; func hears it was queued, func2 why it was not. Either may be null. */
  Fetch enqueue(Request request, Func<Request> func, Func<Error> func2);

  Fetch addListener(FetchListener listener);

  class Impl {
    public static Fetch getInstance(FetchConfiguration fetchConfiguration) {
      return new FetchImpl(fetchConfiguration);
    }
  }
}
