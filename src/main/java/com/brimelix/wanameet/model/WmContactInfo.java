/*
 * Holds a contact's name, email, image and the contact ids gathered for it, and stores the first
 * three as JSON.
 */
package com.brimelix.wanameet.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WmContactInfo {
    public String mEmail = null;
    public String mName = null;
    public String mImage = "none";
    public List<String> mContactIds = new ArrayList<String>();

    /**
     * A null image keeps the "none" default, and the contact id is added even when it is null.
     */
    public WmContactInfo(String name, String email, String image, String contactId) {
        mName = name;
        mEmail = email;
        mContactIds.add(contactId);
        if (image != null)
            mImage = image;
    }

    /**
     * Contact ids are not in the JSON, so a contact restored here has an empty id list.
     */
    public WmContactInfo(JSONObject obj) {
        mName = obj.optString("mName");
        mEmail = obj.optString("mEmail");
        mImage = obj.optString("mImage") == null ? "none" : obj.optString("mImage");
    }

    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("mEmail", mEmail);
            obj.put("mName", mName);
            obj.put("mImage", mImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
