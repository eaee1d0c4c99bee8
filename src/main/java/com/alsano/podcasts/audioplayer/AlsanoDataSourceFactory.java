/*
 * Builds one AlsanoDataSource each time the player asks for a source, wrapping a fresh source from
 * the base factory and sharing the same EpisodeProvider. The optional listener is attached before
 * the source is returned, so it also sees transfers on every scheme-specific source that instance
 * later builds.
 */
package com.alsano.podcasts.audioplayer;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.alsano.podcasts.audioplayer.model.EpisodeProvider;

public class AlsanoDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;
    private final EpisodeProvider mEpisodeProvider;
    private final TransferListener listener;

    public AlsanoDataSourceFactory(
            Context context,
            EpisodeProvider episodeProvider,
            TransferListener listener,
            DataSource.Factory baseDataSourceFactory) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
        mEpisodeProvider = episodeProvider;
    }

    @Override
    public AlsanoDataSource createDataSource() {
        AlsanoDataSource dataSource =
                new AlsanoDataSource(
                        context,
                        baseDataSourceFactory.createDataSource(),
                        mEpisodeProvider);
        // A null listener is allowed and is simply not registered.
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }
}
