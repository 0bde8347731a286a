package net.mivorio.dev459376.app948098;

/**
 * What a stream's status page or a file's tags tell about the track: its song title and the
 * stream's status, listener counts and bitrate (kbps).
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    String songTitle = "";
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    /**
     * The shared instance that stands for "nothing known"; callers compare against it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
