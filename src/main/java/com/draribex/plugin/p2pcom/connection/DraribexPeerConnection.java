/*
 * Wraps one WebRTC connection to the remote peer named by peerId and acts as its own observer, so
 * the engine's callbacks come back into this object. An initiator calls connect, which builds the
 * connection, an ordered data channel and an offer. The answering side calls createConnection with
 * initiator false and the remote offer SDP, and receives the channel later in onDataChannel.
 * Offers, answers and local ICE candidates leave as JSON payloads through the tracker's transfer,
 * and remote candidates come back through addRemoteIceCandidate. Once a channel exists, a
 * MessageQueue and a DraribexDataChannelObserver are built over it. One static
 * PeerConnectionFactory, set up by the first constructor call, is shared by every instance.
 */
package com.draribex.plugin.p2pcom.connection;

import android.content.Context;

import com.draribex.plugin.p2pcom.message.MessageQueue;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerListStorage;
import com.draribex.plugin.p2pcom.tracker.Tracker;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Implements PeerConnection.Observer itself, so every native callback for this connection (ICE,
 * data channel, signaling) lands on this instance.
 */
public class DraribexPeerConnection implements PeerConnection.Observer {

    /**
     * Stays null until createConnection runs, and also when that call returns early for a
     * blacklisted peer; addRemoteIceCandidate and the SDP observers dereference it.
     */
    public PeerConnection peerConnection;
    /**
     * Set by createConnection on the initiating side, or by onDataChannel on the answering side.
     */
    public DataChannel dataChannel;

    /**
     * Holds only the observer built by the latest createDataChannelObserver call; release and a
     * CLOSED ICE state close its executor.
     */
    public DraribexDataChannelObserver dataChannelObserver;
    /**
     * Static, so one native factory serves all connections; the constructor builds it only while
     * it is still null.
     */
    public static PeerConnectionFactory peerConnectionFactory;

    public P2PFactory factory;
    /**
     * Null until manageDataChannel runs, which happens only once a data channel exists.
     */
    public MessageQueue messageQueue;

    public PeerListStorage peerListStorage;
    public MyLogger logger;
    public final String peerId;

    /**
     * These five values are stored only by connect; the answering path passes its metrics straight
     * to createConnection without keeping them here.
     */
    public Date connectionDate;
    public int sameIp;
    public int sameCountry;
    public int sameRegion;
    public int sameCity;


    public DraribexPeerConnection(P2PFactory factory, Context context, String peerId) {
        this.factory = factory;
        this.peerListStorage = factory.getPeerListStorage();
        this.logger = factory.myLogger();
        this.peerId = peerId;

        // Initialization of the Factory (once)
        if (peerConnectionFactory == null){
            // The library requires PeerConnectionFactory.initialize to run before builder()
            // creates a factory, so these steps keep this order.
            PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                    .createInitializationOptions();
            PeerConnectionFactory.initialize(initializationOptions);

            peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();

            // Turns on native WebRTC logging at info level with thread ids and timestamps; the
            // setting is process-wide.
            Logging.enableLogToDebugOutput(/* LogLevel */ Logging.Severity.LS_INFO);
            Logging.enableLogThreads();
            Logging.enableLogTimeStamps();
        }
    }

    /**
     * Static accessor used inside the anonymous SdpObservers, where a bare this refers to the
     * observer rather than this connection.
     */
    public static PeerConnection getPeerConnection(DraribexPeerConnection connection) {
        return connection.peerConnection;
    }

