/*
 * Runs on AsyncLoader's background thread. It points a MediaMetadataRetriever at the asset, lets
 * RemoteTagTask.readTags build the StreamMetadata, and returns StreamMetadata.empty() when the
 * retriever throws a RuntimeException.
 */
package net.mivorio.dev459376.app948098;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file shipped in the APK's assets: its title and bitrate.
 */
public class AssetTagTask extends AsyncLoader<AssetFileDescriptor> {

    public AssetTagTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset lies inside the APK, so the retriever gets the descriptor with its start
            // offset and length rather than a path.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteTagTask.readTags(retriever);
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            // The finally block runs on success and failure alike, so both the retriever and the
            // asset descriptor are let go.
            RemoteTagTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
