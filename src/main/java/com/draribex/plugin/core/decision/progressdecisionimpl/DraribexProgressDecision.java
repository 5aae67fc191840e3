/*
 * Decides, on each progress update of a peer-to-peer segment download, whether to give up on the
 * peer and fall back to direct requests to the server. startDecision reads the buffer level and
 * the progress of the tracked requests, derives a segment duration, and tests a set of buffer and
 * download-time conditions; low-latency mode uses a separate, simpler rule. When fallback fires,
 * the watched peer loader is aborted and, for video, the peer's subscription is revoked. Server
 * requests are then built for either the whole segment or only its missing ranges. Along the way
 * it records analytics counters and may blacklist peers that served invalid data, disconnecting
 * them only after the request list is settled.
 */
package com.draribex.plugin.core.decision.progressdecisionimpl;

import android.net.Uri;

import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestProgression;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.core.storage.StorageCustomDecision;
import com.draribex.plugin.manifest.DASH.DraribexDashManifest;
import com.draribex.plugin.manifest.HLS.DraribexHLSManifest;
import com.draribex.plugin.manifest.DraribexManifest;
import com.draribex.plugin.manifest.DraribexSegment;
import com.draribex.plugin.p2pcom.models.Range;
import com.draribex.plugin.p2pcom.models.storage.MediaData;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.settings.VariableSettings;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * Progress-decision strategy whose single entry point is startDecision, called with the progress
 * of all requests for one input request and the map key of the request being watched.
 */
public class DraribexProgressDecision extends ProgressDecision{

