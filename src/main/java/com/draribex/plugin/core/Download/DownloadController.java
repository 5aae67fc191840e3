/*
 * Turns one media URL into a RequestResult by building an InputRequest, registering a
 * DraribexDownloader under its ID and starting its sub-requests, then waiting on the calling
 * thread until that downloader's downloadDone flag is set. While a download runs, the downloaders
 * map and requestProgress are the state shared with DownloadTask and the downloader; load removes
 * both entries when the wait ends. reinitDownload and release only reach downloaders that a
 * running load has registered.
 */
package com.draribex.plugin.core.Download;

import android.net.Uri;

import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.RequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs each media request through a DraribexDownloader and blocks the caller until that downloader
 * sets downloadDone.
 */
public class DownloadController {

    public final CoreFactory factory;
    /**
     * Progress of in-flight downloads, keyed by each downloader's currentRequestKey; DownloadTask
     * reads it from pool threads, and load removes the entry once its download ends.
     */
    public final HashMap<Integer, CurrentRequestsProgress> requestProgress = new HashMap<>();
    /**
     * Fixed pool of four threads, so at most four tasks submitted to it run at once.
     */
    public final ExecutorService executor;
    /**
     * Active downloaders by downloaderID, concurrent because load, reinitDownload and release
     * touch it from different threads.
     */
    public final ConcurrentHashMap<String, DraribexDownloader> downloaders = new ConcurrentHashMap<>();

    public DownloadController(CoreFactory factory) {
        this.factory = factory;
        this.executor = Executors.newFixedThreadPool(4);
        init();
    }

    public final void init() { }

    public HashMap<Integer, CurrentRequestsProgress> getCurrentRequestsProgressHashMap() {
        return requestProgress;
    }

    public RequestResult load(Uri url, OutputStream outputStream, long mediaRequestTime, long mediaResponseTime) throws InvalidHTTPResponseException {

        RequestResult result = null;
        GeneralSettings settings = this.factory.getGeneralSettings();
        InputRequest request = new InputRequest(url, factory.getManifestService().getManifest(), mediaRequestTime, mediaResponseTime);
        // The storage key is derived from the origin URL by the settings, which may strip tokens
        // according to getIgnoreTokenInUrls.
        request.setStorageUrl(settings.transformUrl(request.getOriginUrl().toString()));
        request.setProgressOutputStream(outputStream);


        MyLogger.trace(C.DOWNLOADER, "File saved in storage with:" + settings.getIgnoreTokenInUrls());
        MyLogger.trace(C.DOWNLOADER, "File saved in storage as:" + request.getStorageUrl());
        //Check if stream is DASH
        if(factory.getManifestService().getManifest() != null && factory.getManifestService().getManifest().getManifestType().equals("mpd")){
            if(request.isSegment()&& request.getMediaType().equals("video")){
                // For DASH manifests the index gap is the segment duration scaled by 1.2 and
                // floored, e.g. a 4-second segment gives floor(4.8) = 4.0.
                settings.getIndexDiff().put("video", Math.floor(request.getDuration() * 1.2));
            }else if(request.isSegment()&& request.getMediaType().equals("audio")){
                settings.getIndexDiff().put("audio", Math.floor(request.getDuration() * 1.2));
            }
        }


        // An empty video ID means no request has set it yet, so the first request fixes it for the
        // session.
        boolean needRequestData = settings.getVideoID().equals("");
        if (needRequestData) {
            // The ID is the URL up to the first '?', so "a/b.mpd?t=1" gives "a/b.mpd" and
            // differing query strings share one ID.
            String videoID = request.getOriginUrl().toString().split("\\?")[0];
            settings.setVideoID(videoID);
            factory.getP2P().factory.tracker().setVideoID(videoID);
        }
        boolean trackerIsClosed = factory.getP2P().factory.tracker().isClosed();
        // The tracker is reopened only for segment requests while the plugin is activated;
        // manifests never reconnect it.
        if (trackerIsClosed && request.isSegment() && factory.getGeneralSettings().isActivated()) {
            factory.getP2P().factory.tracker().connect();
        }

        DraribexDownloader draribexDownloader = new DraribexDownloader(request,factory, this);
        // Registered before starting so that reinitDownload can find it by ID while its tasks run.
        downloaders.put(draribexDownloader.downloaderID, draribexDownloader);
        ArrayList<DraribexRequest> requests = draribexDownloader.initiateDownload(request);
        draribexDownloader.startRequest(requests);

        boolean over = false;
        synchronized (draribexDownloader) {
            // Spins while holding the downloader's monitor until downloadDone is true; a result is
            // taken only once the futures list is non-empty and every future is done and not
            // cancelled.
            while (!draribexDownloader.downloadDone) {
                if (draribexDownloader.futures!= null && draribexDownloader.futures.size() > 0) {
                    over = true;
                    for (Future<Boolean> future : draribexDownloader.futures) {
                        if (!future.isDone() || future.isCancelled()) {
                            over = false;
                        }
                    }
                }
                if (over) {
                    result = draribexDownloader.manageResult();
                }
            }

            if (draribexDownloader.aborted) {
                if (result == null) {
                    // An aborted download that produced no result still returns a non-null result
                    // with an empty body.
                    result = new RequestResult(new byte[0], "aborted");
                }
            }
            // Both entries are dropped before reset, so later reinitDownload or release calls no
            // longer reach this downloader.
            this.requestProgress.remove(draribexDownloader.currentRequestKey);
            this.downloaders.remove(draribexDownloader.downloaderID);
            draribexDownloader.reset();
        }
        return result;
    }

    public void reinitDownload(String downloaderID) {
        DraribexDownloader draribexDownloader = downloaders.get(downloaderID);
        // Rebuilds the sub-requests from the stored input request and restarts them; the ID must
        // belong to a download still inside load.
        ArrayList<DraribexRequest> requests = draribexDownloader.initiateDownload(draribexDownloader.inputRequest);
        draribexDownloader.startRequest(requests);
    }

    public void release() {
        // Resets every registered downloader but leaves it in the map; load removes it when its
        // own wait ends.
        Set<String> keys = downloaders.keySet();
        for (String key : keys) {
            DraribexDownloader draribexDownloader = downloaders.get(key);
            draribexDownloader.reset();
        }
    }
}
