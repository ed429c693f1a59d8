/*
 * Runs DownloadTask synchronously on the test thread against a local HttpServer that serves a
 * fixed byte pattern from the offset in the Range header. Each test builds a task with an id, URL,
 * file path, target size and listener, calls run(), then checks three things: the Range headers
 * the server saw, the file's bytes, and the listener events, recorded as strings in order. The
 * server and both lists are created anew for each test, so counts start at zero.
 */
package com.netease.mediaproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadTaskTest {
    /**
     * 5000 bytes, the whole stream that /video serves.
     */
    private static final byte[] DATA = new byte[5000];

    static {
        for (int i = 0; i < DATA.length; i++) {
            // Byte value depends on position, so bytes written at the wrong offset fail the
            // comparison.
            DATA[i] = (byte) (i * 7);
        }
    }

    /**
     * Each test's files go under a folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private HttpServer mServer;
    private final List<String> mRanges = new ArrayList<String>();
    private final List<String> mEvents = new ArrayList<String>();

    /**
     * Events are kept as "kind id progress" strings, so a whole sequence can be compared in one
     * assertion.
     */
    private final DownloadTask.DownLoadTaskListener mListener = new DownloadTask.DownLoadTaskListener() {
        @Override
        public void onComplete(int id, long progress) {
            mEvents.add("complete " + id + " " + progress);
        }

        @Override
        public void onInterrupt(int id, long progress) {
            mEvents.add("interrupt " + id + " " + progress);
        }
    };

    /** /video honours "bytes=N-" with 206, /empty sends no body, anything else is 404. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the real one back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // Recorded for every request, null when no Range header was sent, so tests can count
            // requests.
            String range = exchange.getRequestHeaders().getFirst("Range");
            mRanges.add(range);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/video")) {
                // Turns "bytes=1000-" into 1000.
                int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
                // 206 with exactly the remaining length, e.g. 4000 bytes when the range starts at
                // 1000.
                exchange.sendResponseHeaders(206, DATA.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(DATA, from, DATA.length - from);
                }
            } else {
                // Length -1 sends the headers with no body.
                exchange.sendResponseHeaders(path.equals("/empty") ? 200 : 404, -1);
                exchange.close();
            }
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        // Stops at once, without waiting for open exchanges.
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** A prefetch continues a partial file from its end and stops once the target is reached. */
    @Test
    public void resumesByAppendingAndStopsAtTheTarget() throws Exception {
        File file = mTemp.newFile();
        // A partial file: the first 1000 bytes of the stream.
        Files.write(file.toPath(), Arrays.copyOf(DATA, 1000));

        DownloadTask task = new DownloadTask(1, url("/video"), file.getPath(), 3000, mListener);
        task.run();

        // One request only, starting at the file's current end.
        assertEquals(Arrays.asList("bytes=1000-"), mRanges);
        byte[] got = Files.readAllBytes(file.toPath());
        // The task may pass the 3000-byte target, but by less than 1024 bytes.
        assertTrue(got.length >= 3000 && got.length < 3000 + 1024);
        assertArrayEquals(Arrays.copyOf(DATA, got.length), got);
        // The reported progress is the file's final length.
        assertEquals(Arrays.asList("complete 1 " + got.length), mEvents);
        assertTrue(task.isDownloadSucceed());

        // already there: no second request
        new DownloadTask(2, url("/video"), file.getPath(), 3000, mListener).run();
        // The file already reaches the target, so no request is made.
        assertEquals(1, mRanges.size());
    }

    @Test
    public void aNewFileEndsWithTheStream() throws Exception {
        File file = new File(mTemp.getRoot(), "new");
        // The 1 MiB target is larger than the 5000-byte stream, so the stream ends first.
        DownloadTask task = new DownloadTask(3, url("/video"), file.getPath(), 1 << 20, mListener);
        task.run();

        assertEquals(Arrays.asList("bytes=0-"), mRanges);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("complete 3 5000"), mEvents);
        // The stream ended short of the target, so the task is not counted as succeeded even
        // though the file is whole.
        assertFalse(task.isDownloadSucceed());
    }

    /** Nothing received leaves no empty file behind; errors still report completion; a stop interrupts. */
    @Test
    public void emptyOrFailedDownloadsLeaveNoFile() throws Exception {
        File file = mTemp.newFile();
        DownloadTask empty = new DownloadTask(4, url("/empty"), file.getPath(), 3000, mListener);
        empty.run();
        // The task removes the file created beforehand when the response has no bytes.
        assertFalse(file.exists());
        assertFalse(empty.isError());

        DownloadTask missing = new DownloadTask(5, url("/missing"), file.getPath(), 3000, mListener);
        missing.run();
        assertFalse(file.exists());
        // A 404 sets the error flag, yet the events below show it still reports completion.
        assertTrue(missing.isError());
        assertFalse(missing.isDownloading());

        DownloadTask stopped = new DownloadTask(6, url("/video"), file.getPath(), 3000, mListener);
        // Stopped before run(), so it makes no request.
        stopped.stopTask();
        stopped.run();
        // Only the requests for /empty and /missing reached the server.
        assertEquals(2, mRanges.size());
        // Ids 4 and 5 complete with 0 bytes; id 6 reports an interrupt.
        assertEquals(Arrays.asList("complete 4 0", "complete 5 0", "interrupt 6 0"), mEvents);
    }
}
