package net.mivorio.dev459376.app948098;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP downloads through HttpURLConnection.
 */
final class HttpTransfer
{
    /**
     * Told of a transfer's size and progress; onProgress returns true to stop the transfer.
     */
    interface DownloadListener
    {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    /**
     * Opens and connects a GET request, through the proxy when one is given. An error status
     * from the server throws an IOException that names it.
     */
    static HttpURLConnection openConnection(final String url, final String accept, final Proxy proxy, final int connectTimeoutMs, final int readTimeoutMs) throws IOException
    {
        final URL u = new URL(url);
        final URLConnection c = proxy != null ? u.openConnection(proxy) : u.openConnection();
        if (!(c instanceof HttpURLConnection))
            throw new IOException("Not an HTTP address: " + url);
        final HttpURLConnection connection = (HttpURLConnection)c;
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (accept != null && accept.length() > 0)
            connection.setRequestProperty("Accept", accept);
        final int code = connection.getResponseCode();
        if (code >= 400)
        {
            final String message = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
        }
        return connection;
    }

    /**
     * True when the response's media type, without parameters, is one of the given types; a
     * type such as "audio/*" matches its whole family.
     */
    static boolean matchesContentType(final HttpURLConnection connection, final Collection<String> types)
    {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        final int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (final String type : types)
        {
            final String t = type.trim().toLowerCase(Locale.US);
            if (t.equals(contentType) || (t.endsWith("/*") && contentType.startsWith(t.substring(0, t.length() - 1))))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body to the file. The listener first gets the total (0 when unknown),
     * then onProgress each time another getProgressInterval() bytes have arrived and once at the
     * end. When it asks to stop, or the transfer fails, the partial file is deleted.
     */
    static void downloadToFile(final HttpURLConnection connection, final File file, final DownloadListener listener) throws IOException
    {
        final File parent = file.getParentFile();
        if (parent != null)
            parent.mkdirs();
        boolean complete = false;
        try
        {
            final long total = connection.getContentLength();
            listener.setTotalBytes(total > 0 ? total : 0);
            final long interval = Math.max(1, listener.getProgressInterval());
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try
            {
                final byte[] buffer = new byte[16384];
                long done = 0;
                long reported = 0;
                boolean stopped = false;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= interval)
                    {
                        reported = done;
                        stopped = listener.onProgress(done);
                    }
                }
                if (!stopped && done > reported)
                    stopped = listener.onProgress(done);
                complete = !stopped;
            } finally
            {
                out.close();
                in.close();
            }
        } finally
        {
            connection.disconnect();
            if (!complete)
                file.delete();
        }
    }
}
