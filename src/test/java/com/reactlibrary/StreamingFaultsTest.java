/*
 * Drives the streaming module's error paths under Robolectric and checks them. Each test gets a
 * fresh StreamingApp whose camera view already has a surface, and tearDown destroys it. Broadcasts
 * start and stop through app.module. Outcomes are read from the StreamingManager, from the
 * accepted and ended counts of loopback servers, and from ShadowLog messages. The 3000 ms retry
 * delay is driven by advance, while short real sleeps give network threads time to reach the
 * server before a count is checked.
 */
package com.reactlibrary;

import static com.reactlibrary.StreamingApp.advance;
import static com.reactlibrary.StreamingApp.idle;
import static com.reactlibrary.StreamingApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvovia.larix.StreamingManager;
import com.wmspanel.libstream.Streamer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The rules and error paths under broadcasting: bad input, retries, statistics, the conditioner, the module's end. */
@RunWith(RobolectricTestRunner.class)
public class StreamingFaultsTest {
    private StreamingApp app;

    @Before
    public void setUp() {
        // The jobs test shows that false gives NoCameraAvailable, so true means the app has a
        // camera.
        app = new StreamingApp(true);
        // Giving the view a surface starts capture before any broadcast; the returned view is not
        // needed here.
        app.cameraViewWithSurface();
    }

    @After
    public void tearDown() {
        // moduleEndReleasesTheStreamer already calls destroy, so in that test this is a second
        // call and must not throw.
        app.destroy();
    }

    /**
     * Matches on a substring of any message logged under the tag; the tests poll it inside
     * waitFor.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Starts a broadcast to a free port with no server and waits for its connection to fail; returns the port. */
    private int broadcastToAClosedPort() throws Exception {
        int port;
        // Port 0 takes any free loopback port, and closing the socket at once leaves nothing
        // listening, so the connection fails with CONN_FAIL.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        app.module.startBroadcast("rtmp://127.0.0.1:" + port + "/live/stream");
        // Returning only after the failure is logged ensures the retry is already queued when the
        // caller goes on.
        waitFor(() -> logged("StreamingConnection", "DISCONNECTED, CONN_FAIL"));
        return port;
    }

    @Test
    public void nullMalformedOrOtherSchemeUriStartsNothing() throws Exception {
        try (StreamingApp.Server server = new StreamingApp.Server(true)) {
            app.module.startBroadcast(null);
            // With the screen not kept on, the null URI started nothing.
            assertFalse(app.screenOn());
            // The space in the path makes this URI malformed.
            app.module.startBroadcast("rtmp://127.0.0.1:" + server.socket.getLocalPort() + "/live stream");
            assertFalse(app.screenOn());

            app.module.startBroadcast("http://127.0.0.1:" + server.socket.getLocalPort() + "/live");
            // For the wrong scheme the broadcasting flag is checked instead; the sleep and idle()
            // give a stray connection time to show before the count.
            assertFalse(app.streamingManager().isBroadcasting().getValue());
            Thread.sleep(200);
            idle();
            assertEquals(0, server.accepted.get());
        }
    }

    @Test
    public void failedConnectionIsRetriedAfter3Seconds() throws Exception {
        int port = broadcastToAClosedPort();
        // A failed connection leaves the broadcast running, unlike AUTH_FAIL below.
        assertTrue(app.streamingManager().isBroadcasting().getValue());

        // The server now listens on the port that failed, so the retry can connect.
        try (StreamingApp.Server server = new StreamingApp.Server(port, true)) {
            // At 2900 ms the retry has not fired; the next 100 ms reaches 3000 ms and it connects
            // once.
            advance(2900);
            Thread.sleep(200);
            assertEquals(0, server.accepted.get());
            advance(100);
            waitFor(() -> server.accepted.get() == 1);
        }
    }

