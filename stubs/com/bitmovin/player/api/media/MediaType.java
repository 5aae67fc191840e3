// Stand-in for the video player's media types (its SDK is not served).
package com.bitmovin.player.api.media;

public enum MediaType {
    Video
}
