package com.alsano.podcasts;

import android.content.Context;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.alsano.podcasts.audioplayer.utils.RNEventEmitter;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Request;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads episode audio through the app's Fetch instance into the app's own storage. A download
 * is written to "<name>.part" and renamed to its final name only once complete, so
 * getUriForDownloadedEpisode never returns a partial file. Progress, completion and failure go to
 * JS as "AlsanoDownloadEvent" events, one stream per episode.
 */
@ReactModule(name = DownloadModule.MODULE_NAME)
public class DownloadModule extends ReactContextBaseJavaModule {
  public static final String MODULE_NAME = "DownloadModule";
  private static final String TAG = LogHelper.makeLogTag(DownloadModule.class);
  private static final String DOWNLOADS_DIRECTORY = "episodes";
  private static final String PARTIAL_SUFFIX = ".part";

  private final RNEventEmitter mEventEmitter = new RNEventEmitter("AlsanoDownloadEvent");

  public DownloadModule(ReactApplicationContext reactContext) {
    super(reactContext);
    MainApplication.getApplication().getFetch().addListener(new AbstractFetchListener() {
      @Override
      public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
        Map<String, Object> params = paramsFor(download);
        params.put("progress", download.getProgress());
        params.put("bytesDownloaded", download.getDownloaded());
        params.put("totalBytes", download.getTotal());
        emit(download, "downloadProgress", params);
      }

      @Override
      public void onCompleted(Download download) {
        File partialFile = new File(download.getFile());
        File file = new File(download.getFile().substring(0, download.getFile().length() - PARTIAL_SUFFIX.length()));
        Map<String, Object> params = paramsFor(download);
        if (partialFile.renameTo(file)) {
          params.put("uri", Uri.fromFile(file).toString());
          emit(download, "downloadComplete", params);
        } else {
          params.put("error", "Could not store the downloaded file");
          emit(download, "downloadFailed", params);
        }
      }

      @Override
      public void onError(Download download, Error error, Throwable throwable) {
        LogHelper.w(TAG, throwable, "Download failed: ", download.getUrl());
        // Nothing of a failed download is kept.
        new File(download.getFile()).delete();
        Map<String, Object> params = paramsFor(download);
        params.put("error", error.toString());
        emit(download, "downloadFailed", params);
      }
    });
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * Takes an episode as JS passes it to AudioEngine: its id and audioUrl.
   */
  @ReactMethod
  public void downloadEpisode(ReadableMap episode) {
    String episodeId = Long.toString((long) episode.getDouble("id"));
    String audioUrl = episode.getString("audioUrl");
    File file = getFileForEpisode(getReactApplicationContext(), episodeId, audioUrl);
    Request request = new Request(audioUrl, file.getPath() + PARTIAL_SUFFIX);
    request.setTag(episodeId);
    LogHelper.breadcrumb(TAG, "Downloading episode " + episodeId);
    MainApplication.getApplication().getFetch().enqueue(request, null, null);
  }

  /**
   * The downloaded file of the episode, or null while it has not completely downloaded.
   */
  public static Uri getUriForDownloadedEpisode(String episodeId, String audioUri) {
    File file = getFileForEpisode(MainApplication.getApplication(), episodeId, audioUri);
    return file.isFile() ? Uri.fromFile(file) : null;
  }

  /**
   * Named from the episode id, keeping the audio URL's extension. For example, episode 42 at
   * ".../show/ep.mp3?x=1" is stored as episodes/42.mp3.
   */
  private static File getFileForEpisode(Context context, String episodeId, String audioUri) {
    String extension = "";
    String lastSegment = audioUri == null ? null : Uri.parse(audioUri).getLastPathSegment();
    if (lastSegment != null && lastSegment.lastIndexOf('.') > 0) {
      extension = lastSegment.substring(lastSegment.lastIndexOf('.'));
    }
    return new File(new File(context.getFilesDir(), DOWNLOADS_DIRECTORY), episodeId + extension);
  }

  private Map<String, Object> paramsFor(Download download) {
    Map<String, Object> params = new HashMap<>();
    params.put("episodeId", download.getTag());
    return params;
  }

  private void emit(Download download, String eventName, Map<String, Object> params) {
    mEventEmitter.emitEvent(getReactApplicationContext(), download.getTag(), eventName, params);
  }
}
