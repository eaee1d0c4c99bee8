/*
 * Routes each open request to a concrete ExoPlayer DataSource chosen by the request URI's scheme,
 * then forwards read, getUri, getResponseHeaders and close to the source that was opened. Episode
 * URIs of the custom scheme are looked up in EpisodeProvider metadata. They become either a
 * downloaded file, read by the file source, or the remote audio URL, read by the injected base
 * source. Scheme-specific sources are built lazily, cached for the life of the instance, and given
 * every transfer listener, whether it was added before or after they were built. Calls must
 * alternate open then close; a second open without a close fails the state check.
 */
package com.alsano.podcasts.audioplayer;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSchemeDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.alsano.podcasts.DownloadModule;
import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.audioplayer.model.EpisodeProvider;
import com.alsano.podcasts.audioplayer.model.EpisodeSourceInfo;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Picks a {@link DataSource} implementation based on the URI scheme { file, asset, content, rtmp,
 * data, rawresource, alsano } and falls back to the base data source for everything else:
 *
 * <ul>
 *   <li>'file': {@link FileDataSource} (or {@link AssetDataSource} for /android_asset/ paths).
 *   <li>'asset': {@link AssetDataSource}.
 *   <li>'content': {@link ContentDataSource}.
 *   <li>'rtmp': {@code RtmpDataSource} if the extension is present.
 *   <li>'data': {@link DataSchemeDataSource}.
 *   <li>'rawresource': {@link RawResourceDataSource}.
 *   <li>'alsano': the episode's downloaded file or its remote audio URL.
 * </ul>
 */
public class AlsanoDataSource implements DataSource {

    private static final String TAG = "AlsanoDataSource";
    private static final String SCHEME_RAW = "rawresource";

    /**
     * See {@code RtmpDataSource.RTMP_SCHEME}.
     */
    private static final String SCHEME_RTMP = "rtmp";
    /**
     * URI scheme for asset file.
     */
    private static final String SCHEME_ASSET = "asset";
    /**
     * URI scheme for content URIs.
     */
    private static final String SCHEME_CONTENT = "content";
    /**
     * Scheme for episode URIs whose last path segment is an episode ID; these URIs are handled by
     * the episode branch of open.
     */
    private static final String SCHEME_ALSANO = "alsano";

    /**
     * Application context, so this object keeps no reference to the caller's Activity or Service.
     */
    private final Context context;
    /**
     * Every listener passed to addTransferListener, kept so that sources built later can be given
     * them too.
     */
    private final List<TransferListener> transferListeners;
    /**
     * Fallback for unknown schemes, remote episode URLs and missing RTMP support; checkNotNull in
     * the constructor keeps it non-null.
     */
    private final DataSource baseDataSource;
    private final EpisodeProvider mEpisodeProvider;

    /**
     * Built by their getters on first use and cached, so each kind is created at most once per
     * instance and reused across open/close cycles.
     */
    private DataSource fileDataSource;
    private DataSource assetDataSource;
    private DataSource contentDataSource;
    private DataSource rtmpDataSource;
    private DataSource dataSchemeDataSource;
    private DataSource rawResourceDataSource;
    /**
     * Source opened by the current open call; it is null when closed or never opened, which is the
     * state open requires.
     */
    private DataSource dataSource;

