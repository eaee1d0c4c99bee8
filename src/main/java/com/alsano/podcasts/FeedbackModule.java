/*
 * Sends user feedback from JavaScript to Sentry as one captured event whose tags, extra data and
 * message carry the user's id, name and note.
 */
package com.alsano.podcasts;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import io.sentry.core.Sentry;
import io.sentry.core.SentryEvent;
import io.sentry.core.protocol.Message;

import java.util.Collections;

/**
 * RN wrapper for the Sentry interface to send user feedback.
 */
@ReactModule(name = FeedbackModule.MODULE_NAME)
public class FeedbackModule extends ReactContextBaseJavaModule {
  public static final String MODULE_NAME = "FeedbackModule";
  private static final String TAG = LogHelper.makeLogTag(FeedbackModule.class);

  public FeedbackModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void sendFeedback(String feedbackUserId, String userName, String userNote) {
    SentryEvent feedbackEvent = new SentryEvent();
    // The fingerprint is keyed on the user id, so Sentry groups all feedback events from the same
    // id into one issue; id 42 gives "userFeedback:42".
    feedbackEvent.setFingerprints(Collections.singletonList("userFeedback:" + feedbackUserId));
    feedbackEvent.setTag("feedbackUserId", feedbackUserId);
    feedbackEvent.setTag("feedbackUserName", userName);
    feedbackEvent.setExtra("userNote", userNote);
    Message message = new Message();
    // For name "A" and id 42 this reads "Feedback submitted from A <42>"; a null name or id is
    // written as "null".
    message.setFormatted("Feedback submitted from " + userName + " <" + feedbackUserId + ">");
    feedbackEvent.setMessage(message);
    Sentry.captureEvent(feedbackEvent);
  }
}
