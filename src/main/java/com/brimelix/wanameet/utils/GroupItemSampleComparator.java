package com.brimelix.wanameet.utils;

import com.brimelix.wanameet.model.WmGroupItemSample;

import java.util.Comparator;

/**
 * Orders samples by ascending start date.
 */
public class GroupItemSampleComparator implements Comparator<WmGroupItemSample> {

    @Override
    public int compare(WmGroupItemSample o1, WmGroupItemSample o2) {

        long difference = o2.getStartDate() - o1.getStartDate();
        // Uses the sign of the long difference rather than casting it to int; for start dates 100
        // and 300, 300 - 100 > 0 gives -1, so the earlier sample sorts first.
        return  (difference > 0) ? -1 : (difference < 0) ? 1 : 0;
    }
}
