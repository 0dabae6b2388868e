/*
 * Prepares a meeting for display. Both constructors compute the end as start plus duration,
 * pre-format start and end into hour, weekday, day and month strings, join attendee first names
 * into modifiedTitle, and derive a WmGroupStatus. These derived values are computed once during
 * construction; later setters for start, end, attendees or organizer do not refresh them. The
 * avatar setter turns bare base64 text into a PNG data URI.
 */
package com.brimelix.wanameet.model;

import com.brimelix.bridadex2.core.MtrUtils;
import com.brimelix.bridadex2.core.MyAccounts;
import com.brimelix.wanameet.BridadexConfig;
import com.brimelix.wanameet.WmEventItem;
import com.brimelix.wanameet.utils.StringLengthComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("Convert2Diamond")
public class WmPreviewGroupItem {

    private static final String IMAGE_BASE_64_PREFFIX = "data:image/png;base64,";

    /**
     * "none" means no avatar, and the setter stores it without the prefix.
     */
    private String mAvatarImgBase64Str = "none";
    private String mGroupId;
    private List<WmAttendee> mAttendeesList;
    private String title;
    private String location;
    private WmAttendee organizer;
    private long startDate = 0;
    private long end = 0;
    private int mScore = 0;
    private long mTotHours = 0;
    private boolean isRecurrence = false;
    private String startDate_HH_mm ;
    private String end_HH_mm ;
    private String startDate_EEE ;
    private String startDate_d ;
    private String startDate_MMM ;
    public String modifiedTitle = "";
    /**
     * Set by chainNames only when the organizer's email is not one of the user's own accounts.
     * Otherwise it stays null.
     */
    public String modifiedOrgTitle;
    private boolean mIsHidden = false;
    private long mLastModifiedDate = -1L;
    private boolean mBridadexType = false;
    private String mMd5="";
    private boolean mIsAutomeet = false;

    private WmGroupStatus groupStatus;

    /**
     * Unlike WmGroupItemSample, this uses the creator's duration with no fallback, so a zero
     * duration makes end equal start.
     */
    public WmPreviewGroupItem(long rawGroupId, WmEventItem creator) {
        this.mGroupId = rawGroupId+"";
        this.mAttendeesList = creator.getAttendees();
        this.startDate = creator.getStartDate();
        this.title = creator.getTitle();
        this.location = creator.getLocation();
        this.organizer = new WmAttendee(creator.getOrganizerEmail(),creator.getOrganizerName(), "required");
        this.end = this.startDate+creator.getDuration();
        this.mIsHidden = false;
        this.startDate_HH_mm = MtrUtils.convertDate2(this.startDate, "HH:mm");
        this.end_HH_mm = MtrUtils.convertDate2(this.end, "HH:mm");
        this.startDate_EEE = MtrUtils.convertDate2(this.startDate, "EEE");
        this.startDate_d = MtrUtils.convertDate2(this.startDate, "d");
        this.startDate_MMM = MtrUtils.convertDate2(this.startDate, "MMM");
        // Must run after organizer and attendees are assigned, because both chainNames and
        // buildGroupStatus read them.
        this.modifiedTitle = chainNames();
        this.groupStatus = buildGroupStatus();
    }

    public WmPreviewGroupItem(WmGroupItemSample sample) {
        this(sample,new HashMap<String, WmContactInfo>());     
    }
    /**
     * Same derivations as above, plus a possible organizer rename from a contacts map keyed by
     * lowercase email.
     */
    public WmPreviewGroupItem(WmGroupItemSample sample, Map<String, WmContactInfo> contactsImagesMap) {
        this.mGroupId = sample.getEventId();
        this.mAttendeesList = sample.getAttendeesList();
        this.startDate = sample.getStartDate();
        this.title = sample.getTitle();
        this.location = sample.getLocation();
        this.organizer = sample.getOrganizerAttendee();
        this.end = this.startDate+sample.getDuration();
        this.mIsHidden = sample.isHidden();
        this.startDate_HH_mm = MtrUtils.convertDate2(this.startDate, "HH:mm");
        this.end_HH_mm = MtrUtils.convertDate2(this.end, "HH:mm");
        this.startDate_EEE = MtrUtils.convertDate2(this.startDate, "EEE");
        this.startDate_d = MtrUtils.convertDate2(this.startDate, "d");
        this.startDate_MMM = MtrUtils.convertDate2(this.startDate, "MMM");
        this.modifiedTitle = chainNames();
        this.groupStatus = buildGroupStatus();
        // The organizer must be non-null with a non-null email here. The rename runs after
        // chainNames, so modifiedOrgTitle keeps the old name. The rename also changes the
        // organizer object shared with the sample.
        String orgMail = organizer.getEmail();
        WmContactInfo c = contactsImagesMap.get(orgMail.toLowerCase(Locale.US));
        if(c!=null && !"NA".equals(c.mName)) {
            organizer.setName(c.mName);
        }
    }
    
