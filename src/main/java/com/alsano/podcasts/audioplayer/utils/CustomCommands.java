/*
 * Holds the one custom command string, used for setting a playlist.
 */
package com.alsano.podcasts.audioplayer.utils;

public class CustomCommands {

    public final static String CUSTOM_COMMAND_SET_PLAYLIST = "com.alsano.podcasts.audioplayer.SET_PLAYLIST";
}
