package com.alsano.podcasts.audioplayer.utils;

/**
 * Custom metadata keys; every reader and writer of these fields must use the same strings.
 */
public class MetadataExtraFields {

    public static final String ALSANO_METADATA_KEY_ITEM_LOADED = "alsano.metadata.Loaded";

    public static final String ALSANO_METADATA_KEY_SHOW_ID = "alsano.metadata.ShowId";

    public static final String ALSANO_METADATA_KEY_EPISODE_ID = "alsano.metadata.EpisodeId";

    public static final String ALSANO_METADATA_KEY_START_POSITION = "alsano.metadata.StartPosition";
}
