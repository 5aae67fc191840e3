// Stand-in for the streaming SDK's Streamer (SDK not served): a plain camera/encoder device and
// network client. Capture opens the camera (android.hardware.Camera) on the given surface and the
// microphone (AudioRecord); while capturing, an encoder thread makes one frame per 1/fps second
// at the configured bit rates (the video payload is blank, the audio payload the microphone's
// PCM, or zeros when silenced) and queues it to each recording connection. A connection is a real
// TCP connection to the server's host and port (SRT too); it sends the queued frames, and a frame
// that finds its queue full (the network can't keep up) is dropped and counted as lost. Every
// state is reported through the listener, on the listener's handler.
package com.wmspanel.libstream;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.SurfaceHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One daemon encoder thread serves both captures: whichever capture starts first starts it, and
 * stopEncoderIfIdle interrupts it only once videoCapture is false and audioRecord is null. Each
 * frame is sized from the current bit rates; at 30 fps and 2,000,000 bps video, 2000000 / 8 / 30
 * gives 8333 video bytes, and each connection's queue holds 30 frames. Each connection runs a
 * thread that connects, reports CONNECTED, SETUP and RECORD, then reads until the server ends,
 * plus a sender thread draining the queue. fail closes once and reports DISCONNECTED. post drops
 * callbacks after release, and report drops those of a removed connection.
 */
public class Streamer {

    public enum MODE { AUDIO_VIDEO }

    public enum AUTH { DEFAULT }

    public enum CONNECTION_STATE { INITIALIZED, CONNECTED, SETUP, RECORD, IDLE, DISCONNECTED }

    public enum STATUS { SUCCESS, CONN_FAIL, AUTH_FAIL, UNKNOWN_FAIL }

    public enum CAPTURE_STATE { STARTED, STOPPED, FAILED, ENCODER_FAIL }

    public enum RECORD_STATE { INITIALIZED, STARTED, STOPPED, FAILED }

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** Width / height. */
        public double getRatio() {
            return (double) width / height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public static class FpsRange {
        public final int fpsMin;
        public final int fpsMax;

        public FpsRange(int fpsMin, int fpsMax) {
            this.fpsMin = fpsMin;
            this.fpsMax = fpsMax;
        }

        @Override
        public String toString() {
            return fpsMin + ".." + fpsMax;
        }
    }

    public interface Listener {
        Handler getHandler();

        void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status, JSONObject info);

        void onVideoCaptureStateChanged(CAPTURE_STATE state);

        void onAudioCaptureStateChanged(CAPTURE_STATE state);

        void onRecordStateChanged(RECORD_STATE state);
    }

    private static final int CONNECT_TIMEOUT_MILLISECONDS = 5000;
    private static final int RTMP_DEFAULT_PORT = 1935;
    private static final int RTSP_DEFAULT_PORT = 554;
    /** About one second of frames waits for the network before frames are dropped. */
    private static final int QUEUE_SECONDS = 1;

    private final Listener listener;
    private final String cameraId;
    private final FocusMode focusMode;
    private final VideoConfig videoConfig;
    private final AudioConfig audioConfig;
    private final int displayRotation;
    private final SurfaceHolder surfaceHolder;

    private final Map<Integer, Connection> connections = new ConcurrentHashMap<>();
    private final AtomicInteger nextConnectionId = new AtomicInteger(1);

    private Camera camera;
    private volatile AudioRecord audioRecord;
    private volatile boolean videoCapture;
    private volatile boolean silence;
    private volatile int videoBitRate;
    private volatile boolean released;
    private Thread encoder;

    Streamer(Listener listener, String cameraId, FocusMode focusMode, VideoConfig videoConfig,
             AudioConfig audioConfig, int displayRotation, SurfaceHolder surfaceHolder) {
        this.listener = listener;
        this.cameraId = cameraId;
        this.focusMode = focusMode;
        this.videoConfig = videoConfig;
        this.audioConfig = audioConfig;
        this.displayRotation = displayRotation;
        this.surfaceHolder = surfaceHolder;
        this.videoBitRate = videoConfig.bitRate;
    }

    public String getVideoCodecType() {
        return videoConfig.type;
    }

    // ---- capture ----

