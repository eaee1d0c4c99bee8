// Stand-in for ExoPlayer 2.9's ConcatenatingMediaSource: a playlist of sources, one window each,
// that tells the player it was prepared with of every change.
package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ConcatenatingMediaSource implements MediaSource {
  /** Told of a removal (from, to) or of an addition (to == -1). */
  public interface ChangeListener {
    void onPlaylistChanged(int fromIndex, int toIndex);
  }

  private final List<MediaSource> mSources;
  private ChangeListener mListener;

  public ConcatenatingMediaSource(MediaSource... mediaSources) {
    mSources = new ArrayList<>(Arrays.asList(mediaSources));
  }

  public void setChangeListener(ChangeListener listener) {
    mListener = listener;
  }

  public synchronized int getSize() {
    return mSources.size();
  }

  public synchronized MediaSource getMediaSource(int index) {
    return mSources.get(index);
  }

  public synchronized void addMediaSource(MediaSource mediaSource) {
    mSources.add(mediaSource);
    if (mListener != null) mListener.onPlaylistChanged(mSources.size() - 1, -1);
  }

  public synchronized void removeMediaSource(int index) {
    removeMediaSourceRange(index, index + 1);
  }

  public synchronized void removeMediaSourceRange(int fromIndex, int toIndex) {
    mSources.subList(fromIndex, toIndex).clear();
    if (mListener != null) mListener.onPlaylistChanged(fromIndex, toIndex);
  }
}
