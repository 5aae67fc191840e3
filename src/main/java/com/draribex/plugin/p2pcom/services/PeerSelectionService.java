/*
 * Picks a peer to ask for a media segment. getPeersToAsk first applies the low-latency modes and
 * any existing subscription. Otherwise it runs broadCastRequest, which sends a fileAvailability
 * query to all peers and resolves to the uuid of a peer whose answer shows it can serve. Answers
 * arrive through a callback on another thread and are matched through broadcastResponses; each one
 * refreshes the answering peer's stored figures and triggers ScoreService.computeScore.
 * testAbonnement subscribes to a proposed peer when the client has no subscription,
 * removePeerFromRequest drops a departed peer's pending requests, and release shuts down the pool
 * that runs both futures.
 */
package com.draribex.plugin.p2pcom.services;

import com.draribex.plugin.core.models.ResultP2P;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.p2pcom.message.Callback;
import com.draribex.plugin.p2pcom.message.Message;
import com.draribex.plugin.p2pcom.models.WebRTCSendReturnValue;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerListStorage;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import java9.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks open broadcasts by broadcast id, then by the request id of each successful send, so
 * answers can be matched to the broadcast that asked for them. broadcastResponses is read and
 * changed only under this service's lock, as broadcasts, answers and peer removals run on
 * different threads.
 */
public class PeerSelectionService {
    public P2PFactory factory;
    /**
     * Maps a broadcast id to its request ids, each with its send result and whether it has been
     * answered. An inner map is created before the send and removed once every registered request
     * is answered, or when removePeerFromRequest leaves none pending.
     */
    public HashMap<String, HashMap<String, BroadcastResponse>> broadcastResponses;
    /**
     * Reset to 0 by getPeersToAsk before each broadcast; nothing shown here reads or increments
     * it.
     */
    public int selectionCount;
    public MyLogger logger;
    /**
     * Runs each broadcast and each getPeersToAsk call as its own task; once release has run,
     * submit rejects new tasks, so both methods throw instead of returning a future.
     */
    public ExecutorService executorService = Executors.newCachedThreadPool();

    public PeerSelectionService(P2PFactory factoryP2P) {
        this.factory = factoryP2P;
        this.logger = this.factory.myLogger();
        this.selectionCount = 0;
        this.broadcastResponses = new HashMap<>();
    }

