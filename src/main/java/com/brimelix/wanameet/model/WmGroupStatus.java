/*
 * Pairs a status label with its numeric code, as created by WmPreviewGroupItem's status logic.
 */
package com.brimelix.wanameet.model;

public class WmGroupStatus {
    public String name;
    public int value;

    public WmGroupStatus(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
