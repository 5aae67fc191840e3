/*
 * Checks each job of the streaming package as an app that loads it would see it. The jobs are the
 * modules and view manager it registers, capture following the camera view's surface, starting and
 * stopping a broadcast, and the mute state with its events. Each test builds its own StreamingApp,
 * with a camera (true) or without one (false), and tearDown destroys it. Results come from the
 * StreamingManager, the view's measured size, a JsPromise's settled and value fields, and the
 * event strings in app.events.
 */
package com.reactlibrary;

import static com.reactlibrary.StreamingApp.idle;
import static com.reactlibrary.StreamingApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galvovia.larix.StreamingManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the streaming package, each through the package as a React Native app loads it. */
@RunWith(RobolectricTestRunner.class)
public class StreamingJobsTest {
    /**
     * Each test must assign this, because tearDown calls destroy on it unconditionally.
     */
    private StreamingApp app;

    @After
    public void tearDown() {
        app.destroy();
    }

    @Test
    public void packageGivesStreamingManagerModuleAndCameraViewManager() {
        app = new StreamingApp(true);
        // The list order is fixed: the StreamingManager module comes first.
        assertEquals("StreamingManager", app.modules.get(0).getName());
        // the player module is the package's second
        assertEquals("DraribexModule", app.modules.get(1).getName());
        assertEquals(2, app.modules.size());
        // The package has exactly one view manager, the camera view.
        assertEquals("CameraView", app.viewManagers.get(0).getName());
        assertEquals(1, app.viewManagers.size());
    }

    @Test
    public void surfaceBuildsStreamerSetsAspectRatioAndStartsCaptureUntilLost() {
        app = new StreamingApp(true);
        ReactCameraView view = app.cameraViewWithSurface();
        StreamingManager manager = app.streamingManager();
        // A surface alone starts both video and audio capture; no call to startCapture is needed.
        assertTrue(manager.isVideoCaptureStarted());
        assertTrue(manager.isAudioCaptureStarted());
        // The camera's first size is 4:3, so a square space gives a 1000x750 view.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        assertEquals(750, view.getMeasuredHeight());

        // Losing the surface stops both kinds of capture again.
        StreamingApp.surface(view, false);
        assertFalse(manager.isVideoCaptureStarted());
        assertFalse(manager.isAudioCaptureStarted());
    }

    @Test
    public void surfaceWithoutCameraReportsNoCameraAvailableAndStartsNothing() {
        app = new StreamingApp(false);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // NoCameraAvailable is reported on stderr, so it is captured here; finally restores
        // System.err even if the call throws, keeping later tests' output intact.
        System.setErr(new PrintStream(err, true));
        try {
            app.cameraViewWithSurface();
        } finally {
            System.setErr(stderr);
        }
        assertTrue(err.toString().contains("NoCameraAvailable"));
        assertFalse(app.streamingManager().isVideoCaptureStarted());
        assertFalse(app.streamingManager().isAudioCaptureStarted());
    }

    @Test
    public void startCaptureAndStopCapture() {
        app = new StreamingApp(true);
        app.cameraViewWithSurface();
        StreamingManager manager = app.streamingManager();
        app.module.stopCapture();
        // idle() runs before the checks, since stopping may be posted rather than done at once.
        idle();
        assertFalse(manager.isVideoCaptureStarted());
        assertFalse(manager.isAudioCaptureStarted());

        StreamingApp.JsPromise promise = new StreamingApp.JsPromise();
        app.module.startCapture(promise);
        idle();
        assertTrue(promise.settled);
        // startCapture resolves its promise with null rather than a value.
        assertEquals(null, promise.value);
        assertTrue(manager.isVideoCaptureStarted());
        assertTrue(manager.isAudioCaptureStarted());
    }

    @Test
    public void startBroadcastConnectsAndKeepsTheScreenOn() throws Exception {
        app = new StreamingApp(true);
        app.cameraViewWithSurface();
        try (StreamingApp.Server server = new StreamingApp.Server(true)) {
            app.module.startBroadcast(server.rtmpUri());
            // Both the screen flag and the broadcasting flag are true as soon as startBroadcast
            // returns, before the server has accepted.
            assertTrue(app.screenOn());
            assertTrue(app.streamingManager().isBroadcasting().getValue());
            waitFor(() -> server.accepted.get() == 1);
        }
    }

    @Test
    public void stopBroadcastReleasesConnectionsClearsTheFlagAndUnmutes() throws Exception {
        app = new StreamingApp(true);
        app.cameraViewWithSurface();
        try (StreamingApp.Server server = new StreamingApp.Server(true)) {
            app.module.startBroadcast(server.rtmpUri());
            waitFor(() -> server.accepted.get() == 1);
            // Muting first lets the test see stopBroadcast unmute.
            app.module.setMuted(true);
            app.module.stopBroadcast();
            idle();
            assertFalse(app.screenOn());
            assertFalse(app.streamingManager().isBroadcasting().getValue());
            // The last event shows muted=false, so stopping the broadcast both clears mute and
            // emits the change.
            assertEquals("mutedChanged {muted=false}", app.events.get(app.events.size() - 1));
            waitFor(() -> server.ended.get() == 1);
        }
    }

    @Test
    public void setMutedGetMutedAndMutedChangedEvents() {
        app = new StreamingApp(true);
        app.cameraViewWithSurface();
        app.module.setMuted(true);
        // This repeated true must not add an event.
        app.module.setMuted(true);
        StreamingApp.JsPromise promise = new StreamingApp.JsPromise();
        app.module.getMuted(promise);
        // getMuted settles its promise without an idle() call.
        assertEquals(true, promise.value);
        app.module.setMuted(false);
        // The first event is the initial state; a repeated value sends none.
        assertArrayEquals(new Object[]{"mutedChanged {muted=false}", "mutedChanged {muted=true}", "mutedChanged {muted=false}"},
            app.events.toArray());
    }
}