    /**
     * Reads the same keys that onIceCandidate writes (sdpMid, sdpMLineIndex, candidate). A missing
     * key throws JSONException, which is logged, and the candidate is dropped. The peerConnection
     * field must already be set by createConnection.
     */
    public void addRemoteIceCandidate(JSONObject candidate) {
        try {
            String sdpMid = candidate.getString("sdpMid");
            int sdpMLineIndex = candidate.getInt("sdpMLineIndex");
            String canditateSdp = candidate.getString("candidate");

            IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, canditateSdp);

            peerConnection.addIceCandidate(iceCandidate);

            MyLogger.debug(C.WEBRTC, "Success in adding remote ice candidate");
        } catch (JSONException e) {
            MyLogger.error(C.WEBRTC, "WEBRTC Error adding remote ice candidate : " +  e.getMessage());
        }
    }

    /**
     * Starts only when the peer is absent from the list or not yet connected; otherwise the call
     * just logs. The description argument is null because the initiator builds its own offer.
     */
    public void connect(Date connectionDate, int sameIp, int sameCountry, int sameRegion, int sameCity) {
        MyLogger.infos(C.WEBRTC, "Initiating connection with peer : " + this.peerId);
        OtherPeerInfosStorage otherPeerInfos = this.peerListStorage.getPeerFromList(this.peerId);
        if (otherPeerInfos == null || !otherPeerInfos.isConnected()) {

            this.connectionDate = connectionDate;
            this.sameIp = sameIp;
            this.sameCountry = sameCountry;
            this.sameRegion = sameRegion;
            this.sameCity = sameCity;

            createConnection(true, this.peerId, connectionDate, sameIp, sameCountry, sameRegion, sameCity, null);
        }
    }

    /**
     * A blacklisted peerId returns before any connection is built. The description argument is the
     * remote offer SDP and is read only when initiator is false.
     */
    public void createConnection(boolean initiator, String peerId, Date date, int sameIP, int sameCountry, int sameRegion, int sameCity,
                                 String description){
        Tracker tracker = this.factory.tracker();

        if (this.factory.getBlackListStorage().hasInBlacklist(peerId)) {
            MyLogger.debug(C.WEBRTC, "Connection requested to an unreliable peer. Request ignored: " + peerId);
            return;
        }

        if (initiator) {
            //"this" will be the observer : so we have to implements the Observer interface
            this.peerConnection = peerConnectionFactory.createPeerConnection(this.factory.getPeersConnectionManager().getIceServers(), this);

            DataChannel.Init dcInit = new DataChannel.Init();
            // Ordered delivery keeps messages in the order sent; the channel label is the peerId.
            dcInit.ordered = true;
            Assertions.checkNotNull(this.peerConnection);
            this.dataChannel = this.peerConnection.createDataChannel(peerId, dcInit);

            this.dataChannel.registerObserver(createDataChannelObserver());

            // The peer is listed and this connection attached before negotiation starts, so a
            // later connect or onDataChannel lookup finds it.
            this.peerListStorage.addOrUpdateInList(peerId, date, sameIP, sameCountry, sameRegion,sameCity);
            this.peerListStorage.updatePeerConnectionInfos(this.peerId, this);

            // The queue is built over a channel that has just been created and is not necessarily
            // open yet.
            this.manageDataChannel();
        } else {
            this.peerConnection =  peerConnectionFactory.createPeerConnection(this.factory.getPeersConnectionManager().getIceServers(), this);

            OtherPeerInfosStorage otherPeerInfos = peerListStorage.getPeerFromList(peerId);

            // Marks this side first in its group when the list is empty, or holds one entry while
            // this peer was not found in it, before the offering peer is added.
            if (this.peerListStorage.getPeerList().size() == 0 || (this.peerListStorage.getPeerList().size() == 1 && otherPeerInfos == null)) {
                this.factory.getPeersConnectionManager().setFirstInGroup(true);
            }

            this.peerListStorage.addOrUpdateInList(peerId, date, sameIP, sameCountry, sameRegion, sameCity);
            this.peerListStorage.updatePeerConnectionInfos(this.peerId, this);
        }

        // Offer flow: createOffer, then onCreateSuccess sets the local description with this same
        // observer, then onSetSuccess reads it back and sends it.
        if (initiator) {
            MediaConstraints mediaConstraints = new MediaConstraints();
            // An optional constraint only, so the engine may ignore it.
            mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("VoiceActivityDetection", "true"));

            SdpObserver sdpObserver = new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    MyLogger.trace(C.WEBRTC, "Local offer created : " + sessionDescription.description);
                    // Passing this observer again means its onSetSuccess runs once the local
                    // description is applied.
                    getPeerConnection(DraribexPeerConnection.this).setLocalDescription(this, sessionDescription);
                }

                @Override
                public void onSetSuccess() {
                    MyLogger.trace(C.WEBRTC, "Local offer set successfully");

                    SessionDescription localDescription = getPeerConnection(DraribexPeerConnection.this).getLocalDescription();
                    try {
                        JSONObject descriptionJson = new JSONObject();

                        descriptionJson.put("type", "offer");
                        descriptionJson.put("sdp", localDescription.description);

                        // The offer payload carries remotePeerID, the description as {type: offer,
                        // sdp}, the four locality metrics and joinDate.
                        JSONObject payload = new JSONObject();
                        payload.put("remotePeerID", peerId);
                        payload.put("description", descriptionJson);
                        payload.put("sameIP", sameIP);
                        payload.put("sameCountry", sameCountry);
                        payload.put("sameRegion", sameRegion);
                        payload.put("sameCity", sameCity);
                        // joinDate is milliseconds since the epoch from Date.getTime; a null date
                        // throws NullPointerException here, inside the callback.
                        payload.put("joinDate", date.getTime());

                        tracker.transfer(payload);

                    } catch (JSONException e) {
                        MyLogger.error(C.WEBRTC, "Failed to handle onLocalOffer"+e);
                    }
                }

                // Failures are only logged; nothing retries, so negotiation stops for this peer.
                @Override
                public void onCreateFailure(String error) {
                    MyLogger.error(C.WEBRTC,"Failed to create local offer error:"+error);
                }

                @Override
                public void onSetFailure(String error) {
                    MyLogger.error(C.WEBRTC,"Failed to set local description error:"+error);
                }
            };

            this.peerConnection.createOffer(sdpObserver, mediaConstraints);

        } else {


            // Answer flow mirrors the offer flow: createAnswer, then set the local description,
            // then read it back and send it through the tracker.
            SdpObserver sdpObserverGetLocalDescription = new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    MyLogger.trace(C.WEBRTC, "Local answer created after offer");
                    getPeerConnection(DraribexPeerConnection.this).setLocalDescription(this, sessionDescription);
                }

                @Override
                public void onSetSuccess() {
                    MyLogger.trace(C.WEBRTC, "Set local description after receiving offer was successful");

                    SessionDescription localDescription = getPeerConnection(DraribexPeerConnection.this).getLocalDescription();
                    try {
                        JSONObject descriptionJson = new JSONObject();

                        descriptionJson.put("type", "answer");
                        descriptionJson.put("sdp", localDescription.description);

                        // The answer payload carries only remotePeerID and the description,
                        // without the locality metrics or joinDate.
                        JSONObject payload = new JSONObject();
                        payload.put("remotePeerID", peerId);
                        payload.put("description", descriptionJson);

                        tracker.transfer(payload);

                    } catch (JSONException e) {
                        MyLogger.error(C.WEBRTC, "Failed to handle onLocalOffer"+e);
                    }
                }

                @Override
                public void onCreateFailure(String error) {
                    MyLogger.error(C.WEBRTC,"Failed to create local answer error:"+error);

                }

                @Override
                public void onSetFailure(String error) {
                    MyLogger.error(C.WEBRTC,"Failed to set description error:"+error);
                }
            };

            // Observer for setRemoteDescription; only the set callbacks matter, because nothing is
            // created through it.
            SdpObserver sdpObserverEmpty = new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                }

                @Override
                public void onSetSuccess() {
                    MyLogger.trace(C.WEBRTC, "Setting remote description was successful");
                }

                @Override
                public void onCreateFailure(String error) {
                }

                @Override
                public void onSetFailure(String error) {
                    MyLogger.error(C.WEBRTC,"Failed to setting remote description error:"+error);
                }
            };

            // The raw SDP string received from the remote side is wrapped as an OFFER.
            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, description);

            MediaConstraints mediaConstraints = new MediaConstraints();

            // The remote offer is applied before createAnswer is requested, because an answer can
            // only be built against a remote offer.
            this.peerConnection.setRemoteDescription(sdpObserverEmpty, offer);
            this.peerConnection.createAnswer(sdpObserverGetLocalDescription, mediaConstraints);
        }
    }

    public DataChannel getDataChannel() {
        return this.dataChannel;
    }

    public PeerConnection getLocalConnection() {
        return this.peerConnection;
    }

    public MessageQueue getMessageQueue()
    {
        return this.messageQueue;
    }

    /**
     * Builds a new queue on each call, replacing any earlier one; it is called from the initiator
     * path and from onDataChannel.
     */
    public void manageDataChannel(){
        this.messageQueue =  new MessageQueue(this.factory, this.peerId, this.dataChannel);
    }

    /*
     *  region Interface implementation of PeerConnection Observer
     */

    @Override
    public void onDataChannel(DataChannel dataChannel) {

        // Runs on the answering side when the remote peer's channel arrives. If the peer is
        // unlisted or has no connection attached, it is disconnected. Otherwise the channel is
        // adopted, its observer registered, peerConnectedRefreshed emitted and the queue built.
        OtherPeerInfosStorage otherPeerInfos = this.peerListStorage.getPeerFromList(this.peerId);
        if (otherPeerInfos == null || otherPeerInfos.getConnection() == null) {
            factory.getPeersConnectionManager().disconnect(this.peerId);
        } else {
            this.dataChannel = dataChannel;
            this.dataChannel.registerObserver(this.createDataChannelObserver());

            // The event carries a one-element list such as [{modification: add, uuid: peerId}].
            ArrayList<HashMap<String, String>> draribexPeers = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> peer = new HashMap<String, String>();
            peer.put("modification", "add");
            peer.put("uuid", this.peerId);
            draribexPeers.add(peer);

            this.factory.getEvents().getEventsP2PLoader().emit("peerConnectedRefreshed", draribexPeers);

            this.manageDataChannel();
        }

        // Uses the lookup made before any update, so it matches the first-in-group check in
        // createConnection; it runs in both branches above.
        if (this.peerListStorage.getPeerList().size() == 0 || (this.peerListStorage.getPeerList().size() == 1 && otherPeerInfos == null)) {
            this.factory.getPeersConnectionManager().setFirstInGroup(true);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        try {
            // Keys match what addRemoteIceCandidate reads on the remote side.
            JSONObject candidate = new JSONObject();
            candidate.put("candidate", iceCandidate.sdp);
            candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            candidate.put("sdpMid", iceCandidate.sdpMid);

            JSONObject payload = new JSONObject();

            payload.put("remotePeerID", this.peerId);
            payload.put("candidate", candidate);

            // Each local candidate is relayed as soon as it is gathered rather than batched.
            this.factory.tracker().transfer(payload);

        } catch (JSONException e) {
            MyLogger.error(C.WEBRTC, "Failed to handle onIceCandidate event"+e);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        MyLogger.trace(C.WEBRTC, "WEBRTC onIceCandidatesRemoved");
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        MyLogger.trace(C.WEBRTC, "onIceConnectionChange : " + iceConnectionState);
        // On CLOSED, the observer's executor is stopped; DISCONNECTED may recover, so it is kept.
        // Nothing happens if no channel observer has been created yet.
        if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED){
            if (this.dataChannelObserver != null){
                this.dataChannelObserver.closeExecutor();
            }
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        MyLogger.trace(C.WEBRTC, "onIceConnectionReceivingChange : " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        MyLogger.trace(C.WEBRTC, "onIceGatheringChange : " + iceGatheringState);
    }

    @Override
    public void onRenegotiationNeeded() {
        MyLogger.trace(C.WEBRTC, "WEBRTC onRenegotiationNeeded");
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {

    }


    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }


    @Override
    public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        // Calls the interface's default handling before logging.
        PeerConnection.Observer.super.onSelectedCandidatePairChanged(event);

        MyLogger.trace(C.WEBRTC, "WEBRTC onSelectedCandidatePairChanged : " + event);
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        MyLogger.trace(C.WEBRTC, "onSignalingChange : " + signalingState);
    }

    @Override
    public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        PeerConnection.Observer.super.onStandardizedIceConnectionChange(iceConnectionState);

        MyLogger.trace(C.WEBRTC, "WEBRTC onStandardizedIceConnectionChange : " + iceConnectionState);
    }

    /*
     *   endregion
     */

    public void release(){
        // Only stops the executor of the latest data channel observer and does nothing when none
        // has been created.
        if (this.dataChannelObserver != null){
            this.dataChannelObserver.closeExecutor();
        }
    }

    /**
     * Replaces the connection directly, without touching the data channel or the queue.
     */
    public void setLocalConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    /**
     * Each call builds a new observer and overwrites the field, so only the latest one's executor
     * can be closed by release or onIceConnectionChange.
     */
    public final DraribexDataChannelObserver createDataChannelObserver()
    {
        this.dataChannelObserver = new DraribexDataChannelObserver(this.peerId, this.factory, this);
        return this.dataChannelObserver;
    }
}