    @Test
    public void aRetryQueuedBeforeARestartOpensNoSecondConnection() throws Exception {
        int port = broadcastToAClosedPort();
        // Stopping after a failure may leave that retry still queued.
        app.module.stopBroadcast();

        try (StreamingApp.Server server = new StreamingApp.Server(port, true)) {
            app.module.startBroadcast("rtmp://127.0.0.1:" + port + "/live/stream");
            // The restart connects at once; advancing past the 3000 ms mark must not let the old
            // retry open a second connection.
            waitFor(() -> server.accepted.get() == 1);
            advance(3000);
            Thread.sleep(200);
            assertEquals(1, server.accepted.get());
        }
    }

    @Test
    public void anEarlierCameraViewLosingItsSurfaceLeavesTheNewViewCapturing() throws Exception {
        ReactCameraView first = app.cameraViewWithSurface();
        app.cameraViewWithSurface();
        waitFor(() -> app.streamingManager().isVideoCaptureStarted());
        // Only the first, replaced view loses its surface, and capture must keep running for the
        // new one.
        StreamingApp.surface(first, false);
        assertTrue(app.streamingManager().isVideoCaptureStarted());
    }

    @Test
    public void authFailureIsNotRetriedAndEndsTheBroadcast() throws Exception {
        try (StreamingApp.Server server = new StreamingApp.Server(true)) {
            app.module.startBroadcast(server.rtmpUri());
            // RECORD in the log shows the stream is publishing before the failure is injected.
            waitFor(() -> logged("StreamingConnection", "RECORD"));
            StreamingManager manager = app.streamingManager();
            // As the streamer reports it for its first connection.
            manager.onConnectionStateChanged(1, Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.AUTH_FAIL, new JSONObject());
            // The flag is already false without waiting, so AUTH_FAIL ends the broadcast
            // synchronously.
            assertFalse(manager.isBroadcasting().getValue());
            waitFor(() -> server.ended.get() == 1);
            // 10 s is well past the 3 s retry delay, yet the count stays at one connection.
            advance(10_000);
            Thread.sleep(200);
            assertEquals(1, server.accepted.get());
        }
    }

    @Test
    public void statisticsUpdateEverySecondWhileRecording() throws Exception {
        try (StreamingApp.Server server = new StreamingApp.Server(true)) {
            app.module.startBroadcast(server.rtmpUri());
            waitFor(() -> logged("StreamingConnection", "RECORD"));
            // Timing starts at RECORD, so two reports taking at least 900 ms show about one per
            // second, with slack.
            long start = System.currentTimeMillis();
            waitFor(() -> ShadowLog.getLogsForTag("ConnectionStatistics").size() >= 2);
            assertTrue(System.currentTimeMillis() - start >= 900);
            // No report may show zero bytes sent.
            assertFalse(logged("ConnectionStatistics", " 0 bytes"));
        }
    }

    @Test
    public void conditionerLowersTheBitrateWhenTheNetworkFallsBehind() throws Exception {
        try (StreamingApp.Server server = new StreamingApp.Server(false)) {
            app.module.startBroadcast(server.rtmpUri());
            waitFor(() -> server.accepted.get() == 1);
            // The loop runs for up to 15 s of real time; each round sleeps 500 ms and advances
            // 2000 ms until the bitrate step to 1500000 is logged.
            long end = System.currentTimeMillis() + 15_000;
            while (!logged("StreamConditioner", "Video bitrate changed to 1500000") && System.currentTimeMillis() < end) {
                Thread.sleep(500);
                advance(2000);
            }
            assertTrue(logged("StreamConditioner", "Video bitrate changed to 1500000"));
        }
    }

    @Test
    public void moduleEndReleasesTheStreamer() throws Exception {
        try (StreamingApp.Server server = new StreamingApp.Server(true)) {
            app.module.startBroadcast(server.rtmpUri());
            waitFor(() -> server.accepted.get() == 1);
            // The manager is taken before destroy so the same instance is checked after it.
            StreamingManager manager = app.streamingManager();
            app.destroy();
            waitFor(() -> server.ended.get() == 1);
            assertFalse(manager.isBroadcasting().getValue());
            // After the module's end the manager also refuses new connections.
            assertFalse(manager.getCanConnect());
        }
    }
}
