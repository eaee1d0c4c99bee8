/*
 * Singleton that sends analytics events to Mixpanel with a shared episode and show context and
 * current memory figures attached. setContext stores the two IDs in a map that trackEvent copies
 * into each event's properties, and clearContext empties it. timeEvent and trackEvent do nothing
 * when RNMixpanelModule has no shared instance.
 */
package com.alsano.podcasts.audioplayer;

import android.os.Debug;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.mixpanel.RNMixpanelModule;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackStats {
    private static final PlaybackStats ourInstance = new PlaybackStats();
    private static final String TAG = LogHelper.makeLogTag(PlaybackStats.class);
    /**
     * Holds "Episode ID" and "Show ID"; these go into every tracked event until clearContext or
     * the next setContext.
     */
    private Map<String, Long> mContext;
    /**
     * 1024 * 1024 = 1048576 bytes; integer division floors each memory figure to whole megabytes.
     */
    public static final long BYTES_TO_MB = 1024 * 1024;

    public static PlaybackStats getInstance() {
        return ourInstance;
    }

    private PlaybackStats() {
        mContext = new HashMap<>();
    }

    public void clearContext() {
        mContext.clear();
    }

    public void setContext(final long episodeId, final long showId) {
        mContext.put("Episode ID", episodeId);
        mContext.put("Show ID", showId);
    }

    public void timeEvent(final String event) {
        MixpanelAPI mixpanel = RNMixpanelModule.getSharedInstance();
        if (mixpanel == null) {
            return;
        }

        mixpanel.timeEvent(event);
    }

    public void trackEvent(final String event, final Map<String, Object> props) {
        MixpanelAPI mixpanel = RNMixpanelModule.getSharedInstance();
        if (mixpanel == null) {
            return;
        }

        try {
            JSONObject mixpanelProps = new JSONObject(mContext);

            // Emit the full memory stats
            Runtime rt = Runtime.getRuntime();
            // Used heap is total minus free, so a 64 MB total with 16 MB free gives 48; with a 256
            // MB max, 208 MB is reported as available.
            long usedMemInMB = (rt.totalMemory() - rt.freeMemory()) / BYTES_TO_MB;
            long maxHeapSizeInMB = rt.maxMemory() / BYTES_TO_MB;
            long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;
            mixpanelProps.put("Used Memory", usedMemInMB);
            mixpanelProps.put("Available Memory", availHeapSizeInMB);
            mixpanelProps.put("Used Native Memory", Debug.getNativeHeapAllocatedSize() / BYTES_TO_MB);
            mixpanelProps.put("Available Native Memory", Debug.getNativeHeapFreeSize() / BYTES_TO_MB);

            // Caller props are applied last, so a prop with the same key as a context or memory
            // entry overrides it.
            for (Map.Entry<String, Object> stringObjectEntry : props.entrySet()) {
                mixpanelProps.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
            }
            mixpanel.track(event, mixpanelProps);
        } catch (JSONException e) {
            LogHelper.e(TAG, e, "Unable to capture event: " + event);
        }
    }
}
