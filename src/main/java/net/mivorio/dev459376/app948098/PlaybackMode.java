package net.mivorio.dev459376.app948098;

/**
 * How Play treats an episode that is not in the cache yet.
 */
public enum PlaybackMode {
    /** Play it from the network at once. */
    STREAM,
    /** Download it into the cache, then play the file. */
    DOWNLOAD
}
