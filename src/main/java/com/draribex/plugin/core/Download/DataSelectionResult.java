package com.draribex.plugin.core.Download;

import com.draribex.plugin.core.models.DraribexRequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;

/**
 * What selectData found among a download's sub-requests: whether they are all over, the data of
 * the one that succeeded, or the error of one that failed.
 */
public class DataSelectionResult {
    public boolean isAbort = false;
    /**
     * selectData clears this while any request is still running.
     */
    public boolean allOver = true;
    public boolean dataReady = false;
    public DraribexRequestResult result;
    public byte[] data;
    public int quality;
    public String serverType;
    public Exception error;
    public InvalidHTTPResponseException HTTPException;
}
