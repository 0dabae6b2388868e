/*
 * Holds a map from string keys to per-key statistics items. The map is null until
 * setMailOccurrenceMap stores the caller's map by reference.
 */
package com.brimelix.wanameet.model;

import java.util.Map;

public class WmStatistics {
    private Map<String,WmStatisticsItem> mMailOccurrenceMap;


    public Map<String, WmStatisticsItem> getMailOccurrenceMap() {
        return mMailOccurrenceMap;
    }

    public void setMailOccurrenceMap(Map<String, WmStatisticsItem> mMailOccurrenceMap) {
        this.mMailOccurrenceMap = mMailOccurrenceMap;
    }
}
