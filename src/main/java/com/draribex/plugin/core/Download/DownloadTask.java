/*
 * Runs one sub-request of a download on a pool thread and writes its outcome into the matching
 * DraribexRequestProgression held in the controller's progress map. Success, a null loader result
 * and HTTP errors are all recorded as over, with success, result or error set accordingly. Other
 * failures either record an error, or, when no progression can be found, raise the downloader's
 * needsReinit, forceHttp or downloadDone flags instead. The Boolean returned is always TRUE, so
 * callers learn the outcome only from the progression and downloader flags.
 */
package com.draribex.plugin.core.Download;

import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestProgression;
import com.draribex.plugin.core.models.DraribexRequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.core.net.Loader;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;

import java.util.Objects;
import java.util.concurrent.Callable;

public class DownloadTask implements Callable<Boolean> {

    public DraribexDownloader downloader;
    public DownloadController controller;
    public Loader loader;
    public DraribexRequest request;

    public DownloadTask(DraribexDownloader downloader, DownloadController controller, Loader loader, DraribexRequest request) {
        this.downloader = downloader;
        this.controller = controller;
        this.loader = loader;
        this.request = request;

    }

    @Override
    public Boolean call()  throws Exception {
        // The pool thread running the task is named, not the thread that built it.
        Thread.currentThread().setName("Downloader Thread");
        try {

            // With no progress entry for this downloader the load is skipped entirely and the task
            // just returns TRUE.
            CurrentRequestsProgress currentRequestsProgress = this.controller.getCurrentRequestsProgressHashMap().get(this.downloader.currentRequestKey);
            if (currentRequestsProgress != null) {
                // The entry is looked up a second time; if it was removed meanwhile,
                // requireNonNull throws a NullPointerException, which the Throwable handler below
                // catches.
                DraribexRequestResult result = this.loader.load(this.request, Objects.requireNonNull(this.controller.getCurrentRequestsProgressHashMap().get(this.downloader.currentRequestKey)).getInputRequest());
                if (currentRequestsProgress.getRequests() != null) {
                    // The progression is matched by the sub-request's ID, so a request without an
                    // entry is loaded but its result is not stored.
                    DraribexRequestProgression progression = currentRequestsProgress.getRequests().get(this.request.getID());
                    if (progression != null) {
                        progression.setOver(true);
                        // A null loader result counts as a failure and is given a generic error
                        // instead of an HTTP exception.
                        if (result != null) {
                            progression.setSuccess(true);
                            progression.setResult(result);
                        } else {
                            progression.setSuccess(false);
                            progression.setError(new Exception("Error : loader result is null"));
                        }
                    }

                }
            }
        } catch (InvalidHTTPResponseException hrEx) {
            MyLogger.error(C.DOWNLOADER, "Error while downloading in HTTP for " + this.request.getMediaType() + " segment " + this.request.getIndex());
            MyLogger.debug(C.DOWNLOADER, "Error details :  " + hrEx);
            CurrentRequestsProgress currentRequestsProgress = this.controller.getCurrentRequestsProgressHashMap().get(this.downloader.currentRequestKey);
            if (currentRequestsProgress != null) {
                if (currentRequestsProgress.getRequests() != null) {
                    // The HTTP exception is kept separately from setError so that readers of the
                    // progression can tell HTTP failures apart from other errors.
                    DraribexRequestProgression progression = currentRequestsProgress.getRequests().get(this.request.getID());
                    if (progression != null) {
                        progression.setOver(true);
                        progression.setSuccess(false);
                        progression.setHTTPException(hrEx);
                    }
                }
            }

        } catch (Throwable t) {
            MyLogger.error(C.DOWNLOADER, "Error in downloading thread for " + this.request.getMediaType() + " segment " + this.request.getIndex());
            CurrentRequestsProgress currentRequestsProgress = this.controller.getCurrentRequestsProgressHashMap().get(this.downloader.currentRequestKey);
            if (currentRequestsProgress != null) {
                if (currentRequestsProgress.getRequests() != null) {
                    DraribexRequestProgression progression = currentRequestsProgress.getRequests().get(this.request.getID());
                    if (progression != null) {
                        progression.setOver(true);
                        progression.setSuccess(false);
                        // Only the message is kept; the original throwable and its stack trace are
                        // not attached.
                        progression.setError(new Exception(t.getMessage()));
                    } else {
                        // Every failure with no matching progression counts toward the retry
                        // limit; once retryCount reaches defaultRetryLimit, later
                        // reinitialisations use HTTP only.
                        this.downloader.retryCount += 1;
                        MyLogger.error(C.DOWNLOADER, "Error while downloading but no request with currentID array sending signal to reinit download");
                        if (this.downloader.retryCount >= this.downloader.defaultRetryLimit) {
                            MyLogger.warning(C.DOWNLOADER, "Forcing HTTP to download segment after to many failed");
                            this.downloader.forceHttp = true;
                        }
                        // The task does not restart anything itself; it only raises needsReinit
                        // for the downloader to act on.
                        this.downloader.needsReinit = true;
                    }
                } else {
                    MyLogger.error(C.DOWNLOADER, "Error while downloading but no requests array sending signal to reinit download");
                    // Here retryCount is compared without being incremented, so this branch can
                    // set forceHttp only from counts already reached on the branch above.
                    if (this.downloader.retryCount >= this.downloader.defaultRetryLimit) {
                        MyLogger.warning(C.DOWNLOADER, "Forcing HTTP to download segment after to many failed");
                        this.downloader.forceHttp = true;
                    }
                    this.downloader.needsReinit = true;
                }
            } else {
                MyLogger.trace(C.DOWNLOADER, "Error while downloading no request found");
                // With no progress entry at all, setting downloadDone ends the wait loop in
                // DownloadController.load.
                this.downloader.downloadDone = true;
            }
        }

        // TRUE is returned even after a failure, so future values never carry the outcome.
        return Boolean.TRUE;
    }
}
