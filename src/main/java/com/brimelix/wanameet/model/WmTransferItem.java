/*
 * Bundles results that travel together: full group items, their display previews, predefined group
 * items, statistics, and a map of samples keyed by string. Only statistics has a default, an empty
 * WmStatistics; the lists and map stay null until set. Every value is stored and returned by
 * reference, with no copying.
 */
package com.brimelix.wanameet.model;

import java.util.List;
import java.util.Map;

public class WmTransferItem {

    private List<WmGroupItem> mGroupItems;
    private List<WmPreviewGroupItem> mBasicGroupItems;
    private WmStatistics mStatistics = new WmStatistics();
    private List<WmGroupItem> mPredefinedGroupItems;
    /**
     * Keys are whatever the caller supplies to setSampleMap; nothing here ties them to event ids.
     */
    private Map<String,WmGroupItemSample> mSampleMap;

    public List<WmGroupItem> getGroupItems() {
        return mGroupItems;
    }

    public void setGroupItems(List<WmGroupItem> groupItems) {
        this.mGroupItems = groupItems;
    }

    public WmStatistics getStatistics() {
        return mStatistics;
    }

    public void setStatistics(WmStatistics statistics) {
        this.mStatistics = statistics;
    }

    public List<WmGroupItem> getPredefinedGroupItems() {
        return mPredefinedGroupItems;
    }

    public void setPredefinedGroupItems(List<WmGroupItem> preloadedGroupItems) {
        this.mPredefinedGroupItems = preloadedGroupItems;
    }

    public void setSampleMap(Map<String, WmGroupItemSample> currentSamplesMap) {
        this.mSampleMap = currentSamplesMap;
    }

    public Map<String, WmGroupItemSample> getSampleMap() {
        return mSampleMap;
    }

    public void setBasicGroupItems(List<WmPreviewGroupItem> groupBasicList) {
        this.mBasicGroupItems = groupBasicList;
    }



    public List<WmPreviewGroupItem> getBasicGroupItems() {
        return mBasicGroupItems ;
    }
}
