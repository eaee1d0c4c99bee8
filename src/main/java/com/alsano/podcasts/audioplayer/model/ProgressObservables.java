/*
 * Keeps one BehaviorSubject per episode id in a static map, created on first request and kept for
 * the life of the process. Publishers push Progress values into getSubjectForEpisode, and
 * subscribers read through getObservableForEpisode(String), which gets the latest value first and
 * then only changes in position or episode.
 */
package com.alsano.podcasts.audioplayer.model;

import io.reactivex.Observable;
import io.reactivex.functions.BiPredicate;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.Map;

public class ProgressObservables {

    private static Map<Long, Subject<Progress>> subjects = new HashMap<>();

    /**
     * Returns the same subject on every call for a given id, so publishers and subscribers of one
     * episode share it.
     */
    public static Subject<Progress> getSubjectForEpisode(Long episodeId) {
        if (!subjects.containsKey(episodeId)) {
            subjects.put(episodeId, BehaviorSubject.create());
        }
        return subjects.get(episodeId);
    }

    /**
     * Long.valueOf throws NumberFormatException when the id is not a decimal number.
     */
    public static Observable<Progress> getObservableForEpisode(String episodeId) {
        return getObservableForEpisode(Long.valueOf(episodeId));
    }
    private static Observable<Progress> getObservableForEpisode(Long episodeId) {
        return getSubjectForEpisode(episodeId)
                // Skip updates with the same position and episode
                .distinctUntilChanged(new BiPredicate<Progress, Progress>() {
                    @Override
                    public boolean test(Progress progressOld, Progress progressNew) throws Exception {
                        return progressOld.getPlaybackPosition().equals(progressNew.getPlaybackPosition())
                                && progressOld.getEpisodeId().equals(progressNew.getEpisodeId());
                    }
                });
    }
}
