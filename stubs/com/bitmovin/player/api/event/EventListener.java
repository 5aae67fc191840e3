// Stand-in for the video player's event listener (its SDK is not served).
package com.bitmovin.player.api.event;

public interface EventListener<E extends Event> {
    void onEvent(E event);
}
