package com.brimelix.wanameet.utils;

import com.brimelix.wanameet.model.WmGroupItem;

import java.util.Comparator;

/**
 * compare by: 1. In-range meetings count 2. StartDate
 */
public class LastMonthComparator implements Comparator<WmGroupItem> {

    /**
     * A non-zero in-range meeting count on either item decides the order; otherwise the later
     * start date comes first.
     */
    @Override
    public int compare(WmGroupItem o1, WmGroupItem o2) {
        int result = 0;
        if (o1.getInRangeMeetingsCount() > 0 || o2.getInRangeMeetingsCount() > 0){
            // Sorts by descending count: for counts 3 and 1, 1 - 3 = -2, so the item with 3 sorts
            // first.
            result = o2.getInRangeMeetingsCount() - o1.getInRangeMeetingsCount();
        }
        else{
            // For start dates 500 and 200, 500 - 200 > 0 gives -1, so the later date sorts first.
            long difference = o1.getStartDate() - o2.getStartDate();
            result  = (difference > 0) ? -1 : (difference < 0) ? 1 : 0;
        }

        return result;
    }
}