    private WmGroupStatus buildGroupStatus() {
        long currTime = System.currentTimeMillis();
        if(currTime>startDate) {
            return new WmGroupStatus("IDLE", 3);
        }
        if( this.waitForAttendees(this.mAttendeesList) && organizer.getIsMe() ) {
            return new WmGroupStatus("WAITING", 1);
        }
        // myStatus returns "0" when no attendee is marked as me, so that case falls through to
        // COMPLETED.
        if( !organizer.getIsMe() && mAttendeesList.size()>0 && "3".equals(myStatus(mAttendeesList))) {
            return new WmGroupStatus("WAITING", 5);
        }

        return new WmGroupStatus("COMPLETED", 2);
    }
    @SuppressWarnings("UnusedDeclaration")
    private long getMillisFromStartDay() {
        Calendar calendar = Calendar.getInstance();
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);
        return h * 60 * 60 * 1000L + m * 60 * 1000L + s * 1000L;
    }
    /**
     * True if any attendee has status "3". The loop does not stop early, but the result is the
     * same.
     */
    private boolean waitForAttendees( List<WmAttendee> attendeesList) {
        boolean isWait = false;
        for(WmAttendee attendee : attendeesList) {
            if( "3".equals(attendee.getStatus())) {
                isWait =true;
            }
        }
        return isWait;
    }

    private String myStatus(List<WmAttendee> attendeesList){
        for(WmAttendee att : attendeesList) {
            if(att.getIsMe()) return att.getStatus();
        }
        return "0";
    }


    /**
     * Returns the first space-separated word when there are several, e.g. "Ann Lee" gives "Ann". A
     * leading space gives an empty string, which chainNames then skips.
     */
    private String getPartName(String name){
        return name.split("[ ]+").length > 1 ? name.split("[ ]+")[0] : name ;
    }

    /**
     * Collects first names of attendees whose emails are not the user's own accounts and orders
     * them with StringLengthComparator(-1). It joins the non-blank names with ", " and drops the
     * trailing separator, e.g. names A and B give "A, B". The organizer goes only into
     * modifiedOrgTitle, not into this list.
     */
    private String chainNames() {
        List<String> names = new ArrayList<>();
        MyAccounts myAcc = BridadexConfig.getInstance().getAccounts();
        if(myAcc.getByEmail(organizer.getEmail())==null){
            modifiedOrgTitle = getPartName(this.organizer.getName());
        }
        for(WmAttendee att : this.mAttendeesList) {
            if(myAcc.getByEmail(att.getEmail())==null){
                names.add(getPartName(att.getName()));
            }
        }
        Collections.sort(names, new StringLengthComparator(-1));
        StringBuilder buff  = new StringBuilder();
        for(String name : names) {
            if("".equals(name.trim())) continue;
            buff.append(name).append(", ");
        }
        String buffStr = "";
        // When every name is blank the buffer is empty; the length check keeps substring from
        // running on it and returns "".
        if(names.size()!=0 ){
            if(buff.toString().length()>2) {
                buffStr = buff.toString().substring(0, buff.toString().length() - 2);
            }else{
                buffStr = buff.toString();
            }
        }
        return buffStr;
    }   

    public String getAvatarImgBase64Str() {
        return mAvatarImgBase64Str;
    }

    /**
     * Prepends the data URI prefix unless it is already there or the value is "none", e.g. "abc"
     * becomes "data:image/png;base64,abc". A null argument throws.
     */
    public void setAvatarImgBase64Str(String avatarImgBase64Str) {
        if(!avatarImgBase64Str.startsWith(IMAGE_BASE_64_PREFFIX) && !"none".equals(avatarImgBase64Str)) {
            this.mAvatarImgBase64Str =IMAGE_BASE_64_PREFFIX+avatarImgBase64Str;
        }else{
            this.mAvatarImgBase64Str = avatarImgBase64Str;
        }
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        this.mGroupId = groupId;
    }

    public List<WmAttendee> getAttendeesList() {
        return mAttendeesList;
    }

    public void setAttendeesList(List<WmAttendee> attendeesList) {
        this.mAttendeesList = attendeesList;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public WmAttendee getOrganizer() {
        return organizer;
    }

    public void setOrganizer(WmAttendee organizer) {
        this.organizer = organizer;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public boolean isRecurrence() {
        return isRecurrence;
    }

    public void setRecurrence(boolean recurrence) {
        isRecurrence = recurrence;
    }

    /**
     * Reflects the time of construction, so a meeting that has since started still reports its
     * earlier status.
     */
    public WmGroupStatus getGroupStatus() {
        return groupStatus;
    }


    public void setScore(int score) {
        this.mScore = score;
    }
    public void setTotHours(long milly) {
        this.mTotHours = milly;
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public long getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public void setLastModifiedDate(long mLastModifiedDate) {
        this.mLastModifiedDate = mLastModifiedDate;
    }

    public boolean isBridadexType() {
        return mBridadexType;
    }

    public void setBridadexType(boolean bridadexType) {
        this.mBridadexType = bridadexType;
    }

    public String getMd5() {
        return this.mMd5;
    }

    public void setMd5(String md5) {
        this.mMd5 = md5;
    }

    public boolean isAutomeet() {
        return mIsAutomeet;
    }

    public void setIsAutomeet(boolean isAutomeet) {
        this.mIsAutomeet = isAutomeet;
    }
}
