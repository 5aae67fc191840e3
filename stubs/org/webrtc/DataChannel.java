// Stand-in for org.webrtc.DataChannel (WebRTC's native library runs only on Android). A channel
// of the in-process stand-in is paired with the remote peer's channel by PeerConnection; send()
// copies the bytes and hands them to a link thread that delivers them to the remote observer in
// order, after the time a link of LINK_BITS_PER_SECOND with LINK_LATENCY_MS latency would take.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DataChannel {

    /** Bandwidth of the modelled link, per direction. */
    public static final long LINK_BITS_PER_SECOND = 20_000_000L;
    /** One-way latency of the modelled link. */
    public static final long LINK_LATENCY_MS = 2;

    public enum State {
        CONNECTING,
        OPEN,
        CLOSED
    }

    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private volatile DataChannel remote;
    private final ExecutorService link;
    /** When the last message queued on the link has been fully sent (System.nanoTime). */
    private long linkBusyUntil;

    DataChannel(String label) {
        this.label = label;
        this.link = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "webrtc-link-" + label);
            t.setDaemon(true);
            return t;
        });
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    /**
     * @return false when the channel is not open; the message is then dropped
     */
    public boolean send(Buffer buffer) {
        final DataChannel to = remote;
        if (state != State.OPEN || to == null) {
            return false;
        }
        ByteBuffer source = buffer.data.duplicate();
        final byte[] copy = new byte[source.remaining()];
        source.get(copy);
        final boolean binary = buffer.binary;
        final long deliverAt;
        synchronized (this) {
            long now = System.nanoTime();
            long transmission = copy.length * 8L * 1_000_000_000L / LINK_BITS_PER_SECOND;
            linkBusyUntil = Math.max(now, linkBusyUntil) + transmission;
            deliverAt = linkBusyUntil + TimeUnit.MILLISECONDS.toNanos(LINK_LATENCY_MS);
        }
        try {
            link.execute(() -> {
                long wait;
                while ((wait = deliverAt - System.nanoTime()) > 0) {
                    try {
                        TimeUnit.NANOSECONDS.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                to.receive(new Buffer(ByteBuffer.wrap(copy), binary));
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            return false;
        }
        return true;
    }

    private void receive(Buffer buffer) {
        Observer o = observer;
        if (state == State.OPEN && o != null) {
            try {
                o.onMessage(buffer);
            } catch (RuntimeException e) {
                // An observer that fails (e.g. its executor is shut down) loses this message only.
                e.printStackTrace();
            }
        }
    }

    void pair(DataChannel remote) {
        this.remote = remote;
    }

    /** Sets the state and tells the observer, as the native channel does. */
    void changeState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
        if (newState == State.CLOSED) {
            link.shutdown();
        }
    }
}
