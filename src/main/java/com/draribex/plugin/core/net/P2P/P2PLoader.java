/*
 * Loads a segment from another peer through P2P messaging. load registers the loader with the P2P
 * event registry, sends a fileRequest to the peer, then polls every 100 ms until loading turns
 * false and returns whatever result then holds. The public callbacks drive it. onDownloadProgress
 * turns progress reports into LoaderRequestProgression snapshots for the downloader,
 * onFileReceivedPartial writes partial bytes to the input request's progress stream in offset
 * order, and onFileReceived calls finish, after data validation when that setting is on. finish
 * sets the result and stopRequest clears it; both end the wait and unregister the loader, and
 * abort also tells the peer to stop.
 */
package com.draribex.plugin.core.net.P2P;

import com.draribex.plugin.core.Download.DraribexDownloader;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestResult;
import com.draribex.plugin.core.net.Loader;
import com.draribex.plugin.p2pcom.DraribexP2P;
import com.draribex.plugin.p2pcom.message.Message;
import com.draribex.plugin.p2pcom.models.WebRTCSendReturnValue;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class P2PLoader extends Loader {

  public String peerId = "";
  /**
   * Filled from the send return value; every callback compares incoming IDs with it and ignores
   * any that differ.
   */
  public String requestId = "";
  public String registrationId = "";

  public DraribexRequestResult result ;
  public LoaderRequestProgression progression ;

  /**
   * Volatile because load keeps polling it while finish or stopRequest sets it false from another
   * thread.
   */
  public volatile Boolean loading = false  ;

  public Date firstDataDate ;

  /**
   * Parts that arrive ahead of nextOffset wait here, keyed by their byte offset, until the gap
   * before them is written.
   */
  public HashMap<Long, byte[]> pendingParts = new HashMap<>() ;
  /**
   * The next byte offset the progress stream expects, starting at the range start, or 0 when no
   * range is given.
   */
  public long nextOffset = 0 ;

  public CoreFactory coreFactory ;
  public DraribexP2P p2p ;
  public MyLogger logger ;

  public DraribexDownloader downloader ;
  public DraribexRequest request ;
  public InputRequest inputRequest ;

  /**
   * True only while onDownloadProgress is running.
   */
  public boolean reporting = false ;
  /**
   * Set by stopRequest; after that, progress events are ignored and early parts are no longer
   * buffered.
   */
  public boolean stopped = false ;

  public P2PLoader(CoreFactory coreFactory, DraribexDownloader downloader) {

    this.coreFactory = coreFactory;
    this.logger = coreFactory.getMyLogger();
    this.p2p = coreFactory.getP2P();
    this.downloader = downloader ;
    progression = new LoaderRequestProgression() ;
  }

  @Override
  public void abort() {
    // Runs once. aborted is set before the stop message, so partial parts are dropped from then
    // on, and a failed send is only logged before stopRequest ends the wait.
    if( !aborted){
      Message messageService = coreFactory.getP2P().factory.getMessageService() ;
      aborted = true  ;
      try {
        Map<String, Object> fileRequestStopBody = new HashMap<>();
        fileRequestStopBody.put("type", "fileRequestStop");
        fileRequestStopBody.put("requestID", this.requestId);
        JSONObject messageJsonObject = new JSONObject(fileRequestStopBody);
        messageService.sendMessage(this.peerId, messageJsonObject, null);
      }catch (Exception e){
        MyLogger.error(C.DOWNLOADER, "Error while sending fileRequestStop message : " + e.getMessage());
        e.printStackTrace();
      }
      stopRequest();
    }
  }

  @Override
  public DraribexRequestResult load(DraribexRequest request, InputRequest inputRequest) throws IOException {
    this.startDate = new Date();
    this.loading = true;
    this.request = request;
    this.inputRequest = inputRequest ;
    GeneralSettings generalSettings = coreFactory.getGeneralSettings() ;
    Message messageService = coreFactory.getP2P().factory.getMessageService() ;

    // Registration comes before the request is sent, so the loader is already registered when the
    // peer answers.
    registrationId = coreFactory.getP2P().factory.getEvents().getEventsP2PLoader().registerP2PLoader(this);

    MyLogger.infos(C.DOWNLOADER,
      "Start P2P request for "
        + request.getMediaType()
        + " segment "
        + request.getIndex()
        + " "
        + request.getID()
        + " (from " +
        request.getPeerID()
        + " to me "
        + this.p2p.getMyPeerID()
        + ")"
    );
    Map<String, Object> body = new HashMap<>();
    body.put("type", "fileRequest");
    body.put("videoID", generalSettings.getVideoID());
    body.put("segmentNumber", request.getIndex());
    body.put("quality", request.getQuality());
    body.put("mediaType", request.getMediaType());
    body.put("storageUrl", inputRequest.getStorageUrl());

    if (request.getRange() != null) {
      Map<String, Long> range = new HashMap<>();
      range.put("start", request.getRange().getStart());
      // The end may be null, and it is sent as null in that case.
      range.put("end", request.getRange().getEnd());
      body.put("range", range);
      this.nextOffset = request.getRange().getStart() ;
    }

    MyLogger.debug(C.DOWNLOADER, "Begin P2P request for " + this.request.getMediaType() + " segment " + this.request.getIndex());

    WebRTCSendReturnValue sendReturnValue = messageService.sendMessage(request.getPeerID(), new JSONObject(body), null);
    if (!sendReturnValue.isSuccess()) {
      // This runs before requestId is updated, so it is checked against the ID still held. A
      // cancelled status with a message reports the reason and revokes the peer's subscription,
      // but this branch does not end the wait.
      onDownloadProgress(
              this.requestId,
              0,
              0,
              "cancelled",
              "fileRequestNotSent",
              -1
      );
    }
    this.requestId = sendReturnValue.getRequestID() ;
    this.peerId = request.getPeerID();

    // Wait for the transfer to end, reporting progress every 500 ms
    long lastUpdateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    // Interrupts are ignored. Every 500 ms the current byte counts are reported with an empty
    // status, which goes through the normal progress branch.
    while (this.loading) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException ignored) {

      }
      long currentTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
      long elapsedTime = currentTime - lastUpdateTime;
      if (elapsedTime >= 500) {
        onDownloadProgress(this.requestId, this.progression.getBytesLoaded(), this.progression.totalBytes, "", "", -1);
        lastUpdateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
      }
    }

    // Null when stopRequest ended the wait.
    return  this.result ;
  }

  /**
   * A length of -1 means unknown and keeps the previous snapshot's value. The values 1 and 2 are
   * the defaults LoaderRequestProgression starts with, and its timeLeft treats them as nothing
   * known yet.
   */
  public  void onDownloadProgress(String requestID,long expectedReceivedLength, long totalExpectedBytes, String status, String message, int depth){
    if(requestID.equals(this.requestId) && !stopped){
      if (this.firstDataDate == null) {
        MyLogger.trace(C.DOWNLOADER, "In request  "+ this.requestId + " Bytes received" + expectedReceivedLength + "/" + totalExpectedBytes);
        long totalExpectedBytesTmp = totalExpectedBytes > -1 ? totalExpectedBytes : progression.totalBytes ;
        // firstDataDate is set once, at the first event whose total, reported or previous, is
        // larger than the placeholder 2.
        if(totalExpectedBytesTmp > 2){
          this.firstDataDate = new Date() ;
        }
      }
      reporting = true ;
      if(!status.contains("cancelled")){
        // Each event replaces progression with a new snapshot instead of changing the one the
        // downloader already holds.
        LoaderRequestProgression tmpProgression = new LoaderRequestProgression() ;
        tmpProgression.startDate = this.startDate;
        tmpProgression.updateDate = new Date();
        // The first byte date carries over from the previous snapshot, so it is set only once.
        tmpProgression.firstByteDate = this.progression != null ? this.progression.firstByteDate : null;
        if(expectedReceivedLength > -1){
          tmpProgression.bytesLoaded = expectedReceivedLength;
        }else{
          if(this.progression != null){
            tmpProgression.bytesLoaded = this.progression.getBytesLoaded();
          }else{
            tmpProgression.bytesLoaded = 1 ;
          }
        }
        if(totalExpectedBytes > -1){
          tmpProgression.totalBytes = totalExpectedBytes;
        }else{
          if(this.progression != null){
            tmpProgression.totalBytes = this.progression.totalBytes;
          }else{
            tmpProgression.totalBytes = 2;
          }
        }
        tmpProgression.depth = depth;
        this.progression = tmpProgression;

        // firstByteDate is set on the first snapshot with more than one byte loaded, and later
        // snapshots copy it forward.
        if(tmpProgression.getBytesLoaded() > 1 && tmpProgression.firstByteDate == null){
          tmpProgression.firstByteDate = new Date();
        }
        if(tmpProgression.getBytesLoaded() > 1){
          this.coreFactory.getAnalyticsService().p2pReceivedLastPeriod = true ;
        }
        // If the downloader rejects the progress, the request stops, load returns null.
        if(!this.downloader.reportProgress(this.request.getID(), tmpProgression)){
          MyLogger.debug(C.DOWNLOADER, "False reportResult while downloading in P2P rejecting request");
          this.stopRequest() ;
        }
      }else{
        // A cancel that carries a reason is recorded in the analytics, revokes the peer's
        // subscription, resets the scores and passes the reason on in a final snapshot. A cancel
        // without a reason stops the request.
        if(status.contains("cancelled") && !message.equals("")){
          MyLogger.debug(C.DOWNLOADER, "Cancelling P2P request "+ requestID + " for a reason : " + message);
          this.coreFactory.getAnalyticsService().addHelpMetrics(message);

          try {
            this.coreFactory.getP2P().factory.getAbonnementService().revokeAbonnement(this.request.getPeerID()) ;
            this.coreFactory.getP2P().factory.getScoreService().resetScores() ;
          }catch (Exception e){
            MyLogger.error(C.DOWNLOADER, "Error revoking abonnement after cancelling request");
            e.printStackTrace();
          }

          LoaderRequestProgression tmpProgression = new LoaderRequestProgression() ;
          tmpProgression.startDate = this.startDate;
          tmpProgression.updateDate = new Date();
          tmpProgression.firstByteDate = this.progression != null ? this.progression.firstByteDate : null;
          if(expectedReceivedLength > -1){
            tmpProgression.bytesLoaded = expectedReceivedLength;
          }else{
            if(progression != null){
              tmpProgression.bytesLoaded = this.progression.getBytesLoaded();
            }else{
              tmpProgression.bytesLoaded = 1 ;
            }
          }
          if(totalExpectedBytes > -1){
            tmpProgression.totalBytes = totalExpectedBytes;
          }else{
            if(this.progression != null){
              tmpProgression.totalBytes = this.progression.totalBytes;
            }else{
              tmpProgression.totalBytes = 2;
            }
          }
          this.progression= tmpProgression;
          if(tmpProgression.getBytesLoaded() > 1 && tmpProgression.firstByteDate == null){
            tmpProgression.firstByteDate = new Date();
          }
          if(tmpProgression.getBytesLoaded() > 1){
            this.coreFactory.getAnalyticsService().p2pReceivedLastPeriod = true ;
          }

          tmpProgression.setReason(message);
          this.downloader.reportProgress(this.request.getID(), tmpProgression);

        }else{
          MyLogger.debug(C.DOWNLOADER, "Request " + requestID + " cancelled in onDownloadProgress") ;
          stopRequest();
        }
      }
    }
    // Reset even when the ID did not match.
    reporting = false ;
  }


  public void onFileReceived(String requestID, byte[] data, Date endDate, int depth){
    if(this.requestId.equals(requestID)){
      if(this.coreFactory.getGeneralSettings().isValidateData()){
        if(this.coreFactory.getVerifyDataService().run(inputRequest,  data, data.length)){
          MyLogger.debug("DL", "Data validated");
          this.finish(data, endDate);
        }else{
          MyLogger.debug("DL", "Data not validated");
          // Data that fails validation goes through the cancel path with the reason "invalid",
          // which reports it but does not finish the request.
          this.onDownloadProgress(this.requestId,  -1,-1, "cancelled", "invalid" , -1 );
        }
      }else{
        this.finish(data, endDate);
      }
    }
  }

  public void onFileReceivedPartial(String requestID, byte[] data, long offset){
    // Parts are written in order; out-of-order parts wait in pendingParts
    if(requestID.equals(requestId)){
      // With nextOffset 0, a 4096-byte part at 4096 is stored. A later 4096-byte part at 0 is
      // written, nextOffset becomes 4096, the stored part is written, and nextOffset becomes 8192.
      // Parts below nextOffset are dropped.
      if(offset == this.nextOffset && !this.aborted){

        this.inputRequest.writeToProgressOutputStream(data);
        this.nextOffset += data.length ;
        while(this.pendingParts.containsKey(this.nextOffset) && !this.aborted){
          byte[] bytes = this.pendingParts.get(this.nextOffset) ;
          this.inputRequest.writeToProgressOutputStream(bytes);
          this.pendingParts.remove(nextOffset);
          Assertions.checkNotNull(bytes);
          this.nextOffset += bytes.length ;
        }
      }else if(offset > this.nextOffset && !this.aborted && !this.stopped && isWithinRequestedRange(offset)){
        this.pendingParts.put(offset, data);
      }

    }
  }

  private boolean isWithinRequestedRange(long offset){
    // With no request, no range or no range end, every offset counts as within range.
    if(this.request == null || this.request.getRange() == null || this.request.getRange().getEnd() == null){
      return true;
    }
    return offset <= this.request.getRange().getEnd();
  }

  public final void finish(byte[] data, Date endDate){
    // The result is marked as a success and uses the data length for both sizes; clearing loading
    // lets load return it.
    this.result = new DraribexRequestResult(true, this.startDate, endDate, data.length, data.length, data) ;
    this.pendingParts.clear();
    this.loading = false ;
    coreFactory.getP2P().factory.getEvents().getEventsP2PLoader().unregisteredP2PLoader(this.registrationId);

    MyLogger.infos(
      C.DOWNLOADER,
      "End P2P request for "
        + this.request.getMediaType()
        + " segment "
        + this.request.getIndex()
        + " "
        + this.requestId
        + " (from " +
        this.request.getPeerID()
        + " to me "
        + this.p2p.getMyPeerID()
    );
  }

  public final void stopRequest() {
    // The stopped flag only keeps the log line from repeating.
    if(!this.stopped){
      MyLogger.infos(C.DOWNLOADER,"Stop P2P Request for " + this.request.getMediaType() + "segment" + this.request.getIndex() + " " + this.request.getID() + " (from " + this.request.getPeerID()  + " to me " + this.p2p.getMyPeerID());
    }
    // Clearing result makes load() return null. Repeated calls skip only the log line. As in
    // finish(), the loader leaves the event registry.
    this.result = null ;
    this.pendingParts.clear();
    this.loading = false ;
    this.stopped=  true ;
    coreFactory.getP2P().factory.getEvents().getEventsP2PLoader().unregisteredP2PLoader(this.registrationId);
  }
}
