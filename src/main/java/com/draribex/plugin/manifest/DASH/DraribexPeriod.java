package com.draribex.plugin.manifest.DASH;

import java.util.ArrayList;

/**
 * One DASH period, found by its start time in ms.
 */
public class DraribexPeriod {
    public long startMs;
    public ArrayList<QuanteecadaptationSet> adaptationSets;

    public DraribexPeriod(long startMs) {
        this.startMs = startMs;
        this.adaptationSets = new ArrayList<QuanteecadaptationSet>();
    }

    /**
     * Inserts a new adaptation set at index and returns it. type is the parsed AdaptationSet type
     * (2 video, 1 audio).
     */
    public QuanteecadaptationSet createAdaptationSet(int index, int type) {
        QuanteecadaptationSet adaptationSet = new QuanteecadaptationSet(type);
        adaptationSets.add(index, adaptationSet);
        return adaptationSet;
    }
}
