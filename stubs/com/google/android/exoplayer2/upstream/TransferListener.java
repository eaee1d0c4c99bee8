// Stand-in for ExoPlayer 2.9's TransferListener. The project registers none, so the data sources
// here report no transfer events.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
