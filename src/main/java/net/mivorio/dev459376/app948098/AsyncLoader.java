package net.mivorio.dev459376.app948098;

import android.os.AsyncTask;

/**
 * Loads a track's metadata off the main thread and hands it to its listener, unless cancelled.
 */
public abstract class AsyncLoader<P> extends AsyncTask<P, Void, StreamMetadata> {

    public interface Listener {
        void onLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    protected AsyncLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onLoaded(metadata);
    }
}
