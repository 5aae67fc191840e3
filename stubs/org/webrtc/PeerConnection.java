// Stand-in for org.webrtc.PeerConnection (WebRTC's native library runs only on Android). It
// connects two PeerConnections of ONE process: each has an ICE user fragment registered in an
// in-process table and written in its SDP ("a=ice-ufrag:"), so the SDP the app relays through its
// signalling (the tracker) is what pairs the two ends. When the offerer sets the answer as its
// remote description, the ends are paired: the answerer's observer gets onDataChannel for each
// channel the offerer created, then both channels open. Description calls run in order on one
// signalling thread per connection and report through their SdpObserver; no ICE candidate is
// gathered (onIceCandidate is never called).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {

    /**
     * Only the states this stub reaches; the native enum also has NEW, CHECKING, COMPLETED and
     * FAILED, so code that switches on those never sees them here.
     */
    public enum IceConnectionState {
        CONNECTED,
        DISCONNECTED,
        CLOSED
    }

    public enum IceGatheringState {
        COMPLETE
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_REMOTE_OFFER
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                List<String> urls = new ArrayList<>();
                urls.add(url);
                return new IceServer(urls, username, password);
            }
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }
    }

    /** The live connections of this process, by ICE user fragment. */
    private static final Map<String, PeerConnection> AGENTS = new ConcurrentHashMap<>();
    private static final Pattern UFRAG = Pattern.compile("a=ice-ufrag:(\\S+)");

    private final Observer observer;
    private final String ufrag = UUID.randomUUID().toString().replace("-", "");
    private final ExecutorService signaling;
    private final List<DataChannel> localChannels = new ArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile PeerConnection remote;
    private volatile boolean disposed;

    /**
     * The ICE server list is ignored here, unlike the native call, which uses it for STUN and
     * TURN; ends pair only through the in-process table.
     */
    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.observer = observer;
        this.signaling = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "webrtc-signaling-" + ufrag.substring(0, 8));
            t.setDaemon(true);
            return t;
        });
        AGENTS.put(ufrag, this);
    }

    /**
     * The Init options are ignored: every channel of this stub delivers in order over one link
     * thread, even where the native channel would honour ordered = false.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        synchronized (localChannels) {
            localChannels.add(channel);
        }
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> {
            SessionDescription offer = remoteDescription;
            if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        run(() -> {
            localDescription = description;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(description.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            // Reports COMPLETE at once, with no GATHERING step before it, unlike the native
            // connection.
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        run(() -> {
            Matcher m = UFRAG.matcher(description.description == null ? "" : description.description);
            if (!m.find()) {
                sdpObserver.onSetFailure("SessionDescription is NULL or has no ice-ufrag");
                return;
            }
            if (description.type == SessionDescription.Type.ANSWER) {
                PeerConnection answerer = AGENTS.get(m.group(1));
                if (localDescription == null || localDescription.type != SessionDescription.Type.OFFER
                        || answerer == null || answerer.remoteDescription == null
                        || !answerer.remoteDescription.description.contains("a=ice-ufrag:" + ufrag)) {
                    sdpObserver.onSetFailure("Answer does not match a live offer of this process");
                    return;
                }
                remoteDescription = description;
                sdpObserver.onSetSuccess();
                observer.onSignalingChange(SignalingState.STABLE);
                connect(answerer);
            } else {
                remoteDescription = description;
                sdpObserver.onSetSuccess();
                observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
            }
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /**
     * The candidate is ignored and true comes back whenever the connection is not disposed, while
     * the native call reports whether it could add the candidate.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return !disposed;
    }

    /**
     * Closes the channels and frees the connection; the remote end sees its channels close and its
     * ICE connection drop.
     */
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        AGENTS.remove(ufrag);
        List<DataChannel> channels;
        synchronized (localChannels) {
            channels = new ArrayList<>(localChannels);
        }
        for (DataChannel channel : channels) {
            channel.changeState(DataChannel.State.CLOSED);
        }
        final PeerConnection other = remote;
        if (other != null) {
            other.run(other::remoteGone);
        }
        signaling.shutdown();
    }

    private void remoteGone() {
        List<DataChannel> channels;
        synchronized (localChannels) {
            channels = new ArrayList<>(localChannels);
        }
        for (DataChannel channel : channels) {
            channel.changeState(DataChannel.State.CLOSED);
        }
        observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
    }

    /** Runs on the offerer's signalling thread once the answer is set. */
    private void connect(final PeerConnection answerer) {
        this.remote = answerer;
        answerer.remote = this;
        final List<DataChannel[]> pairs = new ArrayList<>();
        synchronized (localChannels) {
            for (DataChannel mine : localChannels) {
                DataChannel theirs = new DataChannel(mine.label);
                mine.pair(theirs);
                theirs.pair(mine);
                pairs.add(new DataChannel[]{mine, theirs});
            }
        }
        answerer.run(() -> {
            for (DataChannel[] pair : pairs) {
                synchronized (answerer.localChannels) {
                    answerer.localChannels.add(pair[1]);
                }
                answerer.observer.onDataChannel(pair[1]);
            }
            answerer.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            for (DataChannel[] pair : pairs) {
                pair[1].changeState(DataChannel.State.OPEN);
            }
            run(() -> {
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                for (DataChannel[] pair : pairs) {
                    pair[0].changeState(DataChannel.State.OPEN);
                }
            });
        });
    }

    private String sdp() {
        return "v=0\r\n"
                + "o=- " + Math.abs(ufrag.hashCode()) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + ufrag + "\r\n"
                + "a=mid:0\r\n"
                + "a=sctp-port:5000\r\n";
    }

    private void run(Runnable task) {
        if (disposed) {
            return;
        }
        try {
            signaling.execute(task);
        } catch (RejectedExecutionException ignored) {
            // disposed meanwhile
        }
    }
}
