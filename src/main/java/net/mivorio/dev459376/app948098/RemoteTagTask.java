package net.mivorio.dev459376.app948098;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of the audio file at a URL (or path): its title and bitrate.
 */
public class RemoteTagTask extends AsyncLoader<String> {

    public RemoteTagTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            release(retriever);
        }
    }

    /**
     * The title and bitrate the retriever finds, or the empty metadata when it finds neither.
     */
    static StreamMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = new StreamMetadata();
        if (title != null) {
            metadata.songTitle = title;
        }
        if (bitrate != null) {
            try {
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                // an unreadable bitrate stays 0
            }
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }
}
