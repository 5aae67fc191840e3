package com.draribex.plugin.manifest.DASH.parser;

import java.util.List;

/**
 * An MPD Period. durationMs is -9223372036854775807L (unset) when neither Period@duration, the
 * next period's start nor the presentation duration tells it.
 */
public class Period {
    public final long startMs;
    public final long durationMs;
    public final List<AdaptationSet> adaptationSets;

    public Period(long startMs, long durationMs, List<AdaptationSet> adaptationSets) {
        this.startMs = startMs;
        this.durationMs = durationMs;
        this.adaptationSets = adaptationSets;
    }
}
