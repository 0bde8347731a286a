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
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HttpTransferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private volatile String acceptSeen;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "Text/HTML; charset=UTF-8");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Four chunks of 4000 bytes, a short pause before each.
        server.createContext("/audio", exchange -> {
            acceptSeen = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 16000);
            OutputStream out = exchange.getResponseBody();
            try {
                for (int i = 0; i < 4; i++) {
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
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Records what the transfer tells it; asks to stop at the first report when stopAtFirst. */
    private static class Recorder implements HttpTransfer.DownloadListener2 {
        final List<Long> calls = new ArrayList<>();
        long total = -1;
        final boolean stopAtFirst;

        Recorder(boolean stopAtFirst) {
            this.stopAtFirst = stopAtFirst;
        }

        @Override
        public int getProgressInterval() {
            return 3000;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            assertTrue("total after progress", calls.isEmpty());
            total = totalBytes;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            calls.add(progressBytes);
            return stopAtFirst;
        }
    }

    @Test
    public void contentTypeIsMatchedWithoutParametersOrCase() throws IOException {
        HttpURLConnection page = HttpTransfer.openConnection(base + "/page", "audio/*", null, 5000, 5000);
        assertTrue(HttpTransfer.matchesContentType(page, Collections.singletonList("text/html")));
        assertTrue(HttpTransfer.matchesContentType(page, Collections.singletonList("text/*")));
        HttpURLConnection audio = HttpTransfer.openConnection(base + "/audio", "audio/*", null, 5000, 5000);
        assertFalse(HttpTransfer.matchesContentType(audio, Collections.singletonList("text/html")));
        assertEquals("audio/*", acceptSeen);
        audio.disconnect();
    }

    @Test
    public void errorStatusIsRefusedWithItsCode() {
        try {
            HttpTransfer.openConnection(base + "/missing", "audio/*", null, 5000, 5000);
            fail("no exception");
        } catch (IOException e) {
            assertEquals("HTTP 404 Not Found", e.getMessage());
        }
    }

    @Test
    public void progressComesAtTheIntervalAndAtTheEnd() throws IOException {
        File file = new File(folder.getRoot(), "a/episode.mp3");
        Recorder recorder = new Recorder(false);
        HttpTransfer.downloadToFile(HttpTransfer.openConnection(base + "/audio", null, null, 5000, 5000), file, recorder);
        assertEquals(16000, recorder.total);
        assertEquals(16000, file.length());
        assertEquals(16000L, (long) recorder.calls.get(recorder.calls.size() - 1));
        assertTrue(recorder.calls.toString(), recorder.calls.size() >= 2);
        for (int i = 1; i < recorder.calls.size() - 1; i++) {
            assertTrue(recorder.calls.toString(), recorder.calls.get(i) - recorder.calls.get(i - 1) >= 3000);
        }
        assertTrue(recorder.calls.toString(), recorder.calls.get(0) >= 3000);
    }

    @Test
    public void stopOnRequestDropsThePartialFile() throws IOException {
        File file = new File(folder.getRoot(), "episode.mp3");
        Recorder recorder = new Recorder(true);
        HttpTransfer.downloadToFile(HttpTransfer.openConnection(base + "/audio", null, null, 5000, 5000), file, recorder);
        assertEquals(Arrays.asList(recorder.calls.get(0)), recorder.calls);
        assertTrue(recorder.calls.get(0) < 16000);
        assertFalse(file.exists());
    }
}
