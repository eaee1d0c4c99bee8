/*
 * Times how long a listening stretch lasts and reports it with the episode's played ratio as a
 * "Listen Segment" event. One static stopwatch is shared by both methods, which are synchronized
 * on the class. Callers start the timer, then capture; capture stops the timer, sends the event
 * and resets the timer for the next start.
 */
package com.alsano.podcasts.audioplayer.utils;

import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.audioplayer.PlaybackStats;
import com.alsano.podcasts.audioplayer.model.Progress;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.StopWatch;

public class ListenSegment {

    private static final String TAG = LogHelper.makeLogTag(ListenSegment.class);
    private static final StopWatch stopWatch = new StopWatch();

    public static synchronized void startListenSegmentTimer() {
        LogHelper.d(TAG, "Starting listen segment timer");
        // A repeated start while the stopwatch is already running is ignored, so the segment keeps
        // its first start time.
        if (!stopWatch.isStarted()) {
            stopWatch.start();
        }
    }

    public static synchronized void captureListenSegmentEvent(Progress progress) {
        if (progress == null) {
            return;
        }

        try {
            stopWatch.stop();
        } catch (IllegalStateException e) {
            LogHelper.w(TAG, e);
            return;
        }

        // A zero-length segment is dropped without sending an event.
        if (stopWatch.getTime() <= 0) {
            return;
        }

        Map<String, Object> properties = new HashMap<String, Object>();

        properties.put("Completion Ratio", progress.getPlayedRatio());

        // "$duration" in seconds:
        properties.put("$duration", (long)(stopWatch.getTime() / 1000.0));

        PlaybackStats.getInstance().trackEvent("Listen Segment", properties);

        LogHelper.d(TAG, "Captured listen segment");

        // Reset only after a successful report, so that the next start begins a fresh segment.
        stopWatch.reset();
    }
}