    @Override
    public ArrayList<DraribexRequest> startDecision(CurrentRequestsProgress currentRequestsProgress, int index, CoreFactory coreFactory) {

        ArrayList<DraribexRequest> direct_requests = new ArrayList<DraribexRequest>();
        // Peers to disconnect are only collected here and acted on at the very end, after the
        // pending flag has been set.
        ArrayList<String> disconnections = new ArrayList<String>();

        try {

            MyLogger.debug(C.DOWNLOAD_PROGRESS, "Download progress for " + currentRequestsProgress.getInputRequest().getMediaType() + " segment " + currentRequestsProgress.getInputRequest().getIndex());
            AnalyticsService analyticsService = coreFactory.getAnalyticsService();
            GeneralSettings settings = coreFactory.getGeneralSettings();
            VariableSettings variableSettings = coreFactory.getVariableSettings();
            StorageCustomDecision customDecision = coreFactory.getCustomDecision();

            // Only video and audio downloads are judged; any other media type gets an empty list.
            if (!currentRequestsProgress.getInputRequest().getMediaType().equals("video") && !currentRequestsProgress.getInputRequest().getMediaType().equals("audio"))
                return direct_requests;

            if (currentRequestsProgress.isAbort()) return direct_requests; // Stop if Abort

            InputRequest inputRequest = currentRequestsProgress.getInputRequest();
            // Buffer length in seconds; it is compared directly with segment durations below.
            double bufferLength = coreFactory.getBufferService().getCurrentBuffer();
            DraribexRequestProgression currentRequestProgression = null;


            Conditions conds = new Conditions();
            // The origin URL is passed as both URL arguments of every server request built below.
            Uri url = inputRequest.getOriginUrl();

            // Initialize conditions
            for (Map.Entry<Integer, DraribexRequestProgression> requestProgressionEntry : currentRequestsProgress.getRequests().entrySet()) {
                currentRequestProgression = requestProgressionEntry.getValue();
                if (currentRequestProgression.isOver() && currentRequestProgression.isSuccess()) {
                    conds.anySuccess = true;
                }
                if (currentRequestProgression.getRequest().getServerType().equals("server"))
                    conds.noServer = false;
            }

            // Get duration
            int duration = inputRequest.getDuration();

            // Take the default segment duration / average
            try {
                // When the video index difference setting is 1, the duration becomes the average
                // of the last ten manifest segments (or fewer if the manifest has fewer), capped
                // by the request's own duration.
                if (Assertions.checkNotNull(coreFactory.getGeneralSettings().getIndexDiff().get("video")) == 1) {
                    DraribexManifest manifest = coreFactory.getManifestService().getManifest();
                    ArrayList<? extends DraribexSegment> segments;
                    if (coreFactory.getManifestService().getManifest().getManifestType().equals("mpd")) {
                        segments = ((DraribexDashManifest) manifest).getSegments(inputRequest.getPeriod(), inputRequest.getAdaptation(), inputRequest.getQuality());
                    } else {
                        segments = ((DraribexHLSManifest) manifest).getSegments(inputRequest.getQuality(), inputRequest.getMediaType());
                    }
                    ArrayList<Integer> playlist = new ArrayList<Integer>();
                    // Walks backwards from the final segment; with 4 segments it reads indices 3,
                    // 2, 1, 0, and with 25 it reads 24 down to 15.
                    for (int i = segments.size() - 1; i >= Math.max(segments.size() - 10, 0); i--) {
                        playlist.add(segments.get(i).getDuration());
                    }
                    int somme = 0;
                    for (int d : playlist)
                        somme += d;
                    // Integer division: durations 6, 6, 6, 4 give 22 / 4 = 5, and with a request
                    // duration of 6 the result is min(5, 6) = 5. An empty segment list gives 0, so
                    // duration becomes 0.
                    int segmentDuration = playlist.isEmpty() ? 0 : somme / playlist.size();
                    duration = Math.min(segmentDuration, inputRequest.getDuration());
                }
            } catch (Exception e) {
                // Any failure while reading the manifest leaves duration at the request's own
                // value.
                MyLogger.debug(C.DOWNLOAD_PROGRESS, "Error while getting segment duration " + e.getMessage());
                e.printStackTrace();
            }

            // These are assigned only in the non-low-latency branch; the low-latency branch
            // returns before they are read.
            boolean reasonConditions;
            boolean guardCondition;
            boolean guardDLCondition;
            boolean lowBufferCondition;
            boolean mediumBufferCondition;
            boolean longBufferCondition;
            boolean longDlCondition;

            // Non-low-latency path: any one of these seven conditions, together with a buffer
            // above 1 second and no server request yet, triggers fallback.
            if (!settings.isLowLatency()) {
                // short segments get a larger buffer margin for the guard DL condition
                double guardDLFactor = duration < 4 ? 1.3 : 1.0;

                // reason ok if the last progression reports a non-empty reason
                reasonConditions = Assertions.checkNotNull(currentRequestProgression).getProgress() != null &&
                        !currentRequestProgression.getProgress().getReason().isEmpty();

                // guard ok if the buffer is lower than 80% of the current segment duration
                guardCondition = bufferLength < 0.8 * duration;
                // the guard DL condition is ok if time is left on the download and the buffer is lower than the segment duration (130% of it for segments shorter than 4s)
                guardDLCondition = Assertions.checkNotNull(currentRequestProgression).getProgress() != null &&
                        (currentRequestProgression).getProgress().timeLeft() > 0 &&
                        bufferLength < guardDLFactor * duration;

                // the low condition is ok when the buffer is less than 2 times the segment duration and the time left is more than 90% of the current buffer
                lowBufferCondition = Assertions.checkNotNull(currentRequestProgression).getProgress() != null &&
                        bufferLength < 2 * duration &&
                        (currentRequestProgression).getProgress().timeLeft() > 0 &&
                        (currentRequestProgression).getProgress().timeLeft() > bufferLength * 0.9;

                // the medium condition is ok if the download duration is more than 2 times the segment duration and
                // the buffer is less than 3 times the segment duration and greater than 2 times the segment duration
                mediumBufferCondition = Assertions.checkNotNull(currentRequestProgression).getProgress() != null &&
                        (currentRequestProgression).getProgress().duration() > 2 * duration
                        && bufferLength < 3 * duration && bufferLength > 2 * duration;

                // the long condition is ok if the download duration is more than the segment duration
                longBufferCondition = Assertions.checkNotNull(currentRequestProgression).getProgress() != null
                        && (currentRequestProgression).getProgress().duration() > 1 * duration;

                // longDLCondition is ok if time is left on the download and the download duration is more than half the segment duration
                longDlCondition = Assertions.checkNotNull(currentRequestProgression).getProgress() != null &&
                        (currentRequestProgression).getProgress().timeLeft() > 0 &&
                        (currentRequestProgression).getProgress().duration() > 0.5 * duration;
            } else {
                // Low-latency mode judges the progression at the watched index, not the last one
                // from the loop.
                currentRequestProgression = currentRequestsProgress.getRequests().get(index);
                // An absent progress counts as an empty reason.
                String reason = Assertions.checkNotNull(currentRequestProgression).getProgress() != null ? currentRequestProgression.getProgress().getReason() : "" ;
                boolean bufferTooLow = bufferLength <= 0.70;
                // Compares elapsed milliseconds since the loader started with 110% of the
                // request's own duration, not the averaged one: a 2-second segment is too slow
                // after more than 2200 ms.
                boolean loaderTooSlow = new Date().getTime() - currentRequestProgression.getLoader().getStartDate().getTime() > inputRequest.getDuration() * 1000 * 1.1;
                // Needs no server request yet and a buffer other than exactly 1; then a non-empty
                // reason, a low buffer or a slow loader each suffices.
                boolean low_latency_condition = conds.noServer && bufferLength != 1 && (!reason.isEmpty() || bufferTooLow || loaderTooSlow);
                if (low_latency_condition) {
                    // Only a loader that is still running and not already aborted is aborted.
                    if (!currentRequestProgression.isOver() && currentRequestProgression.getLoader().isNotAborted()) {
                        currentRequestProgression.getLoader().abort();
                    }
                    // For video, the subscription to the peer that served this index is revoked
                    // and peer scores are reset.
                    if (currentRequestsProgress.getInputRequest().getMediaType().equals("video")) {
                        coreFactory.getP2P().factory.getAbonnementService().revokeAbonnement(Assertions.checkNotNull(currentRequestsProgress.getRequests().get(index)).getRequest().getPeerID());
                        coreFactory.getP2P().factory.getScoreService().resetScores();
                    }
                    ArrayList<Range> missing = new ArrayList<Range>();
                    // If nothing was delivered yet, missing stays null and the whole segment is
                    // requested. Otherwise a single range starting at the progress already sent,
                    // with no end given, is requested.
                    if (inputRequest.getProgressSent() == 0) {
                        missing = null;
                    } else {
                        Range progress = new Range(inputRequest.getProgressSent(), null);
                        missing.add(progress);
                    }
                    // Requests are built only when none are already pending for this segment.
                    if (currentRequestsProgress.NoNewRequestsPending()) {
                        if (missing == null || missing.isEmpty()) {
                            DraribexRequest new_request = new DraribexRequest(inputRequest.getMediaType(), "server", inputRequest.getIndex(), inputRequest.getQuality(), url.toString(), url.toString(), inputRequest.getResponseType());
                            direct_requests.add(new_request);
                            MyLogger.debug(C.DOWNLOAD_PROGRESS, "Low latency fallback not missing" + missing);
                        } else if (!settings.getLowLatencyMode().equals("strict_seeding")) {
                            for (Range r : missing) {
                                DraribexRequest new_request = new DraribexRequest(inputRequest.getMediaType(), "server", inputRequest.getIndex(), inputRequest.getQuality(), url.toString(), url.toString(), inputRequest.getResponseType(), r);
                                direct_requests.add(new_request);
                            }
                            MyLogger.debug(C.DOWNLOAD_PROGRESS, "Low latency fallback missing" + missing);
                        }
                    }
                }
                if (!direct_requests.isEmpty()) currentRequestsProgress.setNewRequestsPending(true);
                // Low-latency mode returns here, so the rest of the method never runs for it and
                // its disconnection list is always empty.
                return direct_requests;
            }

            // Fallback gate. Example: duration 6 and buffer 4 make guardCondition true (4 < 4.8);
            // the buffer is above 1, so fallback fires if no server request exists.
            if ((guardCondition || guardDLCondition || lowBufferCondition || mediumBufferCondition || longBufferCondition || longDlCondition || reasonConditions) && (bufferLength > 1) && conds.noServer) {
                // Logging is wrapped so that a failure while reading progress for the log does not
                // prevent the fallback.
                try {
                    MyLogger.trace(C.DOWNLOAD_PROGRESS, "Rules : " + currentRequestsProgress.getInputRequest().getMediaType() + " " + currentRequestsProgress.getInputRequest().getIndex() + "]" +
                            "guardRule: " + guardCondition + ", " +
                            "guardDLRule: " + guardDLCondition + ", " +
                            "lowRule: " + lowBufferCondition + ", " +
                            "mediumRule: " + mediumBufferCondition + ", " +
                            "longRule: " + longBufferCondition + ", " +
                            "longDLRule: " + longDlCondition + ", " +
                            "reason: " + reasonConditions +
                            ";;;;; segmentDuration/bufferLength : " + (duration / bufferLength) +
                            ";;;;; Time Left : " + (currentRequestProgression.getProgress() != null ? currentRequestProgression.getProgress().timeLeft() : -1) + "" +
                            "Bytes Loaded ! " + (currentRequestProgression.getProgress() != null ? currentRequestProgression.getProgress().getBytesLoaded() : 0) + "");
                } catch (Exception e) {
                    MyLogger.error(C.DOWNLOAD_PROGRESS, "Error getting timeLeft and bytes : " + e.getMessage());
                }

                // S5N counts every fallback; the _b and _a variants split it by broadcast and
                // non-broadcast requests.
                analyticsService.addHelpMetrics("S5N");
                try {
                    if (currentRequestsProgress.getInputRequest().isBroadcast()) {
                        analyticsService.addHelpMetrics("S5N_b");

                        // When the setting is on, a broadcast fallback also runs the peer
                        // selection service's subscription test.
                        if (variableSettings.selectAbonnementFromBroadcast) {
                            coreFactory.getP2P().factory.getPeerSelectionService().testAbonnement();
                        }
                    } else analyticsService.addHelpMetrics("S5N_a");
                } catch (Throwable e) {
                    MyLogger.error(C.DOWNLOAD_PROGRESS, "Error while seleting abo from broadcast " + e.getMessage());
                }
                try {
                    // The "-" variant counts fallbacks where the download has already run longer
                    // than the segment duration.
                    if (currentRequestProgression.getProgress() != null && currentRequestProgression.getProgress().duration() > duration) {
                        analyticsService.addHelpMetrics("S5N-");
                        if (currentRequestsProgress.getInputRequest().isBroadcast())
                            analyticsService.addHelpMetrics("S5N-_b");
                        else analyticsService.addHelpMetrics("S5N-_a");
                    }
                } catch (Throwable e) {
                    MyLogger.error(C.DOWNLOAD_PROGRESS, "Error while addin S5N- metrics " + e.getMessage());
                }
                // The request at the watched index is the one aborted, revoked and inspected from
                // here on, whatever progression drove the conditions.
                DraribexRequestProgression indexRequestProgression = currentRequestsProgress.getRequests().get(index);

                if (!Assertions.checkNotNull(indexRequestProgression).isOver()) {
                    if (indexRequestProgression.getLoader().isNotAborted()) indexRequestProgression.getLoader().abort();
                }
                if (currentRequestsProgress.getInputRequest().isBroadcast()) analyticsService.addHelpMetrics("NBFail");
                if (Objects.equals(currentRequestsProgress.getInputRequest().getMediaType(), "video")) {
                    coreFactory.getP2P().factory.getAbonnementService().revokeAbonnement(Assertions.checkNotNull(currentRequestsProgress.getRequests().get(index)).getRequest().getPeerID());
                    coreFactory.getP2P().factory.getScoreService().resetScores();
                }

                // Asks the video storage which ranges of this segment are not stored yet, keyed by
                // media type, video id, index and quality.
                ArrayList<Range> missing = coreFactory.getP2P().factory.getVideoStorage().getDataMissing(
                                Util.parseMediaType(currentRequestsProgress.getInputRequest().getMediaType()),
                                coreFactory.getGeneralSettings().getVideoID(),
                                Assertions.checkNotNull(currentRequestsProgress.getRequests().get(index)).getRequest().getIndex(),
                                Assertions.checkNotNull(currentRequestsProgress.getRequests().get(index)).getRequest().getQuality());

                // A reason of "invalid", or "disco" from a peer already blacklisted, means the
                // stored data for this segment cannot be reused.
                if (reasonConditions && (currentRequestProgression.getProgress().getReason().equals("invalid") || (currentRequestProgression.getProgress().getReason().equals("disco") && coreFactory.getP2P().factory.getBlackListStorage().hasInBlacklist(
                                currentRequestsProgress.getRequests().get(index).getRequest().getPeerID()))
                )) {
                    try {
                        // Deletes what was stored for this segment at its quality.
                        coreFactory.getP2P().factory.getVideoStorage().deleteQuality(settings.getVideoID(), MediaData.parseMediaType(currentRequestsProgress.getInputRequest().getMediaType()),
                                currentRequestsProgress.getRequests().get(index).getRequest().getQuality(),
                                currentRequestsProgress.getRequests().get(index).getRequest().getIndex());

                        // Only when the progress depth is 1 is the peer blacklisted and queued for
                        // disconnection.
                        if (currentRequestProgression.getProgress() != null && currentRequestProgression.getProgress().getDepth() == 1) {
                            coreFactory.getP2P().factory.getBlackListStorage().putBlackList(
                                    currentRequestsProgress.getRequests().get(index).getRequest().getPeerID()
                            );
                            disconnections.add(currentRequestsProgress.getRequests().get(index).getRequest().getPeerID());
                        }

                        // Marks the subscription for this segment and quality as invalid.
                        coreFactory.getP2P().factory.getSendVideoData().invalidateSubscription(
                                settings.getVideoID(),
                                currentRequestsProgress.getInputRequest().getMediaType(),
                                currentRequestsProgress.getRequests().get(index).getRequest().getIndex(),
                                currentRequestsProgress.getRequests().get(index).getRequest().getQuality());
                    } catch (Exception e) {
                        MyLogger.error("DL", "Error while removing invalid peer : " + e.getMessage());
                    }
                    // Clearing missing forces a whole-segment server request below instead of a
                    // partial one.
                    missing = null;
                }

                boolean needNewRequest = currentRequestsProgress.NoNewRequestsPending();

                // Skips the new request when guardDL holds but guard does not, unless a retry is
                // in progress. Example: duration 6, buffer 5, time left above 0 gives guard false
                // (5 >= 4.8) and guardDL true (5 < 6), so no request is made outside a retry, even
                // if other conditions also hold.
                if (needNewRequest && (!(guardDLCondition && !guardCondition) || currentRequestsProgress.isInRetry())) {
                    // Partial fallback when storage reports missing ranges; otherwise the whole
                    // segment is fetched.
                    if (missing != null && !missing.isEmpty()) {
                        MyLogger.trace(C.DOWNLOAD_PROGRESS, "[Rules : " + currentRequestsProgress.getInputRequest().getMediaType() + " " + currentRequestsProgress.getInputRequest().getIndex() + "] MISSING DATA");
                        analyticsService.addHelpMetrics("S6N");
                        try {
                            if (currentRequestsProgress.getInputRequest().isBroadcast())
                                analyticsService.addHelpMetrics("S6N_b");
                            else analyticsService.addHelpMetrics("S6N_a");
                        } catch (Exception e) {

                        }
                        try {
                            if (currentRequestProgression.getProgress() != null && currentRequestProgression.getProgress().duration() > duration) {
                                analyticsService.addHelpMetrics("S6N-");
                                if (currentRequestsProgress.getInputRequest().isBroadcast())
                                    analyticsService.addHelpMetrics("S6N-_b");
                                else analyticsService.addHelpMetrics("S6N-_a");
                            }
                        } catch (Exception e) {

                        }

                        // The reported label comes from the first true condition in this order.
                        // longDL records only a help metric and no abandon, and the unknow label
                        // is reached when only the reason condition held.
                        if (guardCondition) {
                            analyticsService.addHelpMetrics("guardPartial");
                            analyticsService.addAbandonP2P("guardPartial");
                        } else if (guardDLCondition) {
                            analyticsService.addHelpMetrics("guardDLPartial");
                            analyticsService.addAbandonP2P("guardDLPartial");
                        } else if (lowBufferCondition) {
                            analyticsService.addHelpMetrics("lowPartial");
                            analyticsService.addAbandonP2P("lowPartial");
                        } else if (mediumBufferCondition) {
                            analyticsService.addHelpMetrics("mediumPartial");
                            analyticsService.addAbandonP2P("mediumPartial");
                        } else if (longBufferCondition) {
                            analyticsService.addHelpMetrics("longPartial");
                            analyticsService.addAbandonP2P("longPartial");
                        } else if (longDlCondition) {
                            analyticsService.addHelpMetrics("longDLPartial");
                        } else {
                            analyticsService.addHelpMetrics("unknowPartial");
                            analyticsService.addAbandonP2P("unknowPartial");
                        }
                        // One server request per missing range, each carrying that range.
                        for (Range r : missing) {
                            DraribexRequest new_request = new DraribexRequest(inputRequest.getMediaType(), "server", inputRequest.getIndex(), inputRequest.getQuality(), url.toString(), url.toString(), inputRequest.getResponseType(), r);
                            direct_requests.add(new_request);
                        }
                    } else {
                        // No missing data: the whole segment is requested from the server
                        analyticsService.addHelpMetrics("S6O");
                        try {
                            if (currentRequestsProgress.getInputRequest().isBroadcast())
                                analyticsService.addHelpMetrics("S6O_b");
                            else analyticsService.addHelpMetrics("S6O_a");
                        } catch (Exception e) {

                        }
                        try {
                            if (currentRequestProgression.getProgress() != null && currentRequestProgression.getProgress().duration() > duration) {
                                analyticsService.addHelpMetrics("S6O-");
                                try {
                                    if (currentRequestsProgress.getInputRequest().isBroadcast())
                                        analyticsService.addHelpMetrics("S6O-_b");
                                    else analyticsService.addHelpMetrics("S6O-_a");
                                } catch (Exception e) {

                                }
                            }

                            // maxS6O is a running count of whole-segment fallbacks kept in the
                            // custom decision storage across calls. It starts from 0 when absent,
                            // is incremented here, and is reported as a numeric metric.
                            int maxS6O = customDecision.getData("maxS6O") != null ? (Integer) customDecision.getData("maxS6O") : 0;
                            maxS6O++;
                            customDecision.setData("maxS6O", maxS6O);
                            analyticsService.addHelpMetricsNbr("S6O_max",  (Integer) customDecision.getData("maxS6O"));
                        } catch (Exception e) {
                        }

                        MyLogger.trace(C.DOWNLOAD_PROGRESS, " rules : " + currentRequestsProgress.getInputRequest().getMediaType() + " " + currentRequestsProgress.getInputRequest().getIndex() + " NO MISSING DATA");
                        // Same precedence as the partial case, with Total labels.
                        if (guardCondition) {
                            analyticsService.addHelpMetrics("guardTotal");
                            analyticsService.addAbandonP2P("guardTotal");
                        } else if (guardDLCondition) {
                            analyticsService.addHelpMetrics("guardDLTotal");
                            analyticsService.addAbandonP2P("guardDLTotal");
                        } else if (lowBufferCondition) {
                            analyticsService.addHelpMetrics("lowTotal");
                            analyticsService.addAbandonP2P("lowTotal");
                        } else if (mediumBufferCondition) {
                            analyticsService.addHelpMetrics("mediumTotal");
                            analyticsService.addAbandonP2P("mediumTotal");
                        } else if (longBufferCondition) {
                            analyticsService.addHelpMetrics("longTotal");
                            analyticsService.addAbandonP2P("longTotal");
                        } else if (longDlCondition) {
                            analyticsService.addHelpMetrics("longDLTotal");
                        } else {
                            analyticsService.addHelpMetrics("unknowTotal");
                            analyticsService.addAbandonP2P("unknowTotal");
                        }

                        // A whole-segment request carries no range.
                        DraribexRequest new_request = new DraribexRequest(inputRequest.getMediaType(), "server", inputRequest.getIndex(), inputRequest.getQuality(), url.toString(), url.toString(), inputRequest.getResponseType());
                        direct_requests.add(new_request);
                    }
                }

            }
        } catch (Exception e) {
            // Any failure is logged; requests collected before it are still returned and still
            // mark the pending flag.
            MyLogger.error(C.DOWNLOAD_PROGRESS, e.getMessage());
            e.printStackTrace();
        }
        // Marks new requests as pending so the next progress call does not issue them again.
        if (!direct_requests.isEmpty()) currentRequestsProgress.setNewRequestsPending(true);

        // Queued blacklisted peers are disconnected after the decision, even if an exception
        // interrupted it after they were queued.
        for (String pId : disconnections) {
            coreFactory.getP2P().factory.getPeersConnectionManager().disconnect(pId);
        }

        return direct_requests;
    }
}
