/*
 * Builds the maps JS passes for a show, its episodes, a playlist and the show lookup, all tied to
 * one show id.
 */
package com.alsano.podcasts;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

/** Episodes and shows as JavaScript passes them to the native modules. */
public class Episodes {
  /**
   * Used for the show's id, each episode's show field and the key in showsById, so all three
   * agree.
   */
  public static final int SHOW_ID = 7;

  public static JavaOnlyMap show() {
    JavaOnlyMap show = new JavaOnlyMap();
    show.putDouble("id", SHOW_ID);
    show.putString("title", "The Show");
    show.putString("coverImage", "http://127.0.0.1:1/cover.png");
    return show;
  }

  public static JavaOnlyMap episode(int id, String audioUrl, int durationSeconds) {
    JavaOnlyMap episode = new JavaOnlyMap();
    // Stored as a double, as JS numbers are; DownloadModule reads it with getDouble and truncates
    // it to a long, so 104 becomes "104".
    episode.putDouble("id", id);
    episode.putString("audioUrl", audioUrl);
    episode.putString("title", "Episode " + id);
    episode.putInt("durationSeconds", durationSeconds);
    episode.putDouble("show", SHOW_ID);
    return episode;
  }

  public static JavaOnlyArray playlist(JavaOnlyMap... episodes) {
    JavaOnlyArray playlist = new JavaOnlyArray();
    for (JavaOnlyMap episode : episodes) playlist.pushMap(episode);
    return playlist;
  }

  public static JavaOnlyMap showsById() {
    JavaOnlyMap showsById = new JavaOnlyMap();
    showsById.putMap(Integer.toString(SHOW_ID), show());
    return showsById;
  }
}
