/*
 * Decides, for each media segment request, whether the segment is fetched from the origin server
 * or from a peer, and returns the chosen requests through a future. startDecision wraps its work
 * in a task that reloads buffer and settings, estimates the segment duration and how many segments
 * the buffer holds, then runs a chain of checks (prevent rules, connected peers, buffer level,
 * group membership, peer selection), each of which can force HTTP. The task may reschedule itself
 * on a one-thread scheduler while the client is not yet in a group, so the future can complete
 * later. endDecision turns the selection result and earlier peer failures into one request
 * appended to the shared list. The public fields hold per-run state that both methods read and
 * write, and every run holds this object's lock.
 */
package com.draribex.plugin.core.decision.decisionimpl;

import android.text.TextUtils;

import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.P2PFailedDescription;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.ResultP2P;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.core.storage.StorageCustomDecision;
import com.draribex.plugin.manifest.DASH.DraribexDashManifest;
import com.draribex.plugin.manifest.HLS.DraribexHLSManifest;
import com.draribex.plugin.manifest.DraribexManifest;
import com.draribex.plugin.manifest.DraribexSegment;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.settings.VariableSettings;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import java9.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its working values in public instance fields rather than locals, so startDecision and
 * endDecision share them within one run; each run resets them before use.
 */
public class DraribexDecision extends StartDecision {
    /**
     * Threshold in segments of buffer: below it, with peers connected, HTTP is forced. Each run
     * reloads it from variableSettings.factorP2P, then raises it to 0.9 for segments of 4 or less.
     */
    public double p2pFactor = 0.5;
    /**
     * Set by the checks in startDecision and by the audio failure checks in endDecision; when
     * true, endDecision builds a server request whatever peer was selected.
     */
    public boolean forceHttp = false;
    /**
     * Buffer level read from the buffer service at the start of each run; it feeds the
     * segments-in-buffer ratio, the retry condition and the retry delay.
     */
    public Double currentBuffer = 5d;
    /**
     * currentBuffer divided by the estimated segment duration, for example a buffer of 6 with
     * 2-unit segments gives 3.0.
     */
    public double segmentsInBuffer = 1;
    /**
     * Holds the requests handed to the future; each run replaces it with a new list, and
     * endDecision appends to it.
     */
    public ArrayList<DraribexRequest> requests = new ArrayList<>();
    /**
     * Upper bound, in milliseconds, on the delay before a deferred retry.
     */
    public double maxStartDelay = 1000;
    /**
     * Multiplied by segmentsInBuffer both in the retry condition and in the retry delay.
     */
    public double safetyFactor = 0.9;
    /**
     * Single-thread scheduler for the deferred retries, so every retried run of the task
     * happens on this one thread and never on the caller's.
     */
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);


    /**
     * Method to take the decision of downloading a segment. It can be a GET call to an http server
     * or to another peer
     * @param inputRequest request of the segment
     */
    @Override
    public CompletableFuture<ArrayList<DraribexRequest>> startDecision(InputRequest inputRequest, CoreFactory coreFactory) {
        // Completed by whichever run reaches a final branch; a run that schedules a retry returns
        // without completing it.
        CompletableFuture<ArrayList<DraribexRequest>> future = new CompletableFuture<>();
        MyLogger.debug(C.DECISION,"Beginning DRARIBEX start decision for "+
                inputRequest.getMediaType()+" segment "+inputRequest.getIndex());

        // The lambda needs a reference to itself to reschedule, and a lambda cannot name
        // itself while it is being assigned. This holder lets it read its own reference later
        // through task.get().
        AtomicReference<Runnable> task = new AtomicReference<>();
        task.set(() -> {
            // Services and settings are fetched inside the task, so a retried run sees the
            // manifest, peers and settings as they are at that later moment.
            DraribexManifest manifest = coreFactory.getManifestService().getManifest();
            PeerInfosStorage peerInfosStorage = coreFactory.getP2P().factory.peerInfosStorage();
            GeneralSettings generalSettings = coreFactory.getGeneralSettings();
            StorageCustomDecision storageCustomDecision = coreFactory.getCustomDecision();
            AnalyticsService analyticsService = coreFactory.getAnalyticsService();
            VariableSettings variableSettings = coreFactory.getVariableSettings();
            // currentBuffer and p2pFactor are reloaded on every run, including retried runs, so
            // the short-segment override lasts only for the current run. forceHttp and the
            // request list start afresh too, so nothing an earlier decision on this object chose
            // carries into this one.
            currentBuffer = coreFactory.getBufferService().getCurrentBuffer();
            p2pFactor = variableSettings.factorP2P;
            forceHttp = false;
            requests = new ArrayList<>();
            MyLogger.trace(C.DECISION, "Buffer registered for " + inputRequest.getMediaType() +
                    " segment " + inputRequest.getIndex() + " : " + currentBuffer);

            int currentSegmentDuration;
            try {

                ArrayList<? extends DraribexSegment> segments;

                // An "mpd" manifest is treated as DASH and any other type as HLS; a failed cast or
                // any other exception in this block falls back to the request's own duration.
                if (coreFactory.getManifestService().getManifest().getManifestType().equals("mpd")) {
                    segments = ((DraribexDashManifest) manifest).getSegments(inputRequest.getPeriod(),
                            inputRequest.getAdaptation(),
                            inputRequest.getQuality());
                } else {
                    segments = ((DraribexHLSManifest) manifest).getSegments(inputRequest.getQuality(), inputRequest.getMediaType());
                }


                int durationSum = 0;
                int counter = 0;

                // Walks back over at most the last ten segments, for example 25 segments gives i
                // from 24 down to 15. An empty list leaves counter at zero; the float division
                // then gives NaN, Math.round turns it into 0, and no exception reaches the
                // fallback.
                for (int i = segments.size() - 1; i >= Math.max(segments.size() - 10, 0); i--) {
                    durationSum += segments.get(i).getDuration();
                    counter++;
                }

                // Average of those durations, capped by the requested segment's duration and
                // rounded, for example 2, 2 and 3 give 7 / 3 = 2.33, min with 4 gives 2.33,
                // rounded to 2.
                currentSegmentDuration = Math.round(Math.min((durationSum * 1.0f / counter), inputRequest.getDuration()));

            } catch (Exception e) {
                currentSegmentDuration = inputRequest.getDuration();
            }
            MyLogger.trace(C.DECISION, "Segment duration compute for " + inputRequest.getMediaType() +
                    " segment " + inputRequest.getIndex() + " : " + currentSegmentDuration);

            // currentBuffer is a Double, so this is a floating division; a buffer of 3 with 4-unit
            // segments gives 0.75.
            segmentsInBuffer = (currentBuffer / currentSegmentDuration);

            // With short segments a higher threshold forces HTTP sooner: 0.75 segments passes the
            // default 0.5 but fails 0.9.
            if (currentSegmentDuration  <= 4) {
                p2pFactor = 0.9;
            }

            // Non-video media goes straight to the origin server.
            if (!inputRequest.getMediaType().equals("video")) {
                // Server requests pass the origin URL in both URL positions, together with the
                // response type and byte range.
                DraribexRequest draribexRequest = new DraribexRequest(inputRequest.getMediaType(), "server",
                        inputRequest.getIndex(), inputRequest.getQuality(),
                        inputRequest.getOriginUrl().toString(),
                        inputRequest.getOriginUrl().toString(),
                        inputRequest.getResponseType(),
                        inputRequest.getRange());
                requests.add(draribexRequest);
                // Non-video requests complete the future synchronously on the first run.
                future.complete(requests);
            } else {
                MyLogger.trace(C.DECISION, "Init variables for " + inputRequest.getMediaType() + " segment " + inputRequest.getIndex());


                //getRepresentation
                if (inputRequest.getMediaType().equals("video")) {
                    // Records the video quality and its bitrate, truncated to int, in the custom
                    // decision storage.
                    coreFactory.getCustomDecision().setData("videoQuality", inputRequest.getQuality());
                    coreFactory.getCustomDecision().setData("videoBitrate", (int) coreFactory.getManifestService().getManifest().getBitrate(inputRequest.getPeriod(),
                            inputRequest.getAdaptation(), inputRequest.getQuality(), inputRequest.getMediaType()));
                } else if (inputRequest.getMediaType().equals("audio")) {
                    coreFactory.getCustomDecision().setData("audioQuality", inputRequest.getQuality());
                }

                // Starts as true, so a JSONException while building the object leaves P2P allowed;
                // only an explicit false from validatePrevents forces HTTP.
                boolean returnValidatePreventsData = true;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("url", inputRequest.getOriginUrl());
                    jsonObject.put("segment", inputRequest.getIndex());

                    returnValidatePreventsData = generalSettings.validatePrevents(jsonObject);

                } catch (JSONException ignore) {}

                if (!returnValidatePreventsData) {
                    forceHttp = true;
                }


                MyLogger.trace(C.DECISION, "Starting P2P Selection for " + inputRequest.getMediaType() + " segment " + inputRequest.getIndex());

                // Stores the index as segmentNumber1 plus the media type; endDecision later stores
                // it as segmentNumber2.
                coreFactory.getCustomDecision().setData("segmentNumber1" + inputRequest.getMediaType(), inputRequest.getIndex());
                //Picking Method
                try {


                    //Decision of P2P 1
                    int numberOfPeerConnected = coreFactory.getP2P().factory.getPeerListService().getNbrConnectedPeers();
                    // With no connected peers HTTP is forced at once, and the S1N or S1O metric
                    // records which case applied.
                    if (numberOfPeerConnected == 0) {
                        forceHttp = true;
                        analyticsService.addHelpMetrics("S1N");
                    } else {
                        analyticsService.addHelpMetrics("S1O");
                        analyticsService.addHelpMetricsNbr("S1O_data", numberOfPeerConnected);
                    }

                    //Decision of P2P 2, on the buffer level; without connected peers only the counters are updated
                    try {
                        // The maxS2N and maxS2O counters live in the custom decision storage and
                        // grow across decisions; without peers only they change, because HTTP is
                        // already forced.
                        if (numberOfPeerConnected == 0) {
                            if (segmentsInBuffer < p2pFactor) {
                                // A missing entry reads as 0, so the first increment stores 1.
                                storageCustomDecision.setData("maxS2N", (storageCustomDecision.getData("maxS2N") != null ? (int) storageCustomDecision.getData("maxS2N") : 0) + 1);
                            } else {
                                storageCustomDecision.setData("maxS2O", (storageCustomDecision.getData("maxS2O") != null ? (int) storageCustomDecision.getData("maxS2O") : 0) + 1);
                            }
                        } else if (segmentsInBuffer < p2pFactor) {
                            forceHttp = true;
                            analyticsService.addHelpMetrics("S2N");
                            try {
                                // The cast truncates, so 0.75 segments is reported as 0.
                                analyticsService.addHelpMetricsNbr("S2N_data", (int) segmentsInBuffer);
                                storageCustomDecision.setData("maxS2N", (storageCustomDecision.getData("maxS2N") != null ? (int) storageCustomDecision.getData("maxS2N") : 0) + 1);
                            } catch (Exception e) {
                                MyLogger.error(C.DECISION, e.getMessage());
                            }
                        } else {
                            analyticsService.addHelpMetrics("S2O");
                            try {
                                analyticsService.addHelpMetricsNbr("S2O_data", (int) segmentsInBuffer);

                                storageCustomDecision.setData("maxS2O", (storageCustomDecision.getData("maxS2O") != null ? (int) storageCustomDecision.getData("maxS2O") : 0) + 1);
                            } catch (Exception e) {
                                MyLogger.error(C.DECISION, e.getMessage());
                            }
                        }

                        // S2N_count holds the maxS2N count. The ratio is that count as a percentage of
                        // all counted decisions. For example, maxS2N 3 and maxS2O 9 give 3 * 100 /
                        // 12 = 25.
                        int S2N_count = (storageCustomDecision.getData("maxS2N") != null ? (int) storageCustomDecision.getData("maxS2N") : 0);
                        int S2_total = S2N_count + (storageCustomDecision.getData("maxS2O") != null ? (int) storageCustomDecision.getData("maxS2O") : 0);
                        int S2_ratio = 0;
                        if (S2_total > 0) {
                            S2_ratio = Math.round(S2N_count * 100f / S2_total);
                        }

                        // The ratio is sent to analytics; any exception in this block is
                        // swallowed, so analytics or storage errors do not stop the decision.
                        analyticsService.addBufferFactor(S2_ratio);
                    } catch (Exception ignore) {
                    }


                    try {
                        // Seeder status uses a band: it turns on at or above factorHighSeeder, off
                        // at or below factorLowSeeder, and keeps its previous value in between.
                        // With bounds 3 and 1, a value of 2 changes nothing. The flag lives on the
                        // shared variableSettings object.
                        boolean prevSeeder = variableSettings.isSeeder;

                        if (segmentsInBuffer >= variableSettings.factorHighSeeder) {
                            variableSettings.isSeeder = true;
                        } else if (segmentsInBuffer <= variableSettings.factorLowSeeder) {
                            variableSettings.isSeeder = false;
                        }
                        if (prevSeeder != variableSettings.isSeeder){
                            MyLogger.debug(C.DECISION, "Is Seeder ?" + variableSettings.isSeeder);

                        }
                    } catch (Exception ignore) {
                    }

                    //Response Compting

                    if (forceHttp) {
                        // An empty, unsuccessful ResultP2P has no peer, so endDecision builds a
                        // server request for it.
                        analyticsService.addHelpMetrics("http");

                        ResultP2P resultP2P = new ResultP2P(false, "", "", "");
                        endDecision(inputRequest, coreFactory, resultP2P);

                        future.complete(requests);
                        return;
                    }

                    // An empty group name or "waiting..." both mean the client is not in a group
                    // yet.
                    if (coreFactory.getP2P().getMyGroup().equals("") || coreFactory.getP2P().getMyGroup().equals("waiting...") || forceHttp) {

                        // not yet in a group: retry the decision later while the buffer allows it
                        if (generalSettings.isP2pOptimizedStart() && !peerInfosStorage.isHasBeenInGroup()
                                && currentBuffer > (safetyFactor * segmentsInBuffer) && inputRequest.getMediaType().equals("video")) {

                            // The delay is min(maxStartDelay, currentBuffer - safetyFactor *
                            // segmentsInBuffer) in milliseconds, truncated to long. For example, a
                            // buffer of 12 with 2-unit segments gives 12 - 0.9 * 6 = 6.6, so 6 ms.
                            // The retry reruns the whole task under this object's lock, resetting
                            // every field, and may defer again while the same conditions hold.
                            scheduler.schedule(() -> { synchronized (this) { task.get().run(); } }, (long) Math.min(maxStartDelay, (currentBuffer - (safetyFactor * segmentsInBuffer))), TimeUnit.MILLISECONDS);

                            // Returning here leaves the future pending until a later run completes
                            // it.
                            return;
                        }
                        MyLogger.trace(C.DECISION, "No group for " + inputRequest.getMediaType() + " segment " + inputRequest.getIndex());

                        analyticsService.addHelpMetrics("http");
                        // Separates a client that lost its group from one that has never joined.
                        if (peerInfosStorage.isHasBeenInGroup()) {
                            analyticsService.addHelpMetrics("http_nogroup");
                        } else {
                            analyticsService.addHelpMetrics("http_nogroup_init");

                        }
                        ResultP2P resultP2P = new ResultP2P(false, "", "", "");
                        endDecision(inputRequest, coreFactory, resultP2P);

                        future.complete(requests);
                        return;
                    }


                    MyLogger.trace(C.DECISION, "Starting getPeersToAsk for " + inputRequest.getMediaType() + " segment " + inputRequest.getIndex());

                    try {
                        // NSbef and NSaft record whether a subscription for this segment exists
                        // before and after peer selection.
                        if (coreFactory.getP2P().factory.getSendVideoData().hasSubscriptionForSegment(inputRequest.getMediaType(), inputRequest.getIndex())) {
                            analyticsService.addHelpMetrics("NSbef");
                        }
                    } catch (Exception ignore) {
                    }

                    // The last argument is min(1000, min(segmentsInBuffer, currentBuffer) / 4 *
                    // 1000), rounded. For example, 3 segments and a buffer of 6 give 750, and 6
                    // segments give 1500, capped to 1000. The get() call blocks this thread, the
                    // caller's or the scheduler's, until selection completes.
                    ResultP2P resultP2P = coreFactory.getP2P().factory.getPeerSelectionService().getPeersToAsk(generalSettings.getVideoID(),
                            inputRequest.getMediaType(),
                            inputRequest.getIndex(),
                            inputRequest.getQuality(),
                            Math.round((Math.min(1000, Math.min(segmentsInBuffer, currentBuffer) / 4 * 1000))))
                            .get();

                    MyLogger.trace(C.DECISION, "Ending getPeersToAsk for " + inputRequest.getMediaType() + " segment " + inputRequest.getIndex());

                    try {
                        if (coreFactory.getP2P().factory.getSendVideoData().hasSubscriptionForSegment(inputRequest.getMediaType(), inputRequest.getIndex())) {
                            analyticsService.addHelpMetrics("NSaft");
                        }
                    } catch (Exception ignore) {
                    }

                    //Result
                    if (!resultP2P.isSuccess()) {
                        // A failed selection clears the stored peer attribution.
                        storageCustomDecision.setData("peerAttributions", "");

                        analyticsService.addHelpMetrics("http");
                        int connectedPeersCount = 0;
                        try {
                            // If counting peers throws, the error is logged and the count stays 0,
                            // so the failure is reported as http_nopeerco.
                            connectedPeersCount = coreFactory.getP2P().factory.getPeerListService().getListByConnectedPeers().size();
                            if (variableSettings.selectAbonnementFromBroadcast) {
                                coreFactory.getP2P().factory.getPeerSelectionService().testAbonnement();
                            }

                        } catch (Exception e) {
                            MyLogger.error(C.DECISION, "Error estimating number of numberOfPeerConnected : " + e.getMessage());
                            e.printStackTrace();
                        }

                        if (connectedPeersCount > 0) {
                            String errorMsg;
                            // A non-empty reason is appended to the metric name, so both the plain
                            // and the detailed metric are recorded.
                            if (!resultP2P.getReason().isEmpty()) {
                                errorMsg = "http_nopeerres" + resultP2P.getReason();
                            } else {
                                errorMsg = "http_nopeerres";
                            }
                            analyticsService.addHelpMetrics("http_nopeerres");
                            analyticsService.addHelpMetrics(errorMsg);

                        } else {
                            analyticsService.addHelpMetrics("http_nopeerco");
                        }
                    } else {
                        // A successful selection stores the chosen peer, and a "broadcast" result
                        // marks the input request as broadcast.
                        storageCustomDecision.setData("peerAttributions", resultP2P.getPeer());
                        if (resultP2P.getType().equals("broadcast")) {
                            inputRequest.setBroadcast(true);
                        }
                    }

                    MyLogger.trace(C.DECISION, "Begin the end decision process for " + inputRequest.getMediaType() + " segment " + inputRequest.getIndex());

                    // endDecision runs for both failed and successful selections; it chooses the
                    // server whenever the result's peer is empty or forceHttp is set.
                    endDecision(inputRequest, coreFactory, resultP2P);

                    MyLogger.trace(C.DECISION, "Ending the  end decision process for " + inputRequest.getMediaType() + " segment " + inputRequest.getIndex());


                    future.complete(requests);
                    return;
                } catch (Exception e) {

                    // Any exception in the selection flow, including a failed get(), is logged and
                    // counted, and control falls through to a plain server request.
                    MyLogger.error(C.DECISION, "Error taking Draribex decision : " + e + ": " + Util.getStackTraceAsString(e));
                    analyticsService.addHelpMetrics("http");
                    analyticsService.addHelpMetrics("http_error_decision_android");
                }

                // Clears anything endDecision may have appended before the exception, so the
                // future receives exactly one server request.
                requests.clear();

                DraribexRequest draribexRequest = new DraribexRequest(inputRequest.getMediaType(), "server",
                        inputRequest.getIndex(), inputRequest.getQuality(),
                        inputRequest.getOriginUrl().toString(),
                        inputRequest.getOriginUrl().toString(),
                        inputRequest.getResponseType(),
                        inputRequest.getRange());
                requests.add(draribexRequest);
                future.complete(requests);
            }
        });
        // The first run happens synchronously on the caller's thread. The returned future is
        // therefore either already complete or waiting for a scheduled retry. Runs hold this
        // decision's lock, so a retried run and a new decision on the same object take turns on
        // its fields.
        synchronized (this) { task.get().run(); }



        // Logged after the first run even when the decision was deferred and the future is still
        // pending.
        MyLogger.trace(C.DECISION, "Ending start DRARIBEX decision for " + inputRequest.getMediaType() + " segment " + inputRequest.getIndex());

        return future;
    }

    /**
     * To finish the decision, can be based on the peer selected or not. When not peer selected, the download
     * will be made with a GET http to the origin url
     *
     * @param inputRequest request of the segment
     * @param coreFactory  factory giving access to the services
     * @param resultP2P    response from the selection
     */
    public final void endDecision(InputRequest inputRequest, CoreFactory coreFactory, ResultP2P resultP2P) {
        DraribexRequest draribexRequest;
        // Reads and writes the shared fields of the current run; callers hold this object's lock,
        // as every call in startDecision runs inside a locked task.
        GeneralSettings generalSettings = coreFactory.getGeneralSettings();
        StorageCustomDecision storageCustomDecision = coreFactory.getCustomDecision();
        AnalyticsService analyticsService = coreFactory.getAnalyticsService();


        // Records the segment index and the result type per media type, for example
        // segmentNumber2video and lastSelectedPeervideo.
        storageCustomDecision.setData("segmentNumber2" + inputRequest.getMediaType(), inputRequest.getIndex());
        storageCustomDecision.setData("lastSelectedPeer" + inputRequest.getMediaType(), resultP2P.getType());

        // Reads the last peer failure recorded for this media type; when none is stored, both
        // failure branches are skipped.
        P2PFailedDescription lastFailed = (P2PFailedDescription) storageCustomDecision.getData("lastFailed" + inputRequest.getMediaType());

        // The failure checks run only when the failed peer is the peer just selected.
        if (lastFailed != null &&
                lastFailed.getPeer().equals(resultP2P.getPeer()) &&
                inputRequest.getMediaType().equals("video")) {



            // For video, each matching failure revokes that peer's subscription and resets the
            // scores. Several conditions can match, so revocation can happen more than once, and
            // forceHttp is not changed, so this call still builds its request from resultP2P.
            if (lastFailed.getReason().equals("quality") &&
                    lastFailed.getIndex() == inputRequest.getIndex()) {
                coreFactory.getP2P().factory.getAbonnementService().revokeAbonnement(lastFailed.getPeer());
                coreFactory.getP2P().factory.getScoreService().resetScores();
            }
            // An "after" failure counts when it was for this index and quality, or, below, when
            // its after value lies beyond this index.
            if (lastFailed.getReason().equals("after")
                    && lastFailed.getIndex() == inputRequest.getIndex()
                    && lastFailed.getQuality() == inputRequest.getQuality()) {
                coreFactory.getP2P().factory.getAbonnementService().revokeAbonnement(lastFailed.getPeer());
                coreFactory.getP2P().factory.getScoreService().resetScores();
            }
            if (lastFailed.getReason().equals("after")
                    && lastFailed.getAfter() > inputRequest.getIndex()) {
                coreFactory.getP2P().factory.getAbonnementService().revokeAbonnement(lastFailed.getPeer());
                coreFactory.getP2P().factory.getScoreService().resetScores();
            }
            // A "before" failure counts regardless of index.
            if (lastFailed.getReason().equals("before")) {
                coreFactory.getP2P().factory.getAbonnementService().revokeAbonnement(lastFailed.getPeer());
                coreFactory.getP2P().factory.getScoreService().resetScores();
            }
            if (lastFailed.getReason().equals("loop")
                    && lastFailed.getIndex() == inputRequest.getIndex()) {
                coreFactory.getP2P().factory.getAbonnementService().revokeAbonnement(lastFailed.getPeer());
                coreFactory.getP2P().factory.getScoreService().resetScores();
            }
        } else if (lastFailed != null &&
                lastFailed.getPeer().equals(resultP2P.getPeer()) &&
                inputRequest.getMediaType().equals("audio")) {

            // For audio, matching failures force HTTP instead of revoking. A "quality" failure
            // counts when its index is at most five below this one, for example index 20 matches
            // failures at 15 or later.
            if (lastFailed.getReason().equals("quality") &&
                    lastFailed.getIndex() >= inputRequest.getIndex() - 5.0) {
                forceHttp = true;
            }
            if (lastFailed.getReason().equals("after")
                    && lastFailed.getIndex() == inputRequest.getIndex()
                    && lastFailed.getQuality() == inputRequest.getQuality()) {
                forceHttp = true;
            }
            if (lastFailed.getReason().equals("after")
                    && lastFailed.getAfter() > inputRequest.getIndex()) {
                forceHttp = true;
            }
            if (lastFailed.getReason().equals("before")) {
                forceHttp = true;
            }
            // Unlike the video check, an audio "loop" failure forces HTTP at any index.
            if (lastFailed.getReason().equals("loop")) {
                forceHttp = true;
            }
        }


        // Metrics only. The comparison uses <=, while startDecision forces HTTP only below the
        // threshold, so a ratio equal to p2pFactor is reported here but was not forced. Only a
        // null peer counts as missing here, whereas the choice below also treats an empty peer as
        // missing.
        if (segmentsInBuffer <= p2pFactor && resultP2P.getPeer() == null) {
            analyticsService.addHelpMetrics("http_nob_nop");
        } else if (segmentsInBuffer <= p2pFactor) {
            analyticsService.addHelpMetrics("http_nobuffer");
        } else if (resultP2P.getPeer() == null) {
            analyticsService.addHelpMetrics("http_nopeer");
        }

        MyLogger.trace(C.DECISION, "Peer Selected : " + resultP2P.getPeer() + ", Segment in buffer : " + segmentsInBuffer + ", force HTTP : " + forceHttp);

        // TextUtils.isEmpty covers both a null and an empty peer, so the empty results built for
        // forced HTTP land here.
        if (TextUtils.isEmpty(resultP2P.getPeer()) || forceHttp) {
            draribexRequest = new DraribexRequest(inputRequest.getMediaType(), "server",
                    inputRequest.getIndex(), inputRequest.getQuality(),
                    inputRequest.getOriginUrl().toString(),
                    inputRequest.getOriginUrl().toString(),
                    inputRequest.getResponseType(),
                    inputRequest.getRange());
            MyLogger.trace(C.DECISION, "HTTP Selected during end decision process for" + inputRequest.getMediaType() + ", " + inputRequest.getIndex() + " " + new Date());
            // The low-latency "push_infos" mode only adds a log line; the request built is the
            // same.
            if (generalSettings.isLowLatency() &&
                    generalSettings.getLowLatencyMode().equals("push_infos")) {
                MyLogger.trace(C.DECISION, "Low latency and push_infos mode");
            }
        } else {
            // Peer requests put the peer string where server requests repeat the origin URL, and
            // pass no byte range.
            draribexRequest = new DraribexRequest(inputRequest.getMediaType(), "peer", inputRequest.getIndex(),
                    inputRequest.getQuality(),
                    inputRequest.getOriginUrl().toString(),
                    resultP2P.getPeer(),
                    inputRequest.getResponseType());
            MyLogger.trace(C.DECISION, "P2P Selected during end decision process for" + inputRequest.getMediaType() + ", " + inputRequest.getIndex() + " " + new Date());
        }

        // The request is appended to this run's list.
        requests.add(draribexRequest);
    }
}