    /**
     * Demarage d'un broadcast afin de trouver un pair
     * @param mediaType type de mediaType : video / audio / etc
     * @return uuidPeer
     */
    public CompletableFuture<String> broadCastRequest(String id, String mediaType, double segmentNumber, int quality, long timeout, boolean waitAll) {
        // Returned at once; it is completed later, either by the task below when no send succeeds
        // or by the answer callback.
        var future = new CompletableFuture<String>();
        executorService.submit(() -> {
            Thread.currentThread().setName("Broadcasting");
                ScoreService scoreService = factory.getScoreService();
            PeerListStorage listStorage = factory.getPeerListStorage();
            Message message = factory.getMessageService();
            String idBroadcast = UUID.randomUUID().toString();
            // The callback accepts only request ids registered under this broadcast in the loop
            // after sendAll. The last usable answer so far is kept for the end of the broadcast.
            synchronized (this) { broadcastResponses.put(idBroadcast, new HashMap<>()); }
            // Keeps the latest peer whose answer was usable, so a broadcast whose final answer is
            // negative can still return it; an empty string means none so far.
            AtomicReference<String> usablePeer = new AtomicReference<>("");
            Callback answerBroadcast =
                    (requestId, receivedFromPeer, answer) -> {
                        // Waits for the broadcast below to register its request ids, as it
                        // holds this service's lock from sendAll until they are all in.
                        synchronized (this) {
                            // An empty request id, a broadcast already removed (all answered, or
                            // closed by removePeerFromRequest) or an id not registered for this
                            // broadcast goes to the else branch below.
                            if (!requestId.equals("") && broadcastResponses.containsKey(idBroadcast)
                                    && Objects.requireNonNull(broadcastResponses.get(idBroadcast)).containsKey(requestId)) {
                                MyLogger.trace(C.PEER_SELECTION, "Answer receive to broadcast " + answer.toString());
                                Objects.requireNonNull(Objects.requireNonNull(broadcastResponses.get(idBroadcast)).get(requestId)).answered = true;
                                OtherPeerInfosStorage peer = listStorage.getPeerFromList(receivedFromPeer);
                                // Scans every registered request, including the one just marked,
                                // so the flag is true only when this answer is the last
                                // outstanding one.
                                boolean allResponsesReceived = true;
                                for (Map.Entry<String, BroadcastResponse> el : Objects.requireNonNull(broadcastResponses.get(idBroadcast)).entrySet()) {
                                    if (!el.getValue().answered) {
                                        allResponsesReceived = false;
                                        break;
                                    }
                                }
                                // With this override, an IP 1 peer always meets the r >= 1 test
                                // below and passes 20 to updatePeerFromList, whatever it reported.
                                if (peer.getIP() == 1) {
                                    // Pour un pair avec IP == 1, on force le nombre de ressources à 20
                                    try {
                                        answer.put("r", 20);
                                    } catch (JSONException e) {
                                        MyLogger.error(C.DECISION, "[DECISION] Error in broadcast : " + e.getMessage());
                                        e.printStackTrace();
                                        future.completeExceptionally(new RuntimeException("Error while reading JSON no ressource present " + e.getMessage()));
                                    }
                                }

                                // Only video answers carrying pos update the stored figures. A
                                // missing st, ste, buf or r fails the future if it is still
                                // pending, and the code still goes on to the sr check.
                                if (answer.has("pos") && mediaType.equals("video")) {
                                    try {
                                        listStorage.updatePeerFromList(receivedFromPeer, answer.getInt("pos"), answer.getInt("st"), answer.getInt("ste"), answer.getInt("buf"), answer.getInt("r"));
                                        scoreService.computeScore();

                                    } catch (JSONException e) {
                                        MyLogger.error(C.DECISION, "Error in broadcast : " + e.getMessage());
                                        e.printStackTrace();
                                        future.completeExceptionally(new RuntimeException("Error while reading JSON some infos are missing : " + e.getMessage()));
                                    }

                                }
                                try {
                                    // An answer is usable when sr is 1 or 2 and r is at least 1;
                                    // for example sr 2 with r 3 is usable, while sr 0, or r 0, is
                                    // not. A missing sr or r completes the result with an empty
                                    // string through the catch below.
                                    if ((answer.getInt("sr") == 1 || answer.getInt("sr") == 2) && answer.getInt("r") >= 1) {
                                        // On the last answer the broadcast entry is dropped and,
                                        // for video, a subscription is created if the client has
                                        // none.
                                        if (allResponsesReceived) {
                                            broadcastResponses.remove(idBroadcast);
                                            if (mediaType.equals("video")) {
                                                testAbonnement();
                                            }
                                        }
                                        usablePeer.set(receivedFromPeer);
                                        // getPeersToAsk passes waitAll false, so it gets the last
                                        // usable peer once everyone has answered. With waitAll
                                        // true, the first usable answer completes the future, and
                                        // later complete calls have no effect on a completed
                                        // future.
                                        if (waitAll || allResponsesReceived) {
                                            future.complete(receivedFromPeer);
                                        }
                                    } else {
                                        // When the last answer is not usable, the result is the
                                        // last usable peer that answered before, or "" if none.
                                        if (allResponsesReceived) {
                                            if (mediaType.equals("video")) {
                                                testAbonnement();
                                            }
                                            broadcastResponses.remove(idBroadcast);
                                            future.complete(usablePeer.get());
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    future.complete("");
                                }
                            } else {
                                MyLogger.warning(C.DECISION, "Answer receive to wrong broadcast");
                                // Completing with an empty string matters only while the future is
                                // still pending, for example when the first answer's request id
                                // was never registered; after a normal end the call is ignored.
                                future.complete("");
                            }
                        }
                    };
            // The query sent to every peer: type fileAvailability plus the video id, media type,
            // segment number and quality.
            Map<String, Object> data = new HashMap<>();
            data.put("type", "fileAvailability");
            data.put("videoID", id);
            data.put("mediaType", mediaType);
            data.put("segmentNumber", segmentNumber);
            data.put("quality", quality);
            // Without holding the lock across sendAll and the registration loop, a fast answer
            // could reach the callback before its request id is recorded and be treated as an
            // answer to a wrong broadcast.
            synchronized (this) {
                ArrayList<WebRTCSendReturnValue> sendResults = message.sendAll(new JSONObject(data), answerBroadcast);
                for (int i = 0; i < sendResults.size(); i++) {
                    // Failed sends are not registered, so they are neither waited for nor counted
                    // in allResponsesReceived.
                    if (sendResults.get(i).isSuccess()) {
                        Objects.requireNonNull(broadcastResponses.get(idBroadcast)).put(sendResults.get(i).getRequestID(), new BroadcastResponse(false, sendResults.get(i)));
                    }
                }
                // When no send succeeded no answer can arrive, so the result is an empty string at
                // once. The empty inner map remains until removePeerFromRequest treats it as
                // finished.
                if (Objects.requireNonNull(broadcastResponses.get(idBroadcast)).size() == 0) {
                    future.complete("");
                }
            }
        });
        return future;
    }

    public CompletableFuture<ResultP2P> getPeersToAsk(String id, String mediaType, double segmentNumber, int quality, long timeout){
        var future = new CompletableFuture<ResultP2P>();
        executorService.submit(() -> {
            Thread.currentThread().setName("GetPeerToAsk");
            AnalyticsService analytics = this.factory.factoryDraribex().getAnalyticsService();
            var abonnementService = this.factory.getAbonnementService();
            var settings = factory.factoryDraribex().getVariableSettings();
            var customDecision = this.factory.factoryDraribex().getCustomDecision();
            var abo = abonnementService.getClientAbonnements();

            boolean lowLatency = factory.factoryDraribex().getGeneralSettings().isLowLatency();
            String lowLatencyMode = factory.factoryDraribex().getGeneralSettings().getLowLatencyMode();
            /** En low latency push_infos / strict_seeding, pas de sélection de pair ici **/
            if(lowLatency && (lowLatencyMode.equals("push_infos") || lowLatencyMode.equals("strict_seeding"))){future.complete(new ResultP2P(false, "", "", ""));return;}
            /** On commence par tester si l'on a un abonnement */
            if(!abo.isEmpty()){
                /** On prend le premier abonement de la liste */
                MyLogger.trace( C.DECISION, "Selected by abo : "+abo.get(0).getUuid());
                // A subscription skips the broadcast entirely: the result is success with source
                // abo and no status.
                analytics.addHelpMetrics("abo");
                analytics.addHelpMetrics("S3O");
                future.complete(new ResultP2P(true, abo.get(0).getUuid(), "abo", ""));
                return;
            }
            // When subscriptions are not chosen from the broadcast, one is created up front. The
            // broadcast below still runs in either case, unless creating it throws.
            if(mediaType.equals("video") && settings.selectAbonnementFromBroadcast == false){
                /** Si on n'a pas d'abonnement on essaie d'en trouver un */
                try {
                    // The returned peer list is not used here. The effect that matters is the
                    // subscription it may create, which the abo check above finds on the next
                    // call.
                    testAbonnement();
                }catch (Exception e){
                    MyLogger.error(C.DECISION, "Error while testing abonnement : " + e.getMessage());
                    e.printStackTrace();
                    // A failure ends the call with success false and source abo, so no broadcast
                    // is sent.
                    future.complete(new ResultP2P(false, "", "abo", ""));
                    return;
                }
            }
            /** On va choisir nos peers pour le broadCast*/
            selectionCount = 0;
            analytics.addHelpMetrics("S3N");
            MyLogger.trace(C.DECISION, "Beginning Broadcast for " + mediaType + " segment " + segmentNumber + "with timeout :  " + timeout + "ms");
            try{
                // Records the number of connected peers; any failure here is ignored so that the
                // broadcast still starts.
                analytics.addHelpMetricsNbr("NBCo", factory.getPeerListService().getListByConnectedPeers().size());
            }catch (Exception e){

            }
            // With waitAll false, the broadcast ends on the last registered answer, and orTimeout
            // fails this same future with a TimeoutException after timeout ms. For example, with
            // 500 ms and two peers that never answer, the timeout branch is taken.
            broadCastRequest(id, mediaType, segmentNumber, quality, timeout, false).orTimeout(timeout, TimeUnit.MILLISECONDS)
                    .whenComplete((uuidPeer, e) -> {
                        // In low latency the result was already set at the end of the task, so
                        // here the broadcast only serves its side effects on peer figures, scores
                        // and subscriptions.
                        if(lowLatency)return;
                        MyLogger.trace(C.DECISION,  "[DECISION] Ending Brodcast for " + mediaType + " segment " + segmentNumber);
                        try {
                            if(e == null){
                                analytics.addHelpMetrics("broad");
                                analytics.addHelpMetrics("S4O+");
                                // A success with no peer means no send succeeded or no answer was
                                // usable; it still reports success true, with status no_peer.
                                if (uuidPeer == null || uuidPeer.isEmpty()) {
                                    future.complete(new ResultP2P(true, "", "broadcast", "no_peer"));
                                    return;
                                }
                                future.complete(new ResultP2P(true, uuidPeer, "broadcast", "peer_found"));

                            }else{
                                // The TimeoutException from orTimeout arrives unwrapped. JSON
                                // errors raised in the answer callback arrive as RuntimeException
                                // and take the else branch.
                                if(e instanceof TimeoutException){
                                    analytics.addHelpMetrics("S4N");
                                    /** Add help metrics for timeout */
                                    try{
                                        // maxS4N in customDecision counts timeouts and handler
                                        // errors across calls. An absent value reads as 0, so the
                                        // first timeout stores 1 and reports S4N_max 1; a
                                        // non-Integer value throws, and that error is ignored.
                                        var maxS4N = 0;

                                        if(customDecision.getData("maxS4N") != null) maxS4N = (int) customDecision.getData("maxS4N");

                                        customDecision.setData("maxS4N", maxS4N + 1);
                                        analytics.addHelpMetricsNbr("S4N_max", (int) customDecision.getData("maxS4N"));
                                    }catch(Exception exception){

                                    }
                                    MyLogger.trace(C.DECISION,  "Broadcast has timeout");
                                }else{
                                    analytics.addHelpMetrics("S4O-");
                                    MyLogger.trace(C.DECISION,  "Broadcast error : " + e);
                                }
                                analytics.addHelpMetrics("nobroad");
                                // Timeouts and other errors both end with success false and status
                                // timeout.
                                future.complete(new ResultP2P(false, "", "", "timeout"));
                            }

                        }catch (Exception exception){
                            // Reached when anything in the handler above throws; it counts toward
                            // maxS4N like a timeout but reports broadcast_error.
                            MyLogger.error(C.DECISION, "Broadcast error : "+ exception.getMessage());
                            exception.printStackTrace();
                            analytics.addHelpMetrics("S4N");
                            /** Add help metrics for broadcast error */
                            try{
                                var maxS4N = 0;

                                if(customDecision.getData("maxS4N") != null) maxS4N = (int) customDecision.getData("maxS4N");

                                customDecision.setData("maxS4N", maxS4N + 1);
                                analytics.addHelpMetricsNbr("S4N_max", (int) customDecision.getData("maxS4N"));
                            }catch(Exception ignored){

                            }
                            future.complete(new ResultP2P(false, "", "", "broadcast_error"));
                        }
                    });

            // In the remaining low-latency modes, the caller gets success false right away while
            // the broadcast keeps running; whenComplete then returns early.
            if(lowLatency)future.complete(new ResultP2P(false, "", "", ""));

        });
        return future;
    }
    /**
     * Stops accepting tasks; tasks already running still finish.
     */
    public void release(){
        if (this.executorService != null && !this.executorService.isShutdown()) {
            this.executorService.shutdown();
        }
    }

    /**
     * Drops every request sent to peer uuid from every open broadcast, so the remaining answers
     * can reach allResponsesReceived without it. A broadcast is closed when all its other requests
     * were answered or none remain, and its future is not completed here. For example, with A
     * answered and B pending, removing B closes the broadcast.
     */
    public synchronized void removePeerFromRequest(String uuid){
        ArrayList<String> broadcastIdToRemove = new ArrayList<String>();
        for(Map.Entry<String, HashMap<String, BroadcastResponse>> broadcastEntry : broadcastResponses.entrySet()) {
            String broadcastId = broadcastEntry.getKey();
            boolean isOneFinished = true;
            ArrayList<String> requestIdToRemove = new ArrayList<String>();
            for(Map.Entry<String, BroadcastResponse> requestEntry : broadcastEntry.getValue().entrySet()) {
                BroadcastResponse broadcastResponse = requestEntry.getValue();
                // Ids are collected and removed after the scan, because removing entries inside
                // the entrySet loop would throw ConcurrentModificationException.
                if(broadcastResponse.sendReturnValue.getPeerID().equals(uuid)) requestIdToRemove.add(requestEntry.getKey());
                else if(!broadcastResponse.answered) isOneFinished = false;
            }
            for (String requestId : requestIdToRemove){
                broadcastEntry.getValue().remove(requestId);
            }
            if(isOneFinished){
                broadcastIdToRemove.add(broadcastId);
            }
        }
        for(String broadcastId : broadcastIdToRemove){
            broadcastResponses.remove(broadcastId);
        }
    }
    /**
     * Acts only when the client has no subscription: it asks selectAbo for candidates and
     * subscribes to the first one with value 1.0. It returns the candidates, or an empty list when
     * a subscription already existed or none was proposed.
     */
    public ArrayList<OtherPeerInfosStorage> testAbonnement() {
        var abonnements = factory.getAbonnementService();
        ArrayList<OtherPeerInfosStorage> response = new ArrayList<>();
        if (abonnements.getClientAbonnements().size() == 0) {
            response = abonnements.selectAbo();
            if (response.size() > 0) abonnements.createAbonnement(response.get(0).getUuid(), 1.0);
        }
        return response;
    }

}
