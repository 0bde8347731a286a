/*
 * Checks that HttpTransfer.downloadToFile writes the whole body to a file and reports progress,
 * using a local HTTP server that sends 16000 bytes in four delayed chunks. setUp starts the server
 * and builds its URL, the test downloads through a listener that records each call, and tearDown
 * stops the server. The listener asks for a report every 3000 bytes, so the test expects the total
 * first, reports spaced at least 3000 bytes apart, and a last report at 16000.
 */
package net.mivorio.dev459376.app948098;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HttpTransferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Four chunks of 4000 bytes, a short pause before each.
        server.createContext("/audio", exchange -> {
            // The declared length of 16000 is the total that setTotalBytes should receive.
            exchange.sendResponseHeaders(200, 16000);
            OutputStream out = exchange.getResponseBody();
            try {
                for (int i = 0; i < 4; i++) {
                    // Pausing and flushing before each chunk makes the body arrive in steps
                    // instead of all at once.
                    Thread.sleep(50);
                    out.write(new byte[4000]);
                    out.flush();
                }
            } catch (IOException | InterruptedException ignored) {
                // The client stopped reading.
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void progressComesAtTheIntervalAndAtTheEnd() throws IOException {
        // The folder "a" does not exist yet, so the length check passes only if the download
        // creates it.
        File file = new File(folder.getRoot(), "a/episode.mp3");
        List<Long> reports = new ArrayList<>();
        // A one-element array lets the anonymous listener store the total; -1 shows that
        // setTotalBytes was never called.
        long[] total = {-1};
        HttpTransfer.downloadToFile(HttpTransfer.openConnection(url, null, null, 5000, 5000), file,
                new HttpTransfer.DownloadListener() {
                    @Override
                    public int getProgressInterval() {
                        return 3000;
                    }

                    @Override
                    public void setTotalBytes(long totalBytes) {
                        assertTrue(reports.isEmpty());
                        total[0] = totalBytes;
                    }

                    @Override
                    public boolean onProgress(long progressBytes) {
                        reports.add(progressBytes);
                        return false;
                    }
                });
        assertEquals(16000, total[0]);
        assertEquals(16000, file.length());
        assertEquals(16000L, (long) reports.get(reports.size() - 1));
        assertTrue(reports.toString(), reports.size() >= 2 && reports.get(0) >= 3000);
        // The last report is left out of the gap check, since the closing report at 16000 can
        // follow the one before it by less than 3000 bytes; for example, reports at 4000, 8000,
        // 12000 and 16000 pass.
        for (int i = 1; i < reports.size() - 1; i++) {
            assertTrue(reports.toString(), reports.get(i) - reports.get(i - 1) >= 3000);
        }
    }
}
