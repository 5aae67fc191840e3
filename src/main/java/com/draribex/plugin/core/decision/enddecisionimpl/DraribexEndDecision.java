/*
 * Runs after a media segment's requests finish and turns their outcome into peer-to-peer state.
 * For a fully received video segment, it sums the bandwidth measured by the segment's non-storage
 * requests. It then derives upload capacity and sendable segments from the manifest bitrate and
 * adds the segment's duration to the downloaded total. Finally it decides whether to ask the P2P
 * layer for a group: again when quality drifted from the group target or peers are scarce, or for
 * the first time when no group exists. State carries between calls in PeerInfosStorage and in the
 * custom-decision keys "missedTargetQuality" and "lastGroupRequest". Audio segments only record
 * their number.
 */
package com.draribex.plugin.core.decision.enddecisionimpl;

import android.text.TextUtils;

import com.draribex.plugin.core.Download.DataSelectionResult;
import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestProgression;
import com.draribex.plugin.core.storage.StorageCustomDecision;
import com.draribex.plugin.manifest.DraribexManifest;
import com.draribex.plugin.p2pcom.DraribexP2P;
import com.draribex.plugin.p2pcom.services.PeerListService;
import com.draribex.plugin.p2pcom.storage.BlackListStorage;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class DraribexEndDecision extends EndDecision {


    @Override
    public ArrayList<DraribexRequest> startDecision(CurrentRequestsProgress currentRequestsProgress, DataSelectionResult dataSelectionResult, CoreFactory factory){
        MyLogger.trace(C.DECISION,"Starting DRARIBEX end decision for "+currentRequestsProgress.getInputRequest().getMediaType()+" segment "+currentRequestsProgress.getInputRequest().getIndex());

        DraribexP2P p2p = factory.getP2P();
        PeerInfosStorage peerInfosStorage = p2p.factory.peerInfosStorage();
        DraribexManifest manifest = p2p.factory.factoryDraribex().getManifestService().getManifest();
        InputRequest request = currentRequestsProgress.getInputRequest();
        PeerListService peerListService = factory.getP2P().factory.getPeerListService();
        GeneralSettings settings = factory.getGeneralSettings();
        int videoLength = peerInfosStorage.getVideoDurationDownloaded();
        StorageCustomDecision customDecision = factory.getCustomDecision();

        // Only video segments whose data selection reports allOver update bandwidth, bitrate and
        // group state; a partial video segment falls through to the final log.
        if (request.getMediaType().equals("video")) {
            if (dataSelectionResult.allOver) {

                long estimatedDownload = 0;
                boolean hasCDNRequest = false;
                int quality = request.getQuality();
                peerInfosStorage.setSegmentNumber(request.getRealNumber());

                // Requests served from "storage" are skipped, so local hits neither add to the
                // bandwidth sum nor count as CDN traffic; a request without a result adds nothing.
                for(Map.Entry<Integer, DraribexRequestProgression> entry:currentRequestsProgress.getRequests().entrySet()){
                    DraribexRequestProgression cur = entry.getValue();

                    if(!cur.getRequest().getServerType().equals("storage")) {

                        if (cur.getResult() != null) {
                            estimatedDownload+=cur.getResult().estimatedBandwidth();
                        }

                        if(cur.getRequest().getServerType().equals("server")){
                            hasCDNRequest = true;
                        }
                    }

                }
                // Download and upload are re-estimated only when a "server" request took part in
                // this segment; otherwise the stored values from earlier segments are kept.
                if (hasCDNRequest) {
                    // Upload capacity is estimated from the measured download bandwidth
                    peerInfosStorage.setDownload(estimatedDownload);
                    peerInfosStorage.setUpload(estimatedDownload * .8 * settings.getMaxUploadPercent() );
                }


                MyLogger.infos(C.DECISION,"Getting Manifest Bitrate for: "+request.getPeriod()+" "+request.getAdaptation()+" "+request.getQuality()+" "+request.getMediaType());
                long bitrate = manifest.getBitrate(request.getPeriod(), request.getAdaptation(), request.getQuality(), request.getMediaType());
                // Divides the stored upload by the manifest bitrate and floors the ratio to two
                // decimal places, for example 3,000,000 over 1,000,000 gives 3.0.
                double sendableSegments = Math.floor((peerInfosStorage.getUpload() / bitrate) * 100) / 100;
                // With a zero upload percentage the previous sendable-segments value is left as it
                // is.
                if (settings.getMaxUploadPercent() > 0) {
                    peerInfosStorage.setSendableSegments(sendableSegments);
                }
                peerInfosStorage.setBitrate(bitrate);

                MyLogger.trace(C.DECISION, "Current sendable segments : " + peerInfosStorage.getSendableSegments());
                MyLogger.trace(C.DECISION, "Current bitrate : " + peerInfosStorage.getBitrate());

                videoLength += request.getDuration();
                peerInfosStorage.setVideoDurationDownloaded(videoLength);
                MyLogger.trace(C.DECISION, "Current video duration downloaded  : " + peerInfosStorage.getVideoDurationDownloaded());


                MyLogger.trace(C.DECISION,"Group verification");

                // Reaching the group's target quality while in a group clears the missed-quality
                // counter.
                if ((quality == factory.getP2P().factory.peerInfosStorage().getGroupTargetQuality() && !TextUtils.isEmpty(factory.getP2P().factory.peerInfosStorage().getGroup()))) {
                    factory.getCustomDecision().setData("missedTargetQuality", 0);
                }

                BlackListStorage blackListStorage = factory.getP2P().factory.getBlackListStorage();
                // Old blacklist entries are erased before the blacklist is read for the re-request
                // below.
                blackListStorage.eraseOld();

                Date lastGroupDate = (Date) customDecision.getData("lastGroupRequest");

                // Too few connected peers since the last group request: ask for a new group
                if (customDecision.getData("lastGroupRequest") != null && ((new Date().getTime() - lastGroupDate.getTime()) > 25000 && peerListService.getListByConnectedPeers().size() < 5)) {
                    if (!factory.getAnalyticsService().p2pLastPeriod()) {
                        peerInfosStorage.setMustReaffectGroup(true);
                    }
                    if (peerListService.getListByConnectedPeers().size() == 0) {
                        peerInfosStorage.setMustReaffectGroup(true);
                    }
                }

                // This check must follow the one above, because the P2P flag is reset right after.
                // P2P activity backdates the last request by 12,500 ms (25 / 2 × 1000), so the
                // 25,000 ms check above can fire again after 12.5 more seconds instead of 25.
                if (factory.getAnalyticsService().p2pLastPeriod()) {
                    customDecision.setData("lastGroupRequest", new Date(new Date().getTime() - Math.round((25 / 2f) * 1000)));
                }
                factory.getAnalyticsService().resetP2PLastPeriod();

                // A re-request is sent when the segment's quality differs from the group target
                // while a group is set, or when the reaffect flag was raised above or earlier.
                if ((quality != peerInfosStorage.getGroupTargetQuality() && !TextUtils.isEmpty(factory.getP2P().getMyGroup())) || peerInfosStorage.isMustReaffectGroup()) {
                    customDecision.setData("missedTargetQuality", ((customDecision.getData("missedTargetQuality") != null ? (int) customDecision.getData("missedTargetQuality") : 0)) + request.getDuration());

                    if (peerInfosStorage.getUpload() == 0) {
                        peerInfosStorage.setUpload(Math.min(estimatedDownload / 3,15000000L));
                    }
                    MyLogger.trace(C.DECISION, "Estimated upload bandwith : " + peerInfosStorage.getUpload()+"bps");

                    // When shouldSend is false the peer advertises an upload of 0 but still
                    // reports its download.
                    if(factory.getGeneralSettings().shouldSend(factory)) {
                        factory.getP2P().groupRequest(bitrate, request.getQuality(), peerInfosStorage.getUpload(), peerInfosStorage.getDownload(), factory.getP2P().getMySegmentNumber(), blackListStorage.getBlackList());
                    }else{
                        factory.getP2P().groupRequest(bitrate, request.getQuality(), 0d, peerInfosStorage.getDownload(), factory.getP2P().getMySegmentNumber(), blackListStorage.getBlackList());
                    }
                    // The counter and timestamp are reset after sending, which restarts the 25,000
                    // ms window checked above.
                    customDecision.setData("missedTargetQuality", 0);
                    customDecision.setData("lastGroupRequest", new Date());

                    peerInfosStorage.setMustReaffectGroup(false);
                }

                // By Java precedence this reads as (at least 5 of downloaded duration and no
                // group) or (an empty group and P2P activated).
                if ( (videoLength >= 5 && factory.getP2P().getMyGroup() == null) || factory.getP2P().getMyGroup().isEmpty() && factory.getGeneralSettings().isP2pActivated())
                {
                    MyLogger.trace(C.DECISION, "Sending initial group request");

                    if (peerInfosStorage.getUpload() == 0) {
                        // As for the re-request above, a third of the download, capped at
                        // 15,000,000. For example, 30,000,000 gives 10,000,000.
                        peerInfosStorage.setUpload(Math.min(estimatedDownload / 3,15000000L));
                    }
                    MyLogger.trace(C.DECISION, "Estimated upload bandwith : " + peerInfosStorage.getUpload()+"bps");

                    if (settings.shouldSend(factory)) {
                        // Unlike the re-request above, an empty blacklist is sent.
                        factory.getP2P().groupRequest(bitrate, request.getQuality(), peerInfosStorage.getUpload(), peerInfosStorage.getDownload(), factory.getP2P().getMySegmentNumber(), new String[0]);
                    }else{
                        factory.getP2P().groupRequest(bitrate, request.getQuality(), 0d, peerInfosStorage.getDownload(), factory.getP2P().getMySegmentNumber(), new String[0]);
                    }

                    peerInfosStorage.setMustReaffectGroup(false);
                    // This timestamp goes to PeerInfosStorage, not to the "lastGroupRequest"
                    // custom-decision key that the 25,000 ms check reads.
                    peerInfosStorage.setLastGroupRequest(new Date());
                }

            }
        } else if (request.getMediaType().equals("audio")) {
            // Audio segments update only their segment number; no bandwidth or group logic runs
            // for them.
            peerInfosStorage.setAudioSegmentNumber(request.getRealNumber());
        }
        MyLogger.trace(C.DECISION,"Ending DRARIBEX end decision for "+currentRequestsProgress.getInputRequest().getMediaType()+" segment "+currentRequestsProgress.getInputRequest().getIndex());
        // Returns null rather than a list of follow-up requests.
        return null;
    }
}
