/*
 * Fixed skip distances: 10 seconds back (10000 ms) and 30 seconds forward (30000 ms).
 */
package com.alsano.podcasts.audioplayer.utils;

public class SkipInterval {

    public final static int BACKWARD_SECONDS = 10;

    public final static int BACKWARD_MILLIS = BACKWARD_SECONDS * 1000;

    public final static int FORWARD_SECONDS = 30;

    public final static int FORWARD_MILLIS = FORWARD_SECONDS * 1000;
}
