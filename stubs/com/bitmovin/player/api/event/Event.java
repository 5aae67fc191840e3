// Stand-in for the video player's event type (its SDK is not served).
package com.bitmovin.player.api.event;

public interface Event {
}
