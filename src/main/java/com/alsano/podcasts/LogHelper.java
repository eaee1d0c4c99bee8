package com.alsano.podcasts;

import android.util.Log;

import io.sentry.core.Breadcrumb;
import io.sentry.core.Sentry;
import io.sentry.core.SentryLevel;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Helper for logging.
 */
@SuppressWarnings({"unused", "WeakerAccess"}) // Some methods are not used but are for API completeness
public class LogHelper {

  private static final String LOG_PREFIX = "alsano_";
  private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
  // Tags are capped at 32 characters including the "alsano_" prefix, which leaves 26 for the name.
  private static final int MAX_LOG_TAG_LENGTH = 32;

  private static final AtomicLong nextInstanceId = new AtomicLong(0);

  /**
   * Allocate a unique instance id for a newly constructed class/object.
   */
  public static long getNextInstanceId() {
    // incrementAndGet makes ids start at 1 and stay unique across threads.
    return nextInstanceId.incrementAndGet();
  }

  // For example, tag "alsano_Foo" with instance id 3 gives "alsano_Foo(3)".
  private static String makeTagForIdentifiedInstance(IdentifiedInstance identifiedInstance) {
    return new StringBuilder(identifiedInstance.getTag())
        .append("(").append(identifiedInstance.getInstanceId()).append(")").toString();
  }

  public static String makeLogTag(String str) {
    // A name longer than 26 characters is cut to 25. For example, a 30-character class name
    // becomes "alsano_" plus its first 25 characters, a 31-character tag.
    if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
      return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
    }

    return LOG_PREFIX + str;
  }

  public static String makeLogTag(Class cls) {
    return makeLogTag(cls.getSimpleName());
  }

  public static void v(IdentifiedInstance instance, Object... messageParts) {
    v(makeTagForIdentifiedInstance(instance), messageParts);
  }

  // Verbose logging is disabled.
  public static void v(String tag, Object... messageParts) {
  }

  public static void d(IdentifiedInstance instance, Object... messageParts) {
    d(makeTagForIdentifiedInstance(instance), messageParts);
  }

  // Debug logging is disabled.
  public static void d(String tag, Object... messageParts) {
  }

  @SuppressWarnings("unused")
  public static void i(IdentifiedInstance instance, Object... messageParts) {
    i(makeTagForIdentifiedInstance(instance), messageParts);
  }

  // Info goes to logcat only. The w and e variants also pass true so the message becomes a Sentry
  // breadcrumb.
  public static void i(String tag, Object... messageParts) {
    log(tag, Log.INFO, null, messageParts);
  }

  @SuppressWarnings("WeakerAccess")
  public static void w(IdentifiedInstance instance, Object... messageParts) {
    w(makeTagForIdentifiedInstance(instance), messageParts);
  }

  public static void w(String tag, Object... messageParts) {
    log(tag, Log.WARN, null, true, messageParts);
  }

  @SuppressWarnings("WeakerAccess")
  public static void w(IdentifiedInstance instance, Throwable tr, Object... messageParts) {
    w(makeTagForIdentifiedInstance(instance), tr, messageParts);
  }

  public static void w(String tag, Throwable tr, Object... messageParts) {
    log(tag, Log.WARN, tr, true, messageParts);
  }

  public static void e(IdentifiedInstance instance, Object... messageParts) {
    e(makeTagForIdentifiedInstance(instance), messageParts);
  }

  public static void e(String tag, Object... messageParts) {
    log(tag, Log.ERROR, null, true, messageParts);
  }

  public static void e(IdentifiedInstance instance, Throwable tr, Object... messageParts) {
    e(makeTagForIdentifiedInstance(instance), tr, messageParts);
  }

  public static void e(String tag, Throwable tr, Object... messageParts) {
    log(tag, Log.ERROR, tr, true, messageParts);
  }

  public static void log(IdentifiedInstance instance, int priority, Throwable throwable, Object... messageParts) {
    log(makeTagForIdentifiedInstance(instance), priority, throwable, messageParts);
  }

  public static void log(String tag, int priority, Throwable throwable, Object... messageParts) {
    log(tag, priority, throwable, false, messageParts);
  }

  public static void log(IdentifiedInstance instance,
                         int priority,
                         Throwable throwable,
                         boolean addToSentry,
                         Object... messageParts) {
    log(makeTagForIdentifiedInstance(instance), priority, throwable, addToSentry, messageParts);
  }

  public static void log(String tag, int priority, Throwable throwable, boolean addToSentry, Object... messageParts) {
    String message;
    // Exactly one part and no throwable uses that part's string value directly. Otherwise parts are
    // concatenated with no separator, and a null or empty parts array gives an empty message. A
    // null part reads "null" either way.
    if (throwable != null || messageParts == null || messageParts.length != 1) {
      StringBuilder sb = new StringBuilder();
      if (messageParts != null) {
        for (Object messagePart : messageParts) {
          sb.append(messagePart);
        }
      }
      if (throwable != null) {
        // The stack trace goes on its own lines after the message text.
        sb.append("\n");
        sb.append(Log.getStackTraceString(throwable));
      }
      message = sb.toString();
    } else {
      message = String.valueOf(messageParts[0]);
    }

    Log.println(priority, tag, message);

    // The breadcrumb is always recorded at WARNING level, whatever the logcat priority.
    if (addToSentry) {
      Breadcrumb breadcrumb = new Breadcrumb();
      breadcrumb.setMessage(tag + ": " + message);
      breadcrumb.setLevel(SentryLevel.WARNING);
      Sentry.addBreadcrumb(breadcrumb);
    }
  }

  @SuppressWarnings("unused")
  public static void breadcrumb(IdentifiedInstance instance, String messagePart) {
    breadcrumb(makeTagForIdentifiedInstance(instance), messagePart);
  }

  public static void breadcrumb(String tag, String messagePart) {
    // Logged at info to logcat and added as a plain breadcrumb, with no level set here, unlike
    // warningBreadcrumb.
    i(tag, messagePart);
    Sentry.addBreadcrumb(tag + ": " + messagePart);
  }

  public static void warningBreadcrumb(IdentifiedInstance instance, String messagePart) {
    warningBreadcrumb(makeTagForIdentifiedInstance(instance), messagePart);
  }

  public static void warningBreadcrumb(String tag, String messagePart) {
    // Logged at warn without w's own breadcrumb, so the one below is the only one.
    log(tag, Log.WARN, null, messagePart);
    Breadcrumb breadcrumb = new Breadcrumb();
    breadcrumb.setMessage(tag + ": " + messagePart);
    breadcrumb.setLevel(SentryLevel.WARNING);
    Sentry.addBreadcrumb(breadcrumb);
  }

  // Implemented by objects whose log tag should carry a per-instance id suffix.
  public interface IdentifiedInstance {
    String getTag();

    long getInstanceId();
  }
}
