/*
 * Storage operations for Progress rows, implemented by ProgressDao_Impl.
 */
package com.alsano.podcasts.audioplayer.model;

import java.util.List;

public interface ProgressDao {
    void upsert(Progress progress);

    void deleteAll(List<Progress> progressList);

    void clear();

    List<Progress> getAll();
}
