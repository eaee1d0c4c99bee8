/*
 * Holds the app's current playback state as PlaybackInfo values and shares them through one
 * process-wide relay that both publishers and subscribers reach via getInstance(). A PlaybackInfo
 * is made only through its Builder, which can start empty, from media metadata, or as a copy of an
 * earlier PlaybackInfo, and can then absorb a Progress. Subscribers see a new value only when
 * PlaybackInfo.equals says it differs from the previous one. The same state can be written to a
 * Bundle or to SharedPreferences and read back from the preferences as a Bundle with the same
 * keys, so either source can restart playback.
 */
package com.alsano.podcasts.audioplayer.model;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import com.alsano.podcasts.audioplayer.utils.MetadataExtraFields;
import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton that keeps the latest playback state in a BehaviorRelay. Any component can publish
 * a new state, and subscribers only receive values that differ from the preceding one.
 **/
public class NativePlaybackStream {

    /**
     * Created lazily on the first getInstance() call and kept for the life of the process.
     */
    private static NativePlaybackStream INSTANCE = null;

    /**
     * Keeps the last accepted value and replays it to each new subscriber; writes go through
     * serializedStream, reads come from here.
     */
    private final BehaviorRelay<PlaybackInfo> stream = BehaviorRelay.create();
    /**
     * One serializer for every publisher, so values from several threads reach subscribers one at
     * a time.
     */
    private final Relay<PlaybackInfo> serializedStream = stream.toSerialized();

    /**
     * Synchronized so two threads calling this for the first time cannot each create their own
     * instance.
     */
    public static synchronized NativePlaybackStream getInstance() {
        if (INSTANCE == null) INSTANCE = new NativePlaybackStream();
        return INSTANCE;
    }

    private NativePlaybackStream() {

    }

    /**
     * Returns null until the first value has been accepted, because an empty BehaviorRelay has no
     * value.
     */
    public PlaybackInfo getLatestValue() {
        return stream.getValue();
    }

    /**
     * The serialized wrapper forwards into stream, so the value is visible to getLatestValue and
     * to every getObservable subscriber.
     */
    public void threadSafeAccept(PlaybackInfo playbackInfo) {
        serializedStream.accept(playbackInfo);
    }

    /**
     * distinctUntilChanged compares values with PlaybackInfo.equals, so publishing a value equal
     * in all eight fields to the last one is not delivered again; a new subscriber first gets the
     * current value.
     */
    public Observable<PlaybackInfo> getObservable() {
        return stream.distinctUntilChanged();
    }

    /**
     * All fields are final and the only constructor is private, so instances come from
     * Builder.build().
     */
    public static class PlaybackInfo {

        private final long playbackPosition;
        /**
         * Builder(MediaMetadataCompat) fills this with the metadata duration divided by 1000, and
         * Builder.progress derives it from position and played ratio.
         */
        private final long playableDuration;
        private final long episodeId;
        /**
         * Position of a pending seek. Defaults to -1 when no seek is staged.
         */
        private final long stagedSeekPosition;
        private final float speed;
        /**
         * May be null when the builder was never given a list; otherwise the builder supplies its
         * own copy.
         */
        private final ArrayList<String> playlistEpisodeIds;
        private final boolean isPlaying;
        private final boolean isOnlyStaged;

        /**
         * Takes the builder's list reference directly, so the copy made by the Builder is what
         * this value holds.
         */
        private PlaybackInfo(Builder builder) {
            this.isOnlyStaged = builder.isOnlyStaged;

            this.isPlaying = builder.isPlaying;
            this.playbackPosition = builder.playbackPosition;
            this.playableDuration = builder.playableDuration;
            this.episodeId = builder.episodeId;
            this.stagedSeekPosition = builder.stagedSeekPosition;
            this.speed = builder.speed;
            this.playlistEpisodeIds = builder.playlistEpisodeIds;
        }

        public boolean isOnlyStaged() {
            return this.isOnlyStaged;
        }

        public boolean isPlaying() {
            return this.isPlaying;
        }

        public long getPlaybackPosition() {
            return this.playbackPosition;
        }

        public long getPlayableDuration() {
            return this.playableDuration;
        }

        public long getEpisodeId() {
            return this.episodeId;
        }

        public long getStagedSeekPosition() {
            return this.stagedSeekPosition;
        }

