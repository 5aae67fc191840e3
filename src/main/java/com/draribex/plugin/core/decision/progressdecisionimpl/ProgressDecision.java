package com.draribex.plugin.core.decision.progressdecisionimpl;

import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.utils.CoreFactory;

import java.util.ArrayList;

/**
 * Runs on each progress report of a sub-request and returns the requests to start in addition.
 */
public abstract class ProgressDecision {

    public abstract ArrayList<DraribexRequest> startDecision(CurrentRequestsProgress currentRequestsProgress, int index, CoreFactory coreFactory);
}
