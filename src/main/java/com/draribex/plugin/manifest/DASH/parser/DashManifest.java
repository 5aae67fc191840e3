package com.draribex.plugin.manifest.DASH.parser;

import java.util.List;

/**
 * A parsed MPD: its periods and the UTCTiming element (null when there is none).
 */
public class DashManifest {
    public final UtcTimingElement utcTiming;
    public final List<Period> periods;

    public DashManifest(UtcTimingElement utcTiming, List<Period> periods) {
        this.utcTiming = utcTiming;
        this.periods = periods;
    }

    public int getPeriodCount() {
        return periods.size();
    }

    public Period getPeriod(int index) {
        return periods.get(index);
    }

    /**
     * Returns -9223372036854775807L (unset) when the duration is not known.
     */
    public long getPeriodDurationUs(int index) {
        long durationMs = periods.get(index).durationMs;
        return durationMs == -9223372036854775807L ? -9223372036854775807L : durationMs * 1000;
    }
}
