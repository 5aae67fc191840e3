// Stand-in for the video player's kinds of HTTP request (its SDK is not served): the kinds the plugin tells apart.
package com.bitmovin.player.api.network;

public enum HttpRequestType {
    ManifestDash,
    ManifestHlsMaster,
    ManifestHlsVariant,
    MediaVideo,
    MediaAudio
}
