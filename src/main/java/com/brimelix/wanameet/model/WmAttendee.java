/*
 * Represents one meeting attendee, storing type and status as numeric code strings. JSON with word
 * values goes through buildType and buildStatus, while JSON whose keys match the field names is
 * read back unchanged. getNamedStatus turns a status code back into a word, and setImage keeps the
 * image in data-URI form.
 */
package com.brimelix.wanameet.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Type codes: "1" required, "2" optional, "3" share, "0" non_participant (the calendar's TYPE_NONE,
 * which the import reads back as non_participant). Status codes are listed on mStatus.
 */
public class WmAttendee {

    private static final String IMAGE_BASE_64_PREFFIX = "data:image/png;base64,";
    private String mEmail;
    private String mName;
    private String mType;
    private String mImage = "none";
    private String mStatus = "0";// 0: no reply, 1: accept, 2: decline, 3: pending, 4: maybe, 5: reject
    private String mRelationShip;
    private boolean mIsMe = false;

    /**
     * A new attendee starts at status "3" (pending), not at the field's "0" default.
     */
    public WmAttendee(String email, String name, String type) {
        super();
        this.mEmail = email;
        this.mName = name;
        this.mType = type;
        this.mStatus = "3";
    }

    /**
     * Reads the keys email, name, type and status, each of which must exist or getString throws
     * JSONException. The relationship is set to "0".
     */
    public WmAttendee(JSONObject att) throws JSONException {
        mEmail = att.getString("email");
        mName = att.getString("name");
        mType = buildType(att.getString("type"));
        mStatus = buildStatus(att.getString("status"));
        mRelationShip = "0";
        mIsMe = false;
    }

    /**
     * Reads the m-prefixed keys and keeps their code values as they are, so type and status are
     * not converted here.
     */
    public WmAttendee(JSONObject att, boolean fromSelf) throws JSONException {
        mEmail = att.getString("mEmail");
        mName = att.getString("mName");
        mType = att.getString("mType");
        mStatus = att.getString("mStatus");
        mRelationShip = att.getString("mRelationShip");
        mIsMe = att.getBoolean("mIsMe");
    }

    public WmAttendee(String email, String name, String type, String status, String relationShip) {
        this(email, name, type);
        this.mStatus = status;
        this.mRelationShip = relationShip;
    }

    /**
     * The name is copied through getName, so a null or empty name becomes the email. The image and
     * isMe are not copied and keep "none" and false.
     */
    public WmAttendee(WmAttendee att) {
        this(att.getEmail(), att.getName(), att.getType(), att.getStatus(), att.getRelationShip());
    }

    /**
     * Any word outside the five known ones maps to "0"; for example, "tentative" gives "0".
     */
    private String buildStatus(String status) {
        String stat = "";
        if (status.equals("pending"))
            stat = "3";
        else if (status.equals("accept"))
            stat = "1";
        else if (status.equals("decline"))
            stat = "2";
        else if (status.equals("maybe"))
            stat = "4";
        else if (status.equals("reject"))
            stat = "5";
        else
            stat = "0";

        return stat;
    }

    /**
     * Anything other than the four known words yields null.
     */
    private String buildType(String type) {
        if (type.equals("required"))
            return "1";
        else if (type.equals("optional"))
            return "2";
        else if (type.equals("share"))
            return "3";
        else if (type.equals("non_participant"))
            return "0";
        else
            return null;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getName() {
        // A null or empty name falls back to the email.
        return (mName == null || mName.isEmpty()) ? mEmail : mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * mStatus must hold digits, or the Integer parse throws NumberFormatException. Codes 0, 3, 5
     * and any other number all come out as "pending", so "5" (reject) reads as "pending".
     */
    public String getNamedStatus() {
        String status;
        int st = new Integer(mStatus);
        switch (st) {
        case 1:
            status = "accept";
            break;
        case 2:
            status = "decline";
            break;
        case 4:
            status = "maybe";
            break;
        case 0:
        case 3:
        default:
            status = "pending";
            break;
        }

        return status;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getRelationShip() {
        return mRelationShip;
    }

    public void setRelationShip(String relationShip) {
        this.mRelationShip = relationShip;
    }

    public String getImage() {
        return mImage;
    }

    /**
     * Raw base64 gets the PNG data-URI prefix added once. A value that already has the prefix, or
     * a null, is stored unchanged.
     */
    public void setImage(String image) {
        if (image != null && !image.startsWith(IMAGE_BASE_64_PREFFIX)) {
            this.mImage = IMAGE_BASE_64_PREFFIX + image;
        } else
            this.mImage = image;
    }

    public boolean getIsMe() {
        return mIsMe;
    }

    public void setIsMe(boolean isMe) {
        this.mIsMe = isMe;
    }

}
