/*
 * Records how far an episode has been played: position, fraction played, when it was recorded, and
 * which episode. Instances are stored and read back as rows by ProgressDao_Impl, used by
 * PlaybackInfo.Builder.progress to derive a duration, and sent to React Native through
 * toWritableMap. The @Nonnull annotations are not checked at runtime; rows read from the database
 * can hold nulls.
 */
package com.alsano.podcasts.audioplayer.model;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import javax.annotation.Nonnull;

public class Progress {
    @Nonnull
    private Long playbackPosition;

    @Nonnull
    private Double playedRatio;

    @Nonnull
    private Long updatedAt;

    @Nonnull
    private Long episodeId;

    public Progress(@Nonnull Long playbackPosition, @Nonnull Double playedRatio,
                    @Nonnull Long updatedAt, @Nonnull Long episodeId) {
        this.playbackPosition = playbackPosition;
        this.playedRatio = playedRatio;
        this.updatedAt = updatedAt;
        this.episodeId = episodeId;
    }

    /**
     * Derives the ratio from the total, e.g. position 300 of 1200 gives 0.25, and stamps updatedAt
     * with the current time in milliseconds. A total of 0 yields Infinity, or NaN when the
     * position is also 0.
     */
    public Progress(@Nonnull Long playbackPosition, @Nonnull Long totalDuration,
                    @Nonnull Long episodeId) {
        this.playbackPosition = playbackPosition;
        this.episodeId = episodeId;
        this.playedRatio = (Double.valueOf(playbackPosition) / totalDuration);
        this.updatedAt = System.currentTimeMillis();
    }

    /**
     * Long.valueOf throws NumberFormatException when the id is not a decimal number.
     */
    public Progress(@Nonnull Long playbackPosition, @Nonnull Long totalDuration,
                    @Nonnull String episodeId) {
        this(playbackPosition, totalDuration, Long.valueOf(episodeId));
    }

    /**
     * Recovers the total as position divided by ratio and subtracts the position, e.g. 300 / 0.25
     * - 300 = 900.
     */
    public Double getTimeRemaining() {
        return (playbackPosition / playedRatio) - playbackPosition;
    }

    @Nonnull
    public Long getPlaybackPosition() {
        return playbackPosition;
    }

    public void setPlaybackPosition(@Nonnull Long playbackPosition) {
        this.playbackPosition = playbackPosition;
    }

    @Nonnull
    public Double getPlayedRatio() {
        return playedRatio;
    }

    public void setPlayedRatio(@Nonnull Double playedRatio) {
        this.playedRatio = playedRatio;
    }

    @Nonnull
    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(@Nonnull Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Nonnull
    public Long getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(@Nonnull Long episodeId) {
        this.episodeId = episodeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Progress progress = (Progress) o;

        if (!playbackPosition.equals(progress.playbackPosition)) return false;
        if (!playedRatio.equals(progress.playedRatio)) return false;
        if (!updatedAt.equals(progress.updatedAt)) return false;
        return episodeId.equals(progress.episodeId);
    }

    @Override
    public int hashCode() {
        int result = playbackPosition.hashCode();
        result = 31 * result + playedRatio.hashCode();
        result = 31 * result + updatedAt.hashCode();
        result = 31 * result + episodeId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Progress{" +
                "playbackPosition=" + playbackPosition +
                ", playedRatio=" + playedRatio +
                ", updatedAt=" + updatedAt +
                ", episodeId=" + episodeId +
                '}';
    }

    /**
     * putDouble widens the long values, so numbers above 2^53 lose precision on the JavaScript
     * side; missing position, ratio or timestamp are sent as 0.
     */
    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putDouble("playbackPosition", playbackPosition == null ? 0 : playbackPosition);
        map.putDouble("playedRatio", playedRatio == null ? 0 : playedRatio);
        map.putDouble("updatedAt", updatedAt == null ? 0 : updatedAt);
        map.putDouble("episode", episodeId);
        return map;
    }
}