        public float getSpeed() {
            return this.speed;
        }

        public ArrayList<String> getPlaylistEpisodeIds() {
            return this.playlistEpisodeIds;
        }

        /**
         * Compares every field, including staging flags and the seek position; the playlist is
         * compared element by element, and two null playlists count as equal. NativePlaybackStream
         * relies on this to drop repeats.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            PlaybackInfo that = (PlaybackInfo) o;
            return isOnlyStaged == that.isOnlyStaged &&
                    isPlaying == that.isPlaying &&
                    playbackPosition == that.playbackPosition &&
                    playableDuration == that.playableDuration &&
                    episodeId == that.episodeId &&
                    speed == that.speed && stagedSeekPosition == that.stagedSeekPosition
                    && Objects.equals(playlistEpisodeIds, that.playlistEpisodeIds);
        }

        /**
         * Hashes the same eight fields that equals compares, so equal values always hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(isOnlyStaged, isPlaying, playbackPosition, playableDuration,
                                episodeId, stagedSeekPosition, speed, playlistEpisodeIds);
        }

        @Override
        public String toString() {
            return "PlaybackInfo{" + "isOnlyStaged=" + isOnlyStaged + ", isPlaying=" + isPlaying +
                    ", playbackPosition=" + playbackPosition + ", playableDuration=" +
                    playableDuration + ", episodeId=" + episodeId + ", stagedSeekPosition=" +
                    stagedSeekPosition + ", speed=" + speed + ", playlistEpisodeIds=" +
                    playlistEpisodeIds + '}';
        }

        /**
         * Writes only speed (widened to double), position, episode id, playlist and duration;
         * isPlaying, isOnlyStaged and stagedSeekPosition are not carried over.
         */
        public Bundle toServiceResurrectionBundle() {
            Bundle data = new Bundle();
            data.putDouble("startSpeed", this.speed);
            data.putLong("startFromLocation", this.playbackPosition);
            data.putLong("episodeId", this.episodeId);
            data.putStringArrayList("playlistEpisodeIds", this.playlistEpisodeIds);
            data.putLong("playableDuration", playableDuration);
            return data;
        }

        /**
         * The playlist is joined with commas, e.g. ["12","34"] becomes "12,34"; a null list joins
         * to null, and putString with null removes the key, which reads back as an empty list.
         * apply() writes to disk asynchronously.
         */
        public void writeServiceResurrectionToSharedPrefs(SharedPreferences.Editor editor) {
            editor.putFloat("startSpeed", speed);
            editor.putLong("startFromLocation", playbackPosition);
            editor.putLong("episodeId", episodeId);
            // Stored as a comma separated string
            editor.putString("playlistEpisodeIds", StringUtils.join(playlistEpisodeIds, ","));
            editor.putLong("playableDuration", playableDuration);
            editor.apply();
        }

        /**
         * Builds the same keys as toServiceResurrectionBundle, with defaults for missing entries:
         * speed 1, position, episode id and duration 0, and an empty playlist. Speed is stored as
         * a float and widened to double here to match the Bundle written by
         * toServiceResurrectionBundle.
         */
        public static Bundle readServiceResurrectionFromSharedPrefs(SharedPreferences prefs) {
            Bundle data = new Bundle();
            data.putDouble("startSpeed", prefs.getFloat("startSpeed", 1));
            data.putLong("startFromLocation", prefs.getLong("startFromLocation", 0));
            data.putLong("episodeId", prefs.getLong("episodeId", 0));
            String episodeIdsAsString = prefs.getString("playlistEpisodeIds", null);
            if (episodeIdsAsString == null) {
                data.putStringArrayList("playlistEpisodeIds", new ArrayList<>());
            } else {
                ArrayList<String> episodeIdsAsArrayList = new ArrayList<>();
                // StringUtils.split treats adjacent commas as one and skips empty tokens, e.g.
                // "12,,34" gives ["12","34"] and "" gives no ids.
                for (String episodeIdFromEpisodeIds : StringUtils.split(episodeIdsAsString, ",")) {
                    if (episodeIdFromEpisodeIds == null) {
                        continue;
                    }
                    episodeIdsAsArrayList.add(episodeIdFromEpisodeIds);
                }
                data.putStringArrayList("playlistEpisodeIds", episodeIdsAsArrayList);
            }
            data.putLong("playableDuration", prefs.getLong("playableDuration", 0));
            return data;
        }

