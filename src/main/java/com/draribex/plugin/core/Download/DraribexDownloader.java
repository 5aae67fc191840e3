/*
 * Drives one input request (a manifest, init, data or media segment) from its first requests to a
 * final result, fetched over HTTP or from peers. initiateDownload must run first: it stores a
 * CurrentRequestsProgress entry in the controller's shared map, keyed by the request's hash code,
 * and returns the DecisionManager's first requests. startRequest wraps those requests in loaders
 * and DownloadTasks and runs them on the controller's executor. Loaders call reportProgress, which
 * updates the entry and may start further requests. manageResult uses selectData to pick an
 * outcome, then returns the data, gives up, or clears the entry and asks the controller to reinit
 * while counting failures per URL.
 */
package com.draribex.plugin.core.Download;

import android.net.Uri;

import com.draribex.plugin.core.decision.DecisionManager;
import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestProgression;
import com.draribex.plugin.core.models.RequestResult;
import com.draribex.plugin.core.net.HTTP.HTTPLoader;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.core.net.Loader;
import com.draribex.plugin.core.net.P2P.LoaderRequestProgression;
import com.draribex.plugin.core.net.P2P.P2PLoader;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.manifest.DASH.DraribexDashManifest;
import com.draribex.plugin.manifest.DASH.parser.DashManifestParser;
import com.draribex.plugin.manifest.HLS.DraribexHLSManifest;
import com.draribex.plugin.manifest.HLS.parser.HlsPlaylist;
import com.draribex.plugin.manifest.HLS.parser.HlsPlaylistParser;
import com.draribex.plugin.manifest.DraribexManifestParser;
import com.draribex.plugin.p2pcom.DraribexP2P;
import com.draribex.plugin.p2pcom.models.storage.MediaData;
import com.draribex.plugin.p2pcom.storage.MediaStorage;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class DraribexDownloader {
    /**
     * Random UUID made in the constructor; manageResult passes it to
     * downloadController.reinitDownload.
     */
    public String downloaderID;
    public int defaultRetryLimit = 5;
    /**
     * Failure limit for manageResult. The first failure of a URL stores 0, so with HTTP retries
     * off the URL is abandoned on its fifth failure: counts 0, 1, 2 and 3 are stored after
     * failures one to four, and 3 >= 3 holds at the fifth.
     */
    public int maxRetryCount =3;

    /**
     * Set when submitTasks is interrupted; manageResult then returns an "aborted" result with
     * empty data.
     */
    public boolean aborted = false;
    public DownloadController downloadController;

    /**
     * Set by manageResult on success or when giving up, and by submitTasks when interrupted.
     */
    public boolean downloadDone = false;

    /**
     * When true, manageResult skips data selection, clears this flag and asks the controller to
     * reinit.
     */
    public boolean needsReinit = false;

    /**
     * The constructor copies the controller's executor reference, so task batches run on the
     * controller's executor.
     */
    public ExecutorService executor;


    /**
     * Chosen from the input request's kind in initiateDownload, then passed to every start,
     * progress and end decision.
     */
    public DecisionManager.DecisionType decisionType = DecisionManager.DecisionType.DATA;

    public int retryCount = 0;


    public InputRequest inputRequest;
    /**
     * Hash code of the request given to initiateDownload. Every map lookup here uses it, so
     * calling the other methods before initiateDownload finds no entry, and the requireNonNull
     * calls throw.
     */
    public int currentRequestKey;
    public CoreFactory coreFactory;


    /**
     * Reset to 0 by initiateDownload, so the first request started gets ID 0; the single-request
     * check in manageResult reads it back with get(0).
     */
    public final AtomicInteger nextRequestId = new AtomicInteger();

    /**
     * When true, startRequest builds the HTTP loader even for peer requests.
     */
    public boolean forceHttp;

    /**
     * Each submitTasks call overwrites this with the futures of its own batch only.
     */
    public List<Future<Boolean>> futures;

    // Map to store retry counts per URL
    public ConcurrentHashMap<String, Integer> retryCounts;


    /**
     * No map entry exists yet; initiateDownload creates it.
     */
    public DraribexDownloader(InputRequest inputRequest, CoreFactory coreFactory, DownloadController downloadController) {
        this.inputRequest = inputRequest;
        this.coreFactory = coreFactory;
        this.downloadController = downloadController;
        this.downloaderID = UUID.randomUUID().toString();
        this.executor = downloadController.executor;
        this.retryCounts = new ConcurrentHashMap<>();
    }


    /**
     * Data selection manager.
     * Select the data to use as result and indicate if we are waiting for it or not
     *
     * @return DataSelectionResult with all the necessary info to progress
     */
    public final DataSelectionResult selectData() {
        MyLogger.trace(C.DOWNLOADER, "Starting data selection");
        // Unset fields keep the DataSelectionResult defaults. The first loop below can only clear
        // allOver, so an empty request map leaves it at its default.
        DataSelectionResult result = new DataSelectionResult(); // Creating an empty result object

        // Checking if current request has been aborted
        if (Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).isAbort()) {
            MyLogger.trace(C.DOWNLOADER, "Request aborted cancelling data selection");
            result.isAbort = true;
            return result;
        }
        // Checking if all requests are over
        for (Map.Entry<Integer, DraribexRequestProgression> entry : Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getRequests().entrySet()) {

            // Any request still running clears allOver; the next loop sets it back to true only
            // when it finds a success.
            if (!entry.getValue().isOver()) {
                result.allOver = false;
            }
        }

        // building result based on request type
        if (!Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().isManifest() && !Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().isInit() && !Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().isData() && !Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().isSegment()) {
            // An input request of none of the four kinds returns here with only allOver decided.
            return result;
        }

        // Iterate through all requests
        for (Map.Entry<Integer, DraribexRequestProgression> entry : Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getRequests().entrySet()) {
            // The loop stops at the first success that was not aborted, so that result wins even
            // if other requests are still running. Failures met before it leave their error and
            // HTTP exception in the result.
            DraribexRequestProgression progression = entry.getValue();
            // Request has been answered
            if (!progression.isAbort() && progression.isSuccess()) {
                result.dataReady = true;
                result.result = progression.getResult();
                result.data = progression.getResult().getData();
                result.quality = progression.getRequest().getQuality();
                result.serverType = progression.getRequest().getServerType();
                result.allOver = true;
                break;
            } else if (progression.isOver() && !progression.isSuccess()) {
                // allOver stays as the first loop left it, so a failed request does not end the
                // download while another one for the same segment is still running.
                result.error = progression.getError();
                result.HTTPException = progression.getHTTPException();
            }
        }
        return result;
    }

    /**
     * Initiate the downloader with an input Request
     * Selection for a manifest, segment, init or data request
     * Then start the decision manager
     *
     */
    public ArrayList<DraribexRequest> initiateDownload(InputRequest inputRequest) {
        MyLogger.infos(C.DOWNLOADER, "Initiating Download");

        DecisionManager decisionManager = coreFactory.getDecisionManager();

        // The working URL is reset to the origin URL before the key is taken, so each attempt
        // starts from the origin address.
        inputRequest.setUrl(inputRequest.getOriginUrl());
        currentRequestKey = inputRequest.hashCode();

        nextRequestId.set(0);
        // The kinds are checked in the order manifest, segment, init, data, so a request flagged
        // as several kinds takes the first match. With none set, decisionType keeps its previous
        // value.
        if (inputRequest.isManifest()) {
            MyLogger.trace(C.DOWNLOADER, "Initiate Downloader Manifest");
            decisionType = DecisionManager.DecisionType.MANIFEST;
        } else if (inputRequest.isSegment()) {
            MyLogger.trace(C.DOWNLOADER, "Initiate Downloader Segment");
            decisionType = DecisionManager.DecisionType.SEGMENT;
        } else if (inputRequest.isInit()) {
            MyLogger.trace(C.DOWNLOADER, "Initiate Downloader Init");
            decisionType = DecisionManager.DecisionType.INIT;
        } else if (inputRequest.isData()) {
            MyLogger.trace(C.DOWNLOADER, "Initiate Downloader Data");
            decisionType = DecisionManager.DecisionType.DATA;
        }


        CurrentRequestsProgress currentRequestsProgress = new CurrentRequestsProgress(inputRequest);
        // Putting under an existing key replaces the old entry and drops its request progressions.
        downloadController.getCurrentRequestsProgressHashMap().put(currentRequestKey, currentRequestsProgress);


        // The first requests are returned without being started.
        return decisionManager.startDecision(decisionType, inputRequest);
    }

    /**
     * Returns the data on success and an "aborted" result with empty bytes on abort. Returns an
     * "abort" result with null data when giving up. Returns null while requests are unfinished,
     * after a retry or reinit is scheduled, or when no entry exists.
     */
    public RequestResult manageResult() throws InvalidHTTPResponseException {
        MyLogger.trace(C.DOWNLOADER, "Starting request result managment");

        GeneralSettings settings = coreFactory.getGeneralSettings();
        AnalyticsService analyticsService = coreFactory.getAnalyticsService();
        DraribexP2P p2PService = coreFactory.getP2P();


        CurrentRequestsProgress currentRequestsProgress = downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey);

        // needsReinit is acted on only when an entry exists; with no entry the method just returns
        // null.
        if (currentRequestsProgress != null && !needsReinit) {
            // Selecting data
            DataSelectionResult dataSelectionResult = selectData();

            // Either the entry's abort flag or this downloader's own interrupted flag ends
            // processing before any state is changed.
            if (dataSelectionResult.isAbort || this.aborted) {
                return new RequestResult(new byte[0], "aborted");
            }
            // If all requests are over
            if (dataSelectionResult.allOver) {
                // Once every request is over, an HTTP exception recorded during selection is
                // rethrown before the end decision runs.
                if (dataSelectionResult.HTTPException != null) {
                    throw dataSelectionResult.HTTPException;
                }
            }
            if (dataSelectionResult.allOver) {


                // The end decision sees the entry before it is removed. The segment index is then
                // written to peer info storage for video or audio, whether the download succeeded
                // or not.
                coreFactory.getDecisionManager().startEndDecision(decisionType, downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey), dataSelectionResult, coreFactory);
                double index = Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().getIndex();
                String mediaType = Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().getMediaType();
                // segType stays empty for other media types; it is only read in the storage
                // branch, which runs for video or audio.
                String segType = "";
                if (mediaType.equals("video")) {

                    coreFactory.getP2P().factory.peerInfosStorage().setSegmentNumber(index);

                    segType = "video";

                } else if (mediaType.equals("audio")) {
                    coreFactory.getP2P().factory.peerInfosStorage().setAudioSegmentNumber(index);
                    segType = "audio";
                }
                if (dataSelectionResult.dataReady) {

                    // Manifest results are parsed and saved, init results are only logged, and
                    // other video or audio results go to media storage.
                    if (Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().isManifest()) {

                        DraribexManifestParser draribexManifestParser = coreFactory.getDraribexManifestParser();
                        Uri uri = Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().getUrl();

                        // Manifest type "MPD" selects the DASH parser; any other value is parsed
                        // as HLS.
                        if (Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().getManifestType().equals("MPD")) {
                            DashManifestParser dashManifestParser = new DashManifestParser();

                            try {
                                DraribexDashManifest draribexDashManifest = draribexManifestParser.ParseDashManifest(dashManifestParser.parse(Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().getUrl(), new ByteArrayInputStream(dataSelectionResult.data)));
                                coreFactory.getManifestService().saveManifest(draribexDashManifest);
                            } catch (IOException e) {
                                MyLogger.error(C.DOWNLOADER, "Error parsing DASH manifest");
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // The first HLS manifest saved while no master is known sets
                                // haveMaster. Both branches parse and save the same way.
                                if (!coreFactory.getManifestService().isHaveMaster()){
                                    HlsPlaylistParser parser = new HlsPlaylistParser();
                                    HlsPlaylist hlsManifest = parser.parse(uri, new ByteArrayInputStream(dataSelectionResult.data));

                                    DraribexHLSManifest draribexHlsManifest = coreFactory.getDraribexManifestParser().ParseHLSManifest(hlsManifest, coreFactory.getManifestService());
                                    coreFactory.getManifestService().saveManifest(draribexHlsManifest);
                                    coreFactory.getManifestService().setHaveMaster(true);
                                }else{
                                    HlsPlaylistParser parser = new HlsPlaylistParser();
                                    HlsPlaylist hlsManifest = parser.parse(uri, new ByteArrayInputStream(dataSelectionResult.data));

                                    DraribexHLSManifest draribexHlsManifest = coreFactory.getDraribexManifestParser().ParseHLSManifest(hlsManifest, coreFactory.getManifestService());
                                    coreFactory.getManifestService().saveManifest(draribexHlsManifest);
                                }
                            } catch (IOException e) {
                                // A parse failure is only logged; the manifest metrics and the
                                // success result below still follow with the raw bytes.
                                MyLogger.error(C.DOWNLOADER, "Error parsing HLS manifest");
                                e.printStackTrace();
                            }
                        }
                        analyticsService.manageManifestMetrics(dataSelectionResult.data.length);


                    } else if (Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().isInit()) {
                        // If the InputRequest is an init segment
                        MyLogger.trace(C.DOWNLOADER, "Managing init segment");
                    } else if (mediaType.equals("video") || mediaType.equals("audio")) {

                        // Stored under this.inputRequest's index, with the selected result's
                        // quality and the map entry's storage URL.
                        coreFactory.getP2P().factory.getVideoStorage().postData(Util.parseMediaType(segType), settings.getVideoID(), inputRequest.getIndex(), dataSelectionResult.quality, dataSelectionResult.data, Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().getStorageUrl());
                    }

                    // Segment metrics read the map entry, so they must run before the entry is
                    // removed below.
                    if (Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().isSegment() && (Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().getMediaType().equals("video") || Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getInputRequest().getMediaType().equals("audio"))) {

                        analyticsService.manageMetrics(Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)));
                    }



                    // Back-dates the start time from the download rate: diff = bytes * 8 / rate,
                    // taken as seconds. For example, 500,000 bytes at a rate of 2,000,000 gives
                    // 4,000,000 / 2,000,000 = 2, so the start is set 2000 ms before the end. A
                    // rate of 0 skips this, so there is no division by zero.
                    if (p2PService.getMyDownload() > 0) {
                        dataSelectionResult.result.setEndDate(new Date());
                        long diff = (long) ((dataSelectionResult.data.length * 8L) / (p2PService.getMyDownload()));
                        dataSelectionResult.result.setStartDate(new Date(dataSelectionResult.result.getEndDate().getTime() - diff * 1000));
                    }
                    if (inputRequest.isSegment()) {

                        // A successful segment removes the custom decision's lastFailed value for
                        // its media type.
                        coreFactory.getCustomDecision().removeData("lastFailed" + inputRequest.getMediaType());
                    }
                    // Success clears this URL's failure count. Removing the entry ends this
                    // request, so later progress reports are refused by reportProgress.
                    clearRetryCount(inputRequest.getOriginUrl().toString());
                    downloadDone = true;
                    downloadController.getCurrentRequestsProgressHashMap().remove(currentRequestKey);
                    return new RequestResult(dataSelectionResult.data, dataSelectionResult.serverType);

                } else {

                    // Failure path: the code either gives up or clears the entry and reinits for
                    // another attempt.
                    MyLogger.error(C.DOWNLOADER, dataSelectionResult.serverType + " request failed");
                    MyLogger.error(C.DOWNLOADER, "Error while downloading : " + dataSelectionResult.error);

                    // && binds tighter than ||. So this gives up when HTTP retries are off and
                    // this URL already has at least maxRetryCount stored failures, or when the
                    // entry holds exactly one request, ID 0, of server type; the retry setting is
                    // not read in that second case.
                    if (!settings.isRetryOnHTTPErrors() && (retryCounts.containsKey(inputRequest.getOriginUrl().toString()) && retryCounts.get(inputRequest.getOriginUrl().toString()) >= maxRetryCount) || (downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey).getRequests() != null && downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey).getRequests().size() == 1 && Objects.equals(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey).getRequests().get(0).getRequest().getServerType(), "server"))) {
                        try {
                            // The removal is wrapped, so any throwable from it cannot stop the
                            // abort result.
                            downloadController.getCurrentRequestsProgressHashMap().remove(currentRequestKey);
                        } catch (Throwable e) {
                        }
                        clearRetryCount(inputRequest.getOriginUrl().toString());
                        downloadDone = true;
                        // The "abort" result carries null data, unlike the empty array of the
                        // aborted case.
                        return new RequestResult(null, "abort");

                    }

                    MyLogger.infos(C.DOWNLOADER, "Back to beginning in request " + inputRequest.getIndex() + " " + inputRequest.getMediaType() + " " + inputRequest.getQuality());


                    MediaStorage storage = coreFactory.getP2P().factory.getVideoStorage();
                    // Outside low-latency mode, media already stored for this index and quality is
                    // deleted before the retry.
                    if (!settings.isLowLatency()) {
                        storage.deleteQuality(settings.getVideoID(), MediaData.parseMediaType(inputRequest.getMediaType()), inputRequest.getQuality(), inputRequest.getIndex());
                    }
                    // The entry is removed first, then the controller is asked to restart this
                    // downloader by its ID.
                    downloadController.getCurrentRequestsProgressHashMap().remove(currentRequestKey);
                    downloadController.reinitDownload(downloaderID);

                    // The first failure of a URL stores 0 and each later one adds 1, so the count
                    // lags the number of failures by one. reportProgress flags the entry as in
                    // retry once the count exceeds 1, which happens from the third failure on.
                    if (!retryCounts.containsKey(inputRequest.getOriginUrl().toString())) {
                        retryCounts.put(inputRequest.getOriginUrl().toString(), 0);
                    } else {
                        retryCounts.put(inputRequest.getOriginUrl().toString(), retryCounts.get(inputRequest.getOriginUrl().toString()) + 1);

                    }

                }
            }
        } else if (currentRequestsProgress != null && needsReinit) {
            // The entry exists, but its requests are treated as lost, so the whole download is
            // restarted rather than selected from.
            MyLogger.error(C.DOWNLOADER, "Download must be reinit for " + currentRequestsProgress.getInputRequest().toString());

            MyLogger.error(C.DOWNLOADER, "Download crashed and requests are missing, we must reinit download");
            needsReinit = false;
            downloadController.reinitDownload(downloaderID);
        }
        // Reached while requests are still running, after a retry or reinit was started, or when
        // no entry exists.
        return null;
    }


    /**
     * Returns false and ignores the report when the entry is gone, for example after manageResult
     * removed it, or when the ID is not one of its requests.
     */
    public boolean reportProgress(int downloaderRequestId, LoaderRequestProgression progress) {

        if (downloadController.getCurrentRequestsProgressHashMap().containsKey(currentRequestKey) && Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getRequests().containsKey(downloaderRequestId)) {

            DraribexRequestProgression draribexRequestProgression = Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getRequests().get(downloaderRequestId);
            Assertions.checkNotNull(draribexRequestProgression);
            draribexRequestProgression.setProgress(progress);


            // Any throwable from the retry check is logged, and the progress decision still runs.
            try {


                CurrentRequestsProgress currentRequestsProgress = downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey);
                Integer retryCount = retryCounts.get(currentRequestsProgress.getInputRequest().getOriginUrl().toString());

                // A stored count of 2 or more, reached on the third failure of this URL, marks the
                // entry as in retry.
                if (retryCount != null && retryCount > 1) {
                    currentRequestsProgress.setInRetry(true);
                }
            } catch (Throwable e) {

                MyLogger.error(C.DOWNLOADER, "Error while checking in retry : " + e.getMessage());

            }

            // New requests from the progress decision start on the reporting thread. Since
            // submitTasks uses invokeAll, this call blocks until they finish.
            ArrayList<DraribexRequest> requestList = coreFactory.getDecisionManager().startProgressDecision(decisionType, downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey), downloaderRequestId);
            if (requestList.size() > 0) {
                MyLogger.trace(C.DOWNLOADER, "Launching new requests after progress");
                startRequest(requestList);
            }
            return true;
        }
        return false;
    }

    public void startRequest(ArrayList<DraribexRequest> requestList) {
        Loader loader;
        MyLogger.trace(C.DOWNLOADER, "Starting Draribex requests");
        ArrayList<DownloadTask> tasks = new ArrayList<>();
        for (DraribexRequest request : requestList) {
            // The pending flag is cleared once per request; an empty list leaves it unchanged.
            Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).setNewRequestsPending(false);

            // A server-type request or forceHttp gets the HTTP loader, and "peer" gets a P2PLoader
            // that reports back to this downloader. Any other type leaves the loader null, but a
            // progression and a task are still created with it.
            if (request.getServerType().equals("server") || forceHttp) {
                MyLogger.trace(C.DOWNLOADER, "Initiating HTTP loader for " + request.getMediaType() + " segment " + request.getIndex());
                loader = new HTTPLoader(coreFactory);
            } else if (request.getServerType().equals("peer")) {
                MyLogger.trace(C.DOWNLOADER, "Initiating P2P loader for " + request.getMediaType() + " segment " + request.getIndex());
                loader = new P2PLoader(coreFactory, this);
            } else{
                loader = null;
            }
            //Save request and loader in current requests HashMap
            // Taken atomically, as loader threads reporting progress may start requests at once.
            request.setID(nextRequestId.getAndIncrement());
            // The progression is registered before its task runs, so reportProgress can find it by
            // ID.
            Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(currentRequestKey)).getRequests().put(request.getID(), new DraribexRequestProgression(request, loader));
            DownloadTask task = new DownloadTask(this, downloadController, loader, request);
            tasks.add(task);
        }
        submitTasks(tasks);
    }

    public void submitTasks(ArrayList<DownloadTask> taskList) {
        try {


            // invokeAll blocks until every task in the list has completed and returns their
            // futures in list order.
            futures = executor.invokeAll(taskList);
        } catch (InterruptedException e) {
            MyLogger.error(C.DOWNLOADER, "Download has been interrupted for " + inputRequest.getMediaType() + " " + inputRequest.getIndex());
            MyLogger.error(C.DOWNLOADER, "Download interrupted infos: " + e + ": " + Util.getStackTraceAsString(e));


            // Interruption marks the downloader aborted and done, so manageResult then returns the
            // aborted result.
            this.aborted = true;
            this.downloadDone = true;
        } catch (Throwable e) {
            // Other throwables, such as the executor rejecting the tasks, are only logged, and no
            // flag is set.
            e.printStackTrace();
            MyLogger.error(C.DOWNLOADER, "Error while executing new request : " + e.getMessage());
        }
    }

    // Method to clear the retry count for a URL (useful when retry is unwanted or successful)
    public final void clearRetryCount(String url) {
        // Once the key is removed, the next failure of this URL stores 0 again.
        retryCounts.remove(url);
    }


    public void reset() {
    }


}
