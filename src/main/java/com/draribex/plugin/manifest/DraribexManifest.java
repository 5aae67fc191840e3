package com.draribex.plugin.manifest;

/**
 * Each subclass handles one manifest type and reports which one through getManifestType.
 */
public abstract class DraribexManifest {

  /**
   * Returns the current Manifest Type
   *
   * @return Type of the manifest
   */
  public abstract String getManifestType();

  /**
   * Checks if the given URL is a segment belonging to the manifest
   *
   * @param url url to check
   */
  public abstract boolean isSegment(String url);

  /**
   * Returns the segment information about the given URL
   *
   * @param url url of the segment
   * @return the segment object
   */
  public abstract DraribexSegment getSegment(String url);

  /**
   * Returns the bitrate matching the given request parameters
   */
  public abstract long getBitrate(long period, int adaptationSet, int quality, String mediaType);
}
