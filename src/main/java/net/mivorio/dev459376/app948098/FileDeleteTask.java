package net.mivorio.dev459376.app948098;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback on the main thread whether every one
 * of them is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(final DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        boolean success = true;
        for (final String path : paths)
        {
            final File f = new File(path);
            if (f.exists() && !f.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        if (callback != null)
            callback.onDeleted(success);
    }
}