    /**
     * Throws if baseDataSource is null; the episode provider is stored unchecked and only used
     * when an episode-scheme URI is opened.
     */
    public AlsanoDataSource(Context context, DataSource baseDataSource, EpisodeProvider episodeProvider) {
        this.context = context.getApplicationContext();
        this.baseDataSource = Assertions.checkNotNull(baseDataSource);
        this.mEpisodeProvider = episodeProvider;
        this.transferListeners = new ArrayList<>();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Listeners go to the base source and to sources already built, and are also recorded so
        // the getters can attach them to sources built afterwards; this way no source misses a
        // listener, whatever the order of calls.
        baseDataSource.addTransferListener(transferListener);
        transferListeners.add(transferListener);
        maybeAddListenerToDataSource(fileDataSource, transferListener);
        maybeAddListenerToDataSource(assetDataSource, transferListener);
        maybeAddListenerToDataSource(contentDataSource, transferListener);
        maybeAddListenerToDataSource(rtmpDataSource, transferListener);
        maybeAddListenerToDataSource(dataSchemeDataSource, transferListener);
        maybeAddListenerToDataSource(rawResourceDataSource, transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Precondition is that the previous source was closed; close clears this field even if the
        // inner close throws.
        Assertions.checkState(dataSource == null);
        // Choose the correct source for the scheme.
        String scheme = dataSpec.uri.getScheme();
        // isLocalFileUri is true for a "file" scheme or for no scheme at all, so a bare path such
        // as /sdcard/a.mp3 also lands here.
        if (Util.isLocalFileUri(dataSpec.uri)) {
            String path = dataSpec.uri.getPath();
            if (path.startsWith("/android_asset/")) {
                dataSource = getAssetDataSource();
            } else {
                dataSource = getFileDataSource();
            }
        } else if (SCHEME_ASSET.equals(scheme)) {
            dataSource = getAssetDataSource();
        } else if (SCHEME_CONTENT.equals(scheme)) {
            dataSource = getContentDataSource();
        } else if (SCHEME_RTMP.equals(scheme)) {
            dataSource = getRtmpDataSource();
        } else if (DataSchemeDataSource.SCHEME_DATA.equals(scheme)) {
            dataSource = getDataSchemeDataSource();
        } else if (SCHEME_RAW.equals(scheme)) {
            dataSource = getRawResourceDataSource();
        } else if (SCHEME_ALSANO.equals(scheme)) {
            // Resolve the episode ID to its downloaded file or remote audio URL.
            String episodeId = getEpisodeIdForUri(dataSpec.uri);
            // Uses metadata registered earlier through EpisodeProvider.addEpisode or restore; an
            // ID that was never added gives null.
            EpisodeSourceInfo sourceInfo = getSourceInfoForEpisodeId(episodeId);
            // No source is known for the ID. Rather than throwing, the base source opens this
            // fixed URI, so the outcome is whatever that request returns.
            if (sourceInfo == null) {
                dataSource = baseDataSource;
                dataSpec = dataSpec.withUri(Uri.parse("https://app.example/favicon.ico?missing_episode_info"));
            } else {
                // The request keeps its position and length but now targets the resolved URI, so
                // the chosen source sees a file path or HTTP URL instead of the episode URI.
                dataSpec = dataSpec.withUri(sourceInfo.uri);
                if (sourceInfo.isDownloaded) {
                    dataSource = getFileDataSource();
                } else {
                    dataSource = baseDataSource;
                }
            }
        } else {
            dataSource = baseDataSource;
        }
        // The result is whatever the chosen source reports, often the bytes remaining or
        // C.LENGTH_UNSET; if this throws, dataSource stays set, so close must still be called
        // before the next open.
        return dataSource.open(dataSpec);
    }

    /**
     * Reads the metadata currently stored for the ID, which may have been updated since the
     * episode was added.
     */
    private EpisodeSourceInfo getSourceInfoForEpisodeId(String episodeId) {
        MediaMetadataCompat metadata = mEpisodeProvider.getEpisode(episodeId);
        return getSourceInfoFromMediaMetadata(metadata);
    }

    /**
     * Resolves the playable source of an episode, preferring a downloaded file.
     * @param metadata the episode's metadata, may be null
     * @return EpisodeSourceInfo with the Uri of the best source and a boolean, indicating whether this is a local or remote file, or null when no source is known
     */
    public static EpisodeSourceInfo getSourceInfoFromMediaMetadata(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return null;
        }
        // The media ID and the remote URL are both passed to the download lookup.
        String episodeIdString = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        String audioUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        if (audioUri != null) {
            // Spaces are percent-encoded before the lookup and the parse, e.g. ".../my show.mp3"
            // becomes ".../my%20show.mp3"; no other characters are changed.
            audioUri = audioUri.replaceAll(" ", "%20");
        }
        // A non-null result means a local copy exists, and it is used before the remote URL, even
        // when audioUri is null.
        Uri downloadedEpisodeUri = DownloadModule.getUriForDownloadedEpisode(episodeIdString, audioUri);
        boolean isDownloaded = downloadedEpisodeUri != null;
        if (!isDownloaded) {
            // Neither a downloaded copy nor a remote URL: no source is known.
            if (audioUri == null) {
                return null;
            }
            downloadedEpisodeUri = Uri.parse(audioUri);
        }
        return new EpisodeSourceInfo(downloadedEpisodeUri, isDownloaded);
    }

