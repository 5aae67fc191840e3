/*
 * Fetches a request's URL over HTTP with OkHttp and returns the whole kept body as a byte array
 * inside a DraribexRequestResult. A requested range goes out as a Range header. If the server
 * ignores it and answers without 206, the full body is read and only the bytes inside the range
 * are kept, using an offset that tracks each chunk's position in the whole content. In low-latency
 * mode each kept chunk is also copied to the input request's progress stream and, for segments,
 * posted as partial data to the video storage, followed by the total size once the body is read. A
 * non-success status raises InvalidHTTPResponseException, and any failure closes the response and
 * rethrows.
 */
package com.draribex.plugin.core.net.HTTP;

import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.core.net.Loader;
import com.draribex.plugin.p2pcom.models.storage.SubVideoData;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HTTPLoader extends Loader  {

  public CoreFactory coreFactory ;
  public MyLogger logger ;

  public HTTPLoader(CoreFactory coreFactory){
    this.coreFactory = coreFactory ;
    logger = coreFactory.getMyLogger() ;
  }

  @Override
  public DraribexRequestResult load(DraribexRequest request, InputRequest inputRequest) throws IOException, InvalidHTTPResponseException {
    Response httpResponse = null;
    try {

      if (request.getMediaType().equals("video")) {
        MyLogger.infos(C.DOWNLOADER, request.getID() + " : Start HTTP fetch request for video segment " + request.getIndex());
      } else if (request.getMediaType().equals("audio")) {
        MyLogger.infos(C.DOWNLOADER, request.getID() + " : Start HTTP request for audio segment " + request.getIndex());
      } else {
        MyLogger.infos(C.DOWNLOADER, request.getID() + " : Start HTTP request for url " + inputRequest.getUrl());
      }
      // startDate is the inherited Loader field, so getStartDate() reports this fetch; it also
      // becomes the result's start time and the base of the elapsed time logged at the end.
      startDate = new Date();
      // A fresh OkHttpClient is built for every load, and execute() below blocks until the
      // response headers arrive.
      OkHttpClient client = new OkHttpClient();
      Request.Builder requestBuilder;
      requestBuilder = new Request.Builder();
      requestBuilder.url(request.getUrl());
      boolean rangeClient = false;
      if (request.getRange() != null) {
        rangeClient = true;
        StringBuilder rangeValue = new StringBuilder();
        // Start 1000 with end 1999 gives "bytes=1000-1999"; with no end it gives "bytes=1000-",
        // which asks for everything from byte 1000 on.
        rangeValue.append("bytes=").append(request.getRange().getStart()).append("-");
        if (request.getRange().getEnd() != null) {
          rangeValue.append(request.getRange().getEnd());
        }
        requestBuilder.addHeader("Range", rangeValue.toString());
      }

      httpResponse = client.newCall(requestBuilder.build()).execute();
      if (inputRequest.isManifest()) {
        // The manifest timestamp is taken before the status check, so it is set even when the
        // server answers with an error.
        coreFactory.getDraribexManifestParser().manifestLoadEndTimestampMs = android.os.SystemClock.elapsedRealtime();
      }
      if (!httpResponse.isSuccessful()) {
        Map<String, List<String>> headers = httpResponse.headers().toMultimap();
        // A body that cannot be read becomes an empty array, so the exception is still thrown with
        // the code, message and headers.
        InputStream errorStream = httpResponse.body().byteStream();
        byte[] errorResponseBody;
        try {
          errorResponseBody =
                  errorStream != null ? Util.toByteArray(errorStream) : Util.EMPTY_BYTE_ARRAY;
        } catch (IOException e) {
          errorResponseBody = Util.EMPTY_BYTE_ARRAY;
        }

        throw new InvalidHTTPResponseException(
                httpResponse.code(), httpResponse.message(), headers, errorResponseBody);
      }
      // rangeServer is false when a range was asked for but the server sent the whole content
      boolean rangeServer;
      long offset;
      // offset is the position of the next chunk in the full resource. For range 1000-1999
      // answered with 200 it starts at 0 and chunks are filtered below; answered with 206 it
      // starts at 1000 and every chunk is kept.
      if (request.getRange() != null && httpResponse.code() != 206) {
        rangeServer = false;
        offset = 0;
      } else if (request.getRange() != null && httpResponse.code() == 206) {
        rangeServer = true;
        offset = request.getRange().getStart();
      } else {
        rangeServer = true;
        offset = 0;
      }
      long contentLength = 0;
      // Content-Length is kept only for requests without a range; with a range the total can come
      // only from Content-Range below, otherwise it stays 0.
      if (httpResponse.headers().get("Content-Length") != null) {
        contentLength = Long.parseLong(Objects.requireNonNull(httpResponse.headers().get("Content-Length")));
        if (rangeClient) {
          contentLength = 0;
        }
      }
      if (rangeClient && httpResponse.headers().get("Content-Range") != null) {
        String contentRange = httpResponse.headers().get("Content-Range");
        Assertions.checkNotNull(contentRange);
        // "bytes 1000-1999/50000" yields 50000, while a trailing "*" or nothing after the slash
        // leaves contentLength as it was.
        int lastIndex = contentRange.lastIndexOf("/");
        if (lastIndex > -1) {
          String contentLengthStart = contentRange.substring(lastIndex + 1);
          if (!contentLengthStart.equals("") && !contentLengthStart.equals("*")) {
            contentLength = Long.parseLong(contentLengthStart);
          }
        }
      }

      InputStream bodyStream = Objects.requireNonNull(httpResponse.body()).byteStream();

      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

      byte[] buffer = new byte[8192];
      int bytesRead;
      while ((bytesRead = bodyStream.read(buffer)) != -1) {
        // received keeps the raw read count because bytesRead may be trimmed next, and offset must
        // still advance by everything read from the body.
        int received = bytesRead;
        // Of a whole content sent for a range, the bytes past the range end are not kept.
        if (!rangeServer && request.getRange().getEnd() != null) {
          // With end 1999, offset 1500 and 8192 bytes read, min(8192, 2000 - 1500) keeps 500; once
          // offset is past the end the max clamps the count to 0.
          bytesRead = (int) Math.max(0, Math.min(bytesRead, request.getRange().getEnd() + 1 - offset));
        }
        // rangeServer holds when no range was asked or the server sent 206, so every chunk is
        // already in place and written whole.
        if (rangeServer) {
          outputStream.write(buffer, 0, bytesRead);
          if (coreFactory.getGeneralSettings().isLowLatency() && inputRequest.getProgressOutputStream() != null) {
            inputRequest.writeToProgressOutputStream(buffer, 0, bytesRead);
          }
          if (coreFactory.getGeneralSettings().isLowLatency() && inputRequest.isSegment()) {
            // The partial data covers [offset, offset + bytesRead) of the content and carries the
            // shared buffer with the valid length; contentLength may be 0 here when no total was
            // found.
            SubVideoData partialData = new SubVideoData(offset, offset + bytesRead, bytesRead, buffer);
            coreFactory.getP2P().factory.getVideoStorage().postPartialData(Util.parseMediaType(inputRequest.getMediaType()), coreFactory.getGeneralSettings().getVideoID(), inputRequest.getRealNumber(), inputRequest.getQuality(), partialData, contentLength, inputRequest.getStorageUrl());
          }
        } else if (bytesRead > 0 && (offset + bytesRead) > request.getRange().getStart() && request.getRange().getStart() <= offset) {
          outputStream.write(buffer, 0, bytesRead);
          if (coreFactory.getGeneralSettings().isLowLatency() && inputRequest.getProgressOutputStream() != null) {
            inputRequest.writeToProgressOutputStream(buffer, 0, bytesRead);
          }
          if (coreFactory.getGeneralSettings().isLowLatency() && inputRequest.isSegment()) {
            SubVideoData partialData = new SubVideoData(offset, offset + bytesRead, bytesRead, buffer);
            coreFactory.getP2P().factory.getVideoStorage().postPartialData(Util.parseMediaType(inputRequest.getMediaType()), coreFactory.getGeneralSettings().getVideoID(), inputRequest.getRealNumber(), inputRequest.getQuality(), partialData, contentLength, inputRequest.getStorageUrl());
          }
        } else if ((offset + bytesRead) > request.getRange().getStart() && request.getRange().getStart() > offset) {
          // Keep only the part of the buffer from the requested start onwards
          byte[] bufferResult = new byte[(int) (bytesRead - (request.getRange().getStart() - offset))];
          // The chunk straddles the range start. For range 1000-1499 at offset 0, the read is
          // trimmed to 1500 bytes, then the first 1000 are skipped and 500 are copied from index
          // 1000.
          int copyLength = bytesRead - ((int) (request.getRange().getStart() - offset));
          if (copyLength >= 0) {
            System.arraycopy(buffer, (int) (request.getRange().getStart() - offset), bufferResult, 0, copyLength);
          }
          outputStream.write(bufferResult, 0, bufferResult.length);
          if (coreFactory.getGeneralSettings().isLowLatency() && inputRequest.getProgressOutputStream() != null) {
            inputRequest.writeToProgressOutputStream(bufferResult, 0, bufferResult.length);
          }
          if (coreFactory.getGeneralSettings().isLowLatency() && inputRequest.isSegment()) {
            // Unlike the other branches, this partial data starts at the range start rather than
            // at offset, since the bytes before it were cut.
            SubVideoData partialData = new SubVideoData(request.getRange().getStart(), request.getRange().getStart() + bufferResult.length, bufferResult.length, bufferResult);
            coreFactory.getP2P().factory.getVideoStorage().postPartialData(Util.parseMediaType(inputRequest.getMediaType()), coreFactory.getGeneralSettings().getVideoID(), inputRequest.getRealNumber(), inputRequest.getQuality(), partialData, contentLength, inputRequest.getStorageUrl());
          }
        }
        // Chunks that end before the range start, or begin past its end, match no branch and are
        // dropped, but offset still advances past them.
        offset += received;
      }

      byte[] responseData = outputStream.toByteArray();

      bodyStream.close();
      outputStream.close();
      if (coreFactory.getGeneralSettings().isLowLatency() && inputRequest.isSegment()) {
        // When no total size was found, offset stands in for it. After the loop offset equals the
        // starting offset plus every byte read: the range start plus the body length on 206, or
        // the full body length otherwise.
        long dataSize = contentLength ;
        if(contentLength == 0)
        {
          dataSize = offset ;
        }
        coreFactory.getP2P().factory.getVideoStorage().postPartialDataSize(Util.parseMediaType(inputRequest.getMediaType()), coreFactory.getGeneralSettings().getVideoID(), inputRequest.getRealNumber(), inputRequest.getQuality(), dataSize, inputRequest.getStorageUrl());
      }
      // The kept byte count is passed for both size arguments.
      DraribexRequestResult result = new DraribexRequestResult(true, startDate, new Date(), responseData.length, responseData.length, responseData);

      if (request.getMediaType().equals("video")) {
        // Only the video log reports the elapsed milliseconds.
        MyLogger.infos(C.DOWNLOADER, request.getID() + " : End HTTP request for video segment " + request.getIndex() + " in " + (new Date().getTime() - startDate.getTime()));
      } else if (request.getMediaType().equals("audio")) {
        MyLogger.infos(C.DOWNLOADER, request.getID() + " : End HTTP request for audio segment " + request.getIndex());

      }
      return result;

    } catch (Exception e) {
      if (request.getMediaType().equals("video")) {
        MyLogger.infos(C.DOWNLOADER, request.getID() + " : Stop HTTP request for video segment " + request.getIndex() + ". Reason : " + e.getMessage());
      } else if (request.getMediaType().equals("audio")) {
        MyLogger.infos(C.DOWNLOADER, request.getID() + " : Stop HTTP request for audio segment " + request.getIndex() + ". Reason : " + e.getMessage());

      }
      e.printStackTrace();
      // A failed load closes its response, whether its status or its body failed.
      if (httpResponse != null) {
        // Closing here releases the connection that the error path and a failed body read would
        // otherwise leave open.
        httpResponse.close();
      }
      // The same exception is rethrown, so callers see the original IOException or
      // InvalidHTTPResponseException.
      throw e;
    }

  }

  /**
   * Leaves the aborted flag and any running call untouched.
   */
  @Override
  public void abort() {

  }

}
