/*
 * Adds to a participant a matrix string, built from a list by WmUtils.buildMatrixFromList.
 */
package com.brimelix.wanameet.http;

import com.brimelix.wanameet.model.WmGroupItemSample;
import com.brimelix.wanameet.utils.WmUtils;

import java.util.List;

public class WmSubParticipant extends WmParticipant {

    private String matrix = "";

    public WmSubParticipant(String name, String email, List<Integer> matrix) {
        super(name, email);

        this.matrix = WmUtils.buildMatrixFromList(matrix);
    }

    /**
     * Participants made from an event sample keep the empty matrix string.
     */
    public WmSubParticipant(WmGroupItemSample wmEventSample) {
        super(wmEventSample);
    }

}
