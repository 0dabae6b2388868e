package com.brimelix.wanameet.utils;

import java.util.Comparator;

/**
 * Use this class to compare 2 Strings based on their length.
 * With a positive order the longer string is sorted first,
 * otherwise the shorter string is sorted first.
 */

public class StringLengthComparator implements Comparator<String> {

    /**
     * A positive order sorts longer strings first; zero or negative sorts shorter first. Null
     * strings throw.
     */
    private int order = 0;
    public StringLengthComparator (int order){
        this.order = order;
    }

    @Override
    public int compare(String lhs, String rhs) {

        return order > 0 ? rhs.length() - lhs.length():lhs.length() - rhs.length();
    }
}
