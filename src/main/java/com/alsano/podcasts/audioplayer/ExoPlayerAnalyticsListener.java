/*
 * Turns player media-load errors into log breadcrumbs, each message carrying the URI, the track
 * format, the kilobytes already loaded and the error text.
 */
package com.alsano.podcasts.audioplayer;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.alsano.podcasts.LogHelper;

import java.io.IOException;

public final class ExoPlayerAnalyticsListener implements AnalyticsListener {
	public static String TAG = LogHelper.makeLogTag(ExoPlayerAnalyticsListener.class);

	@Override
	public void onLoadError(EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append("Media load error (Uri: ");
		messageBuilder.append(loadEventInfo.uri);
		messageBuilder.append(", ");
		messageBuilder.append(mediaLoadData.trackFormat);
		messageBuilder.append(", ");
		// Integer division truncates, so 1,536 bytes loaded shows as 1kb.
		messageBuilder.append(loadEventInfo.bytesLoaded / 1024);
		messageBuilder.append("kb already loaded");
		if (wasCanceled) {
			messageBuilder.append(", LOAD CANCELLED");
		}
		messageBuilder.append("): ");
		messageBuilder.append(error.getLocalizedMessage());
		String message = messageBuilder.toString();

		// Cancelled loads are logged as warning breadcrumbs and every other load error as a plain
		// breadcrumb.
		if (wasCanceled) {
			LogHelper.warningBreadcrumb(TAG, message);
		} else {
			LogHelper.breadcrumb(TAG, message);
		}
	}
}
