// Stand-in for the video player's events (its SDK is not served): the stall start and end the plugin listens to.
package com.bitmovin.player.api.event;

public abstract class PlayerEvent implements Event {

    public static class StallStarted extends PlayerEvent {
    }

    public static class StallEnded extends PlayerEvent {
    }
}
