/*
 * Describes the running device and writes it out as a JSON object. The id comes from WmUtils, and
 * the model and OS release come from Build.
 */
package com.brimelix.wanameet.http;

import android.content.Context;
import android.os.Build;

import com.brimelix.wanameet.utils.WmUtils;

import org.json.JSONObject;

public class WmDevice {

    private String uuid; // Unique device UUID
    private String model;
    private String os;
    private String os_version;

    public WmDevice(Context context) {
        uuid = WmUtils.getUUID(context);
        os_version = Build.VERSION.RELEASE;
        model = Build.MODEL;
        os = "Android";
    }

    /**
     * Exceptions are swallowed, and org.json drops keys whose value is null, so some of the four
     * keys may be missing.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", this.uuid);
            json.put("model", this.model);
            json.put("os", this.os);
            json.put("os_version", this.os_version);
        } catch (Exception e) {
        }
        return json;
    }
}
