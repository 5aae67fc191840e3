/*
 * Tracks one input request while it is being fetched: the per-source request progressions keyed by
 * integer, plus flags for pending requests, abort and retry, and a start timestamp.
 */
package com.draribex.plugin.core.models;

import java.util.Date;
import java.util.HashMap;

public class CurrentRequestsProgress{

    public boolean newRequestsPending = false;
    public InputRequest inputRequest;
    public boolean abort = false;
    public Date startDate = new Date();
    /**
     * Final only fixes the map reference; getRequests returns this same live map, so callers add
     * and remove entries in place.
     */
    public final HashMap<Integer, DraribexRequestProgression> requests = new HashMap<>();
    public boolean inRetry = false;

    public CurrentRequestsProgress(InputRequest inputRequest){
        this.inputRequest = inputRequest;
    }


    /**
     * Plain negation of newRequestsPending, which starts false, so a fresh instance reports no
     * requests pending.
     */
    public boolean NoNewRequestsPending(){
        return !newRequestsPending;
    }



    public InputRequest getInputRequest(){
        return inputRequest;
    }

    public HashMap<Integer, DraribexRequestProgression> getRequests(){
        return requests;
    }

    public Date getStartDate() {
        return startDate;
    }


    public boolean isAbort() {
        return abort;
    }

    public boolean isInRetry() {
        return inRetry;
    }

    public void setInRetry(boolean inRetry) {
        this.inRetry = inRetry;
    }

    public void setInputRequest(InputRequest inputRequest) {
        this.inputRequest = inputRequest;
    }

    public void setNewRequestsPending(boolean newRequestsPending) {
        this.newRequestsPending = newRequestsPending;
    }

    public void setStartDate(Date date) {
        startDate = date;
    }
}
