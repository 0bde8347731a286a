/*
 * Fetches a Shoutcast server's /7.html status page, strips its HTML tags and parses the seven
 * comma-separated fields into a StreamMetadata. Any IOException or NumberFormatException, or a
 * page with fewer than seven fields, yields the shared empty instance.
 */
package net.mivorio.dev459376.app948098;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast stream's status page (/7.html on the stream's server), whose body holds
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastInfoTask extends AsyncLoader<String> {

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // The server sends the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Fifteen-second connect and read limits keep a silent server from holding the worker.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            StringBuilder page = new StringBuilder();
            // readLine drops line breaks, so a multi-line page is joined into one string before
            // the tags are stripped.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            // A limit of 7 keeps commas inside the title; for example "3,1,9,50,7,128,Artist,
            // Song" gives the title "Artist, Song".
            String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                return StreamMetadata.empty();
            }
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (IOException | NumberFormatException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                // The connection is null when building the URL or opening the connection threw, so
                // there is nothing to disconnect.
                connection.disconnect();
            }
        }
    }
}
