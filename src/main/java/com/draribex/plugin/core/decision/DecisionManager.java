package com.draribex.plugin.core.decision;

import com.draribex.plugin.core.Download.DataSelectionResult;
import com.draribex.plugin.core.decision.decisionimpl.DraribexDecision;
import com.draribex.plugin.core.decision.enddecisionimpl.DraribexEndDecision;
import com.draribex.plugin.core.decision.enddecisionimpl.PassthroughEndDecision;
import com.draribex.plugin.core.decision.progressdecisionimpl.DraribexProgressDecision;
import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.Util;

import java.util.ArrayList;

/**
 * Runs the start, progress and end decisions of the downloads.
 */
public class DecisionManager {

    public enum DecisionType { MANIFEST, SEGMENT, INIT, DATA }

    public final CoreFactory factory;

    public DecisionManager(CoreFactory factory) {
        this.factory = factory;
    }

    /**
     * Returns the sub-requests for an input request. While the plugin or its P2P part is switched
     * off, this is one request to the origin server. Otherwise a new DraribexDecision is run (it
     * keeps state from one run to the next) and waited for; if it fails, the origin server is used.
     */
    public ArrayList<DraribexRequest> startDecision(DecisionType type, InputRequest inputRequest) {
        GeneralSettings settings = factory.getGeneralSettings();
        if (!settings.isActivated() || !settings.isP2pActivated()) {
            MyLogger.trace(C.DECISION, "Plugin or P2P deactivated, server request for " + inputRequest.getOriginUrl());
            return serverRequest(inputRequest);
        }
        DraribexDecision decision = new DraribexDecision();
        try {
            return decision.startDecision(inputRequest, factory).get();
        } catch (Exception e) {
            MyLogger.error(C.DECISION, "Start decision failed for " + type + " : " + Util.getStackTraceAsString(e));
            return serverRequest(inputRequest);
        } finally {
            decision.scheduler.shutdown();
        }
    }

    /**
     * Segments go through DraribexEndDecision, everything else through PassthroughEndDecision.
     */
    public ArrayList<DraribexRequest> startEndDecision(DecisionType type, CurrentRequestsProgress currentRequestsProgress, DataSelectionResult dataSelectionResult, CoreFactory coreFactory) {
        if (type == DecisionType.SEGMENT) {
            return new DraribexEndDecision().startDecision(currentRequestsProgress, dataSelectionResult, coreFactory);
        }
        return new PassthroughEndDecision().startDecision(currentRequestsProgress, dataSelectionResult, coreFactory);
    }

    /**
     * Never null: an empty list when nothing is to be added.
     */
    public ArrayList<DraribexRequest> startProgressDecision(DecisionType type, CurrentRequestsProgress currentRequestsProgress, int requestId) {
        ArrayList<DraribexRequest> requests = new DraribexProgressDecision().startDecision(currentRequestsProgress, requestId, factory);
        return requests != null ? requests : new ArrayList<>();
    }

    private ArrayList<DraribexRequest> serverRequest(InputRequest inputRequest) {
        ArrayList<DraribexRequest> requests = new ArrayList<>();
        requests.add(new DraribexRequest(inputRequest.getMediaType(), "server",
                inputRequest.getIndex(), inputRequest.getQuality(),
                inputRequest.getOriginUrl().toString(),
                inputRequest.getOriginUrl().toString(),
                inputRequest.getResponseType(),
                inputRequest.getRange()));
        return requests;
    }
}
