package com.draribex.plugin.core.net.P2P;

import java.util.Date;

/**
 * A progress snapshot. bytesLoaded 1 and totalBytes 2 are the "unknown" defaults, and timeLeft()
 * refuses to estimate while they hold.
 */
public class LoaderRequestProgression   {

  /** The start date of the request. */
  public Date startDate ;


  /** The date of this progress update. */
  public Date updateDate;

  /** The date on which we started receiving the first data. */
  public Date firstByteDate;

  public long bytesLoaded = 1 ;

  public long totalBytes = 2 ;

  public String reason= "" ;

  public int depth =1 ;

  public double duration()
  {
    // Seconds since startDate, which must be set before this is called.
    return ((new Date()).getTime() - startDate.getTime()) / 1000.0 ;
  }

  /**
   * The number of elapsed seconds since the request for the segment was started. If the first byte
   * of the segment has already been received, then this is the number of seconds that have elapsed
   * since this event.
   *
   * @return the time elapsed
   */
  public final double elapsedSeconds() {
    Date now = new Date();

    // When receiving first segment data
    if (firstByteDate != null) {
      return (now.getTime() - firstByteDate.getTime()) / 1000f;
    }

    return (now.getTime() - startDate.getTime()) / 1000f;
  }

  /**
   * Estimates the remaining time for the segment to download, based upon the current download speed
   * multiplied by the number of remaining bytes. This calculation will return {@code -1} if the
   * number of downloaded bytes is {@code 1} or less.
   *
   * @return the time left in seconds, or {@code -1} if the time left cannot be calculated
   */
  public double timeLeft() {
    // Example: total 1000, loaded 250, 2 s elapsed. The time needed is 8 s, so 6 s are left.
    boolean canCalculateTimeLeft = totalBytes > 2 && bytesLoaded > 1 ;
    if (canCalculateTimeLeft) {
      // Calculate... time.
      double timeNeeded = (totalBytes * elapsedSeconds()) / this.bytesLoaded;
      double timeLeft = timeNeeded - elapsedSeconds();

      // Round
      timeLeft = Math.round(timeLeft * 1000f) / 1000f;

      return timeLeft;
    }

    return -1 ;
  }

  public long getBytesLoaded() {
    return bytesLoaded;
  }

  public int getDepth() {
    return depth;
  }

  public String getReason() {
    return reason;
  }

  public Date getStartDate() {  return startDate;  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }
}
