package com.draribex.plugin.core.decision.progressdecisionimpl;

/**
 * Facts about a segment's sub-requests gathered by the progress decision.
 */
public class Conditions {
    /**
     * Some sub-request is over and succeeded.
     */
    public boolean anySuccess = false;
    /**
     * No sub-request has been sent to the server yet, so a server fallback is still allowed.
     */
    public boolean noServer = true;
}
