/*
 * Holds the action-name strings for skipping ahead, skipping back, skipping to the end and setting
 * speed, each under one shared dotted namespace.
 */
package com.alsano.podcasts.audioplayer.utils;

public class CustomActions {

    public final static String CUSTOM_ACTION_SKIP_AHEAD = "com.alsano.podcasts.audioplayer.SKIP_AHEAD";

    public final static String CUSTOM_ACTION_SKIP_BACK = "com.alsano.podcasts.audioplayer.SKIP_BACK";

    public final static String CUSTOM_ACTION_SKIP_TO_END = "com.alsano.podcasts.audioplayer.SKIP_TO_END";

    public final static String CUSTOM_ACTION_SET_SPEED = "com.alsano.podcasts.audioplayer.SET_SPEED";

}
