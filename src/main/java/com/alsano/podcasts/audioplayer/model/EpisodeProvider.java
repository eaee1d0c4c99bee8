/*
 * Keeps an in-memory table of episode metadata keyed by episode ID string, filled from React
 * Native maps by addEpisode and read through getEpisode, for example by the data source. The
 * update methods replace an entry's metadata inside its existing holder, so they need IDs that
 * were already added or restored. persist writes a fixed set of metadata fields to a JSON file in
 * app-private storage, and restore loads them back, adding to or replacing map entries. A single
 * shared instance is returned by getInstance.
 */
package com.alsano.podcasts.audioplayer.model;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import com.facebook.react.bridge.NoSuchKeyException;
import com.facebook.react.bridge.ReadableMap;
import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.audioplayer.utils.MetadataExtraFields;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeProvider {
    /**
     * Fields written to the store file and read back as strings; keys outside the two lists, such
     * as the show ID or the item-loaded flag, are not persisted.
     */
    private static final List<String> STRING_TYPE_METADATA_KEYS = new ArrayList<>(Arrays.asList(
            MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
            MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
            MediaMetadataCompat.METADATA_KEY_ALBUM,
            MediaMetadataCompat.METADATA_KEY_ARTIST,
            MediaMetadataCompat.METADATA_KEY_GENRE,
            MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
            MediaMetadataCompat.METADATA_KEY_TITLE
    ));
    /**
     * Fields persisted as longs; a key missing from the metadata reads as 0.
     */
    private static final List<String> LONG_TYPE_METADATA_KEYS = new ArrayList<>(Arrays.asList(
            MediaMetadataCompat.METADATA_KEY_DURATION,
            MetadataExtraFields.ALSANO_METADATA_KEY_START_POSITION
    ));
    private static final String TAG = LogHelper.makeLogTag(EpisodeProvider.class);

    /**
     * Created eagerly and returned by getInstance.
     */
    private static final EpisodeProvider INSTANCE = new EpisodeProvider();
    public static EpisodeProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The values are holders whose metadata field is swapped on update, so only addEpisode and
     * restore change the map itself.
     */
    private Map<String, MutableMediaMetadata> mEpisodes = new HashMap<>();

    /**
     * Turns a missing key into null so that the cover-image lookups fall through to the next
     * candidate.
     */
    private String safeMapGetString(ReadableMap map, String key) {
        try {
            return map.getString(key);
        } catch (NoSuchKeyException e) {
            return null;
        }
    }

    public MediaMetadataCompat addEpisode(ReadableMap episode, ReadableMap show) {
        // Cover fallback order is the episode's coverImageThumb_900, then the show's
        // coverImageThumb_900, coverImageThumbTemp and coverImage; the first non-null one wins,
        // and if all are missing no art URI is set.
        String coverImageThumbUri = safeMapGetString(episode, "coverImageThumb_900");
        if (coverImageThumbUri == null) {
            coverImageThumbUri = safeMapGetString(show, "coverImageThumb_900");
        }
        if (coverImageThumbUri == null) {
            coverImageThumbUri = safeMapGetString(show, "coverImageThumbTemp");
        }
        if (coverImageThumbUri == null) {
            coverImageThumbUri = safeMapGetString(show, "coverImage");
        }
        // JavaScript numbers arrive as doubles, so the ID is cut to a long before it becomes the
        // map key, e.g. 4521.0 becomes "4521"; getEpisode(long) builds keys the same way.
        String episodeId = Long.toString((long)episode.getDouble("id"));
        long restoredStartPosition = 0;
        // Without startPosition the episode starts at 0.
        if (episode.hasKey("startPosition")) {
            restoredStartPosition = (long)episode.getDouble("startPosition");
        }

        // Duration arrives in seconds and is stored in milliseconds, e.g. 95 becomes 95000.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, episodeId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, episode.getString("audioUrl"))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, show.getString("title"))
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, show.getString("title"))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, episode.getInt("durationSeconds") * 1000)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, "Podcast")
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, episode.getString("title"))
                .putLong(MetadataExtraFields.ALSANO_METADATA_KEY_START_POSITION, restoredStartPosition)
                .putLong(MetadataExtraFields.ALSANO_METADATA_KEY_SHOW_ID, (long)show.getDouble("id"))
                .putLong(MetadataExtraFields.ALSANO_METADATA_KEY_EPISODE_ID, (long)episode.getDouble("id"));
        if (coverImageThumbUri != null) {
            builder
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, coverImageThumbUri);
        }
        // Adding the same ID again replaces the earlier entry along with any updates made to it.
        mEpisodes.put(episodeId, new MutableMediaMetadata(episodeId, builder.build()));
        return builder.build();
    }


    /**
     * Copies the stored metadata and overwrites only the duration and the item-loaded value from
     * the loaded metadata; the episode must already be in the map.
     */
    public synchronized void updateEpisodeAfterLoad(String episodeId, MediaMetadataCompat loadedMetadata) {
        MediaMetadataCompat originalMetadata = getEpisode(episodeId);
        MediaMetadataCompat updatedEpisode = new MediaMetadataCompat.Builder(originalMetadata)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, loadedMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
                .putLong(MetadataExtraFields.ALSANO_METADATA_KEY_ITEM_LOADED, loadedMetadata.getLong(MetadataExtraFields.ALSANO_METADATA_KEY_ITEM_LOADED))
                .build();
        overwriteMetadata(episodeId, updatedEpisode);
    }

    /**
     * Null arguments or an unknown ID are ignored without error.
     */
    public synchronized void updateEpisodeStartPosition(String episodeId, Long startPosition) {
        if (episodeId == null || startPosition == null) {
            return;
        }
        MediaMetadataCompat originalMetadata = getEpisode(episodeId);
        if (originalMetadata == null) {
            return;
        }
        MediaMetadataCompat updatedEpisode = new MediaMetadataCompat.Builder(originalMetadata)
                .putLong(MetadataExtraFields.ALSANO_METADATA_KEY_START_POSITION, startPosition)
                .build();
        overwriteMetadata(episodeId, updatedEpisode);
    }

    /**
     * Changes the existing holder in place; no holder for an ID whose metadata was just read
     * counts as a broken invariant.
     */
    private void overwriteMetadata(String episodeId, MediaMetadataCompat updatedEpisode) {
        MutableMediaMetadata mutableMetadata = mEpisodes.get(episodeId);
        if (mutableMetadata == null) {
            throw new IllegalStateException("Unexpected error: Inconsistent data structures in EpisodeProvider");
        }
        mutableMetadata.metadata = updatedEpisode;
    }

    /**
     * Uses the same decimal string form as the keys made by addEpisode.
     */
    public MediaMetadataCompat getEpisode(long episodeId) {
        return getEpisode(Long.toString(episodeId));
    }

    public MediaMetadataCompat getEpisode(String episodeId) {
        return mEpisodes.containsKey(episodeId) ?
                mEpisodes.get(episodeId).metadata :
                null;
    }

    /**
     * Saves every episode currently in the map.
     */
    public void persistAll(Context context) {
        persist(context, mEpisodes.keySet());
    }

    /**
     * episodeIds picks which episodes are written, and null means all of them; the file is
     * rewritten from scratch, so episodes not picked are dropped from it.
     */
    public void persist(Context context, Set<String> episodeIds) {
        String episodeProviderStoreFileName = "episodeProvider.json";
        JSONObject store = new JSONObject();
        try {
            for (String episodeId : mEpisodes.keySet()) {
                if (episodeIds != null && !episodeIds.contains(episodeId)) {
                    continue;
                }
                JSONObject episode = new JSONObject();
                MediaMetadataCompat metadata = mEpisodes.get(episodeId).metadata;
                for (String stringKey : STRING_TYPE_METADATA_KEYS) {
                    // A null string is left out of the file, because JSONObject.put with a null
                    // value removes the key.
                    episode.put(stringKey, metadata.getString(stringKey));
                }
                for (String longKey : LONG_TYPE_METADATA_KEYS) {
                    episode.put(longKey, metadata.getLong(longKey));
                }
                store.put(episodeId, episode);
            }
            // MODE_PRIVATE replaces any earlier contents of the file in the app's private files
            // directory.
            try (
                FileOutputStream output = context.openFileOutput(episodeProviderStoreFileName, Context.MODE_PRIVATE)
            ) {
                output.write(store.toString().getBytes());
                output.flush();
            }
        } catch (JSONException | IOException e) {
            // Write failures are only logged and leave the map untouched; any other exception is
            // rethrown unchecked.
            LogHelper.e(TAG, "Unable to write EpisodeProvider store file", e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Merges the stored entries into the map, overwriting in-memory entries with the same ID;
     * episodes not in the file are kept.
     */
    public void restore(Context context) {
        String episodeProviderStoreFileName = "episodeProvider.json";
        try (
                FileInputStream inputStream = context.openFileInput(episodeProviderStoreFileName)
        ) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, which works because the file holds a single
            // JSON object.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            JSONObject store = new JSONObject(sb.toString());
            Iterator<String> iter = store.keys();
            while (iter.hasNext()) {
                String episodeId = iter.next();
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                // Values that are not JSON objects are skipped.
                JSONObject episode = store.optJSONObject(episodeId);
                if (episode == null) {
                    continue;
                }
                for (String stringKey : STRING_TYPE_METADATA_KEYS) {
                    // Missing keys come back as the optString and optLong defaults instead of
                    // failing.
                    builder.putString(stringKey, episode.optString(stringKey));
                }
                for (String longKey : LONG_TYPE_METADATA_KEYS) {
                    builder.putLong(longKey, episode.optLong(longKey));
                }
                mEpisodes.put(episodeId, new MutableMediaMetadata(episodeId, builder.build()));
            }
        } catch (FileNotFoundException fileError) {
            // A missing file is not an error and leaves the map unchanged.
            LogHelper.i(TAG, "EpisodeProvider restore file doesn't exist");
        } catch (JSONException jsonError) {
            // A malformed file is logged and nothing is restored, since parsing finishes before
            // any entry is added.
            LogHelper.e(TAG, "EpisodeProvider restore file is invalid", jsonError);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