        /**
         * Starts with false flags, zero numbers, a null playlist and a stagedSeekPosition of -1;
         * build() copies whatever has been set without checking it.
         */
        public static final class Builder {

            private boolean isPlaying;
            private ArrayList<String> playlistEpisodeIds;
            private long playbackPosition;
            private long playableDuration;
            private long episodeId;
            private float speed;
            private long stagedSeekPosition = -1;
            private boolean isOnlyStaged;

            /**
             * Not public, so code outside this package or subclasses must start from metadata or
             * an existing PlaybackInfo.
             */
            protected Builder() {
            }

            /**
             * With null metadata every field keeps its default, including speed 0; otherwise speed
             * is reset to 1 and isPlaying stays false. Long.valueOf throws NumberFormatException
             * when the media id is missing or not numeric.
             */
            public Builder(MediaMetadataCompat metadata) {
                if (metadata != null) {
                    playbackPosition = metadata.getLong(MetadataExtraFields.ALSANO_METADATA_KEY_START_POSITION);
                    // The metadata duration is in milliseconds, so 1,800,000 becomes 1800.
                    playableDuration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 1000;
                    episodeId = Long.valueOf(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
                    speed = 1;
                }
            }

            /**
             * A null source leaves all defaults; the playlist is copied, so later changes through
             * this builder never touch the source value.
             */
            public Builder(PlaybackInfo playbackInfo) {
                if (playbackInfo != null) {
                    isOnlyStaged = playbackInfo.isOnlyStaged();
                    isPlaying = playbackInfo.isPlaying();
                    playbackPosition = playbackInfo.getPlaybackPosition();
                    playableDuration = playbackInfo.getPlayableDuration();
                    episodeId = playbackInfo.getEpisodeId();
                    stagedSeekPosition = playbackInfo.getStagedSeekPosition();
                    speed = playbackInfo.getSpeed();
                    if (playbackInfo.getPlaylistEpisodeIds() != null) {
                        playlistEpisodeIds = new ArrayList<String>(playbackInfo.getPlaylistEpisodeIds());
                    }
                }
            }

            /**
             * Overwrites episode, position and duration but keeps speed, flags and playlist.
             * Duration is position divided by ratio, e.g. 300 / 0.25 = 1200; a ratio of 0 gives
             * Infinity, which Math.round turns into Long.MAX_VALUE, and 0 / 0 gives NaN, which
             * rounds to 0.
             */
            public Builder progress(Progress progress) {
                if (progress != null) {
                    episodeId = progress.getEpisodeId();
                    playbackPosition = progress.getPlaybackPosition();
                    playableDuration = Math.round(
                            progress.getPlaybackPosition() / progress.getPlayedRatio());
                }
                return this;
            }

            @Nonnull
            public Builder isOnlyStaged(boolean isOnlyStaged) {
                this.isOnlyStaged = isOnlyStaged;
                return this;
            }

            @Nonnull
            public Builder isPlaying(boolean isPlaying) {
                this.isPlaying = isPlaying;
                return this;
            }

            @Nonnull
            public Builder playbackPosition(long playbackPosition) {
                this.playbackPosition = playbackPosition;
                return this;
            }
            @Nonnull
            public Builder playableDuration(long playableDuration) {
                this.playableDuration = playableDuration;
                return this;
            }

            @Nonnull
            public Builder episodeId(@Nonnull long episodeId) {
                this.episodeId = episodeId;
                return this;
            }

            @Nonnull
            public Builder stagedSeekPosition(long stagedSeekPosition) {
                this.stagedSeekPosition = stagedSeekPosition;
                return this;
            }

            @Nonnull
            public Builder speed(float speed) {
                this.speed = speed;
                return this;
            }

            /**
             * Null clears the playlist; any other list is copied, so later changes to the caller's
             * list do not reach the built value.
             */
            public Builder playlistEpisodeIds(List<String> ids) {
                if (ids == null) {
                    this.playlistEpisodeIds = null;
                } else {
                    this.playlistEpisodeIds = new ArrayList<>(ids);
                }
                return this;
            }

            @Nonnull
            public PlaybackInfo build() {
                return new PlaybackInfo(this);
            }
        }
    }
}
