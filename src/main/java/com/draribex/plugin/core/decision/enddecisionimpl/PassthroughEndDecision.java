/*
 * End decision that does nothing but log the request URL on entry and exit, leaving all storage
 * and P2P state untouched.
 */
package com.draribex.plugin.core.decision.enddecisionimpl;

import com.draribex.plugin.core.Download.DataSelectionResult;
import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.util.ArrayList;

public class PassthroughEndDecision extends EndDecision {

    @Override
    public ArrayList<DraribexRequest> startDecision(CurrentRequestsProgress currentRequestsProgress, DataSelectionResult dataSelectionResult, CoreFactory factory) {
        MyLogger.trace(C.DECISION,"Beginning Passthrough end decision for request "+currentRequestsProgress.getInputRequest().getUrl());
        MyLogger.trace(C.DECISION,"Ending Passthrough end decision for request "+currentRequestsProgress.getInputRequest().getUrl());
        // Returns null, so no follow-up requests are produced.
        return null;
    }
}