    public void startVideoCapture() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open(Integer.parseInt(cameraId));
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(videoConfig.videoSize.width, videoConfig.videoSize.height);
            if (focusMode != null) {
                applyFocusMode(parameters);
            }
            camera.setParameters(parameters);
            camera.setDisplayOrientation(displayRotation * 90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
            reportCapture(true, CAPTURE_STATE.FAILED);
            return;
        }
        videoCapture = true;
        startEncoder();
        reportCapture(true, CAPTURE_STATE.STARTED);
    }

    private void applyFocusMode(Camera.Parameters parameters) {
        if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(focusMode.focusMode16)) {
            parameters.setFocusMode(focusMode.focusMode16);
        }
        if (parameters.getSupportedWhiteBalance() != null && parameters.getSupportedWhiteBalance().contains(focusMode.awbMode16)) {
            parameters.setWhiteBalance(focusMode.awbMode16);
        }
        if (parameters.getSupportedAntibanding() != null && parameters.getSupportedAntibanding().contains(focusMode.antibandingMode16)) {
            parameters.setAntibanding(focusMode.antibandingMode16);
        }
        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(focusMode.videoStabilizationMode16 != null);
        }
        if (focusMode.exposureCompensation >= parameters.getMinExposureCompensation()
            && focusMode.exposureCompensation <= parameters.getMaxExposureCompensation()) {
            parameters.setExposureCompensation(focusMode.exposureCompensation);
        }
    }

    public void stopVideoCapture() {
        videoCapture = false;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            reportCapture(true, CAPTURE_STATE.STOPPED);
        }
        stopEncoderIfIdle();
    }

    public void startAudioCapture() {
        if (audioRecord != null) {
            return;
        }
        int channelMask = audioConfig.channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int minBufferSize = AudioRecord.getMinBufferSize(audioConfig.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, audioConfig.sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 4096) * 2);
            record.startRecording();
        } catch (Exception e) {
            if (record != null) {
                record.release();
            }
            reportCapture(false, CAPTURE_STATE.FAILED);
            return;
        }
        audioRecord = record;
        startEncoder();
        reportCapture(false, CAPTURE_STATE.STARTED);
    }

    public void stopAudioCapture() {
        AudioRecord record = audioRecord;
        audioRecord = null;
        if (record != null) {
            record.stop();
            record.release();
            reportCapture(false, CAPTURE_STATE.STOPPED);
        }
        stopEncoderIfIdle();
    }

    /** Replaces the microphone's sound by silence while true. */
    public void setSilence(boolean silence) {
        this.silence = silence;
    }

    public void toggleTorch() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFlashModes() == null
            || !parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return;
        }
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())
            ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
    }

    /** Changes the video encoder's bit rate (bits per second) from the next frame on. */
    public void changeBitRate(int bitRate) {
        videoBitRate = bitRate;
    }

    /** Nothing here records to a file, so there is nothing to stop. */
    public void stopRecord() {
    }

    /** Closes the connections and frees the camera and microphone; nothing is reported after this. */
    public void release() {
        released = true;
        for (Integer connectionId : connections.keySet()) {
            releaseConnection(connectionId);
        }
        videoCapture = false;
        if (camera != null) {
            camera.release();
            camera = null;
        }
        AudioRecord record = audioRecord;
        audioRecord = null;
        if (record != null) {
            record.release();
        }
        stopEncoderIfIdle();
    }

    private void reportCapture(boolean video, CAPTURE_STATE state) {
        post(() -> {
            if (video) {
                listener.onVideoCaptureStateChanged(state);
            } else {
                listener.onAudioCaptureStateChanged(state);
            }
        });
    }

    private void post(Runnable runnable) {
        listener.getHandler().post(() -> {
            if (!released) {
                runnable.run();
            }
        });
    }

    // ---- encoder ----

    private synchronized void startEncoder() {
        if (encoder != null) {
            return;
        }
        Thread thread = new Thread(this::encode, "Streamer encoder");
        thread.setDaemon(true);
        encoder = thread;
        thread.start();
    }

    private synchronized void stopEncoderIfIdle() {
        if (encoder != null && !videoCapture && audioRecord == null) {
            encoder.interrupt();
            encoder = null;
        }
    }

    private void encode() {
        float fps = videoConfig.fps > 0 ? videoConfig.fps : 30;
        long framePeriodNanos = (long) (1_000_000_000L / fps);
        long next = System.nanoTime();
        while (!Thread.currentThread().isInterrupted()) {
            int videoBytes = videoCapture ? (int) (videoBitRate / 8 / fps) : 0;
            AudioRecord record = audioRecord;
            int audioBytes = record != null ? (int) (audioConfig.bitRate / 8 / fps) : 0;
            byte[] frame = new byte[videoBytes + audioBytes];
            if (record != null && !silence) {
                record.read(frame, videoBytes, audioBytes, AudioRecord.READ_NON_BLOCKING);
            }
            for (Connection connection : connections.values()) {
                connection.queue(frame);
            }
            next += framePeriodNanos;
            long waitNanos = next - System.nanoTime();
            if (waitNanos > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(waitNanos);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // ---- connections ----

    /** Returns the new connection's id, or -1 when the URI names no host. */
    public int createConnection(ConnectionConfig config) {
        URI uri = URI.create(config.uri);
        if (uri.getHost() == null) {
            return -1;
        }
        int port = uri.getPort();
        if (port == -1) {
            port = uri.getScheme().toLowerCase().startsWith("rtsp") ? RTSP_DEFAULT_PORT : RTMP_DEFAULT_PORT;
        }
        return openConnection(uri.getHost(), port);
    }

    /** Returns the new connection's id, or -1 when no host is given. */
    public int createConnection(SrtConfig config) {
        if (config.host == null) {
            return -1;
        }
        return openConnection(config.host, config.port);
    }

    private int openConnection(String host, int port) {
        Connection connection = new Connection(nextConnectionId.getAndIncrement(), host, port);
        connections.put(connection.id, connection);
        connection.start();
        return connection.id;
    }

    /** Closes the connection; it reports nothing more. */
    public void releaseConnection(int connectionId) {
        Connection connection = connections.remove(connectionId);
        if (connection != null) {
            connection.close();
        }
    }

    /** Bytes the connection has sent so far; 0 for an unknown id. */
    public long getBytesSent(int connectionId) {
        Connection connection = connections.get(connectionId);
        return connection != null ? connection.bytesSent.get() : 0;
    }

    /** Frames dropped so far because the connection's network could not take them; 0 for an unknown id. */
    public long getPacketsLost(int connectionId) {
        Connection connection = connections.get(connectionId);
        return connection != null ? connection.packetsLost.get() : 0;
    }

    private final class Connection {
        final int id;
        final String host;
        final int port;
        final ArrayBlockingQueue<byte[]> frames;
        final AtomicLong bytesSent = new AtomicLong();
        final AtomicLong packetsLost = new AtomicLong();
        final Socket socket = new Socket();
        volatile boolean recording;
        volatile boolean closed;

        Connection(int id, String host, int port) {
            this.id = id;
            this.host = host;
            this.port = port;
            float fps = videoConfig.fps > 0 ? videoConfig.fps : 30;
            this.frames = new ArrayBlockingQueue<>(Math.max(1, (int) (fps * QUEUE_SECONDS)));
        }

        void start() {
            Thread thread = new Thread(this::run, "Streamer connection " + id);
            thread.setDaemon(true);
            thread.start();
        }

        void run() {
            try {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLISECONDS);
            } catch (IOException | IllegalArgumentException e) {
                fail(STATUS.CONN_FAIL, e);
                return;
            }
            report(CONNECTION_STATE.CONNECTED, STATUS.SUCCESS, new JSONObject());
            report(CONNECTION_STATE.SETUP, STATUS.SUCCESS, new JSONObject());
            recording = true;
            report(CONNECTION_STATE.RECORD, STATUS.SUCCESS, new JSONObject());

            Thread sender = new Thread(this::send, "Streamer connection " + id + " sender");
            sender.setDaemon(true);
            sender.start();
            // Whatever the server says is read and dropped; its end closes the connection.
            try {
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                while (in.read(buffer) != -1) {
                    // keep reading
                }
                fail(STATUS.UNKNOWN_FAIL, new IOException("Connection closed by server"));
            } catch (IOException e) {
                fail(STATUS.UNKNOWN_FAIL, e);
            }
        }

        void send() {
            try {
                OutputStream out = socket.getOutputStream();
                while (!closed) {
                    byte[] frame = frames.poll(100, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        out.write(frame);
                        bytesSent.addAndGet(frame.length);
                    }
                }
            } catch (IOException e) {
                fail(STATUS.UNKNOWN_FAIL, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        void queue(byte[] frame) {
            if (recording && !closed && !frames.offer(frame)) {
                packetsLost.incrementAndGet();
            }
        }

        synchronized void fail(STATUS status, Exception cause) {
            if (closed) {
                return;
            }
            close();
            JSONObject info = new JSONObject();
            try {
                info.put("error", String.valueOf(cause.getMessage()));
            } catch (JSONException ignored) {
                // a plain string always fits
            }
            report(CONNECTION_STATE.DISCONNECTED, status, info);
        }

        void close() {
            recording = false;
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }

        void report(CONNECTION_STATE state, STATUS status, JSONObject info) {
            // A connection released by the app reports nothing more.
            post(() -> {
                if (connections.get(id) == this) {
                    listener.onConnectionStateChanged(id, state, status, info);
                }
            });
        }
    }
}
