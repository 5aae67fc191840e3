/*
 * Records how one sub-request of a download is going: the request, the loader serving it, whether
 * it is over and how it ended, and its result, error or latest progress report.
 * AnalyticsService.manageMetrics reads these fields to count a finished transfer's bytes and
 * seconds.
 */
package com.draribex.plugin.core.models;

import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.core.net.Loader;
import com.draribex.plugin.core.net.P2P.LoaderRequestProgression;

/**
 * State of one sub-request. Download tasks write it on pool threads while the controller reads
 * it, hence the volatile fields.
 */
public class DraribexRequestProgression {

    public final DraribexRequest request;
    public final Loader loader;
    /**
     * manageMetrics counts a progression only when over and success are both true and result is
     * non-null; over alone says nothing about how it ended.
     */
    public volatile boolean over = false;
    public volatile boolean success = false;
    public volatile boolean abort = false;
    public volatile DraribexRequestResult result;
    public volatile Exception error;
    /**
     * Kept apart from error because an InvalidHTTPResponseException carries the status, headers
     * and body that can be handed on to the player.
     */
    public volatile InvalidHTTPResponseException HTTPException;
    /**
     * Each report replaces the previous one, so only the latest is kept.
     */
    public volatile LoaderRequestProgression progress;

    /**
     * The loader may be null when the request's server type has none.
     */
    public DraribexRequestProgression(DraribexRequest request, Loader loader) {
        this.request = request;
        this.loader = loader;
    }

    public Exception getError() {
        return error;
    }

    public InvalidHTTPResponseException getHTTPException() {
        return HTTPException;
    }

    public Loader getLoader() {
        return loader;
    }

    public LoaderRequestProgression getProgress() {
        return progress;
    }

    public DraribexRequest getRequest() {
        return request;
    }

    public DraribexRequestResult getResult() {
        return result;
    }

    public boolean isAbort() {
        return abort;
    }

    public boolean isOver() {
        return over;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public void setHTTPException(InvalidHTTPResponseException HTTPException) {
        this.HTTPException = HTTPException;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public void setProgress(LoaderRequestProgression progress) {
        this.progress = progress;
    }

    public void setResult(DraribexRequestResult result) {
        this.result = result;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