    /**
     * Takes the text after the last slash as the episode ID, e.g. a URI ending in /episodes/123
     * gives "123"; split drops trailing empty strings, so a trailing slash is ignored.
     */
    private String getEpisodeIdForUri(Uri uri) {
        String uriString = uri.toString();
        String[] episodeRelatedParts = uriString.split("/");
        String episodeId;
        // Only a string made of nothing but slashes splits into zero parts; the whole URI string
        // then serves as the ID.
        if (episodeRelatedParts.length == 0) {
            LogHelper.e(TAG, "Unable to parse episode ID from Uri: ", uri);
            return uri.toString();
        } else {
            episodeId = episodeRelatedParts[episodeRelatedParts.length - 1];
        }
        return episodeId;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // Throws if no source is open, i.e. when read is called before open or after close.
        return Assertions.checkNotNull(dataSource).read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // With nothing open, the interface's default headers are returned.
        return dataSource == null ? DataSource.super.getResponseHeaders() : dataSource.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            // The finally clears the field even when the inner close throws, so the next open
            // passes its state check.
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }


    /**
     * Each getter builds its source on first use and right away attaches all the listeners
     * recorded so far.
     */
    private DataSource getFileDataSource() {
        if (fileDataSource == null) {
            fileDataSource = new FileDataSource();
            addListenersToDataSource(fileDataSource);
        }
        return fileDataSource;
    }

    private DataSource getAssetDataSource() {
        if (assetDataSource == null) {
            assetDataSource = new AssetDataSource(context);
            addListenersToDataSource(assetDataSource);
        }
        return assetDataSource;
    }

    private DataSource getContentDataSource() {
        if (contentDataSource == null) {
            contentDataSource = new ContentDataSource(context);
            addListenersToDataSource(contentDataSource);
        }
        return contentDataSource;
    }

    /**
     * The RTMP source is loaded by reflection so the app can be built without that extension; the
     * lookup runs once, because the result, real or fallback, is cached.
     */
    @SuppressWarnings("unchecked")
    private DataSource getRtmpDataSource() {
        if (rtmpDataSource == null) {
            try {
                Class<?> clazz = Class.forName("com.google.android.exoplayer2.ext.rtmp.RtmpDataSource");
                Constructor<? extends DataSource> constructor = (Constructor<? extends DataSource>) clazz
                        .asSubclass(DataSource.class).getConstructor();
                rtmpDataSource = constructor.newInstance();
                addListenersToDataSource(rtmpDataSource);
            } catch (ClassNotFoundException e) {
                // Expected if the app was built without the extension.
                Log.w(TAG, "Attempting to play RTMP stream without depending on the RTMP extension");
            } catch (Exception e) {
                // The RTMP extension is present, but instantiation failed.
                throw new RuntimeException("Error instantiating RTMP extension", e);
            }

            // Without the extension, RTMP URIs go to the base source, and that choice is cached as
            // well.
            if (rtmpDataSource == null) {
                rtmpDataSource = baseDataSource;
            }
        }
        return rtmpDataSource;
    }

    private DataSource getDataSchemeDataSource() {
        if (dataSchemeDataSource == null) {
            dataSchemeDataSource = new DataSchemeDataSource();
            addListenersToDataSource(dataSchemeDataSource);
        }
        return dataSchemeDataSource;
    }

    private DataSource getRawResourceDataSource() {
        if (rawResourceDataSource == null) {
            rawResourceDataSource = new RawResourceDataSource(context);
            addListenersToDataSource(rawResourceDataSource);
        }
        return rawResourceDataSource;
    }
    /**
     * Gives every recorded listener to a newly built source.
     */
    private void addListenersToDataSource(DataSource dataSource) {
        for (int i = 0; i < transferListeners.size(); i++) {
            dataSource.addTransferListener(transferListeners.get(i));
        }
    }

    /**
     * Skips sources not yet built; their getter attaches the listeners when it creates them.
     */
    private void maybeAddListenerToDataSource(DataSource dataSource, TransferListener listener) {
        if (dataSource != null) {
            dataSource.addTransferListener(listener);
        }
    }
}
