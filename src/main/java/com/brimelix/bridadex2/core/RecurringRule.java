/*
 * Describes a weekly or monthly recurrence as seven 0/1 day flags, Sun through Sat. A rule counts
 * as recurring only when its type is above 0 and at least one day is flagged, and both toText and
 * getJson use that test. For example, type 1 with Mon and Wed flagged reads "Weekly, Mon, Wed".
 */
package com.brimelix.bridadex2.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents meeting recurrence
 */
public class RecurringRule {

  public static final int RECURRING_NONE = 0;
  public static final int RECURRING_WEEKLY = 1;
  public static final int RECURRING_MONTHLY = 2;

  /**
   * The index matches daysList, so 0 is Sunday.
   */
  static String[] days = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

  /**
   * 0 - none, 1- weekly, 2 - monthly
   */
  int recurrence=0;

  /**
   * This holds 7 ints for each day indicating whether this day is present in the recurring rule
   */
  ArrayList<Integer> daysList = new ArrayList<>();

  Boolean allDay;

  /**
   * Seeds seven zeros so that get(i) for 0..6 never goes out of range.
   */
  public RecurringRule() {
    for (int i = 0; i < 7; i++) {
      daysList.add(0);
    }
  }

  /**
   * The sum equals the day count only while each entry is 0 or 1.
   */
  public int numRecurringDays() {
    int res=0;
    for (int item : daysList) {
      res+=item;
    }
    return res;
  }

  /**
   * Any positive type other than 1 shows as "Monthly". Only entries equal to 1 are listed.
   */
  public CharSequence toText() {
    String text = "None";
    if (recurrence>0 && numRecurringDays()>0) {
      if (recurrence==RECURRING_WEEKLY) {
        text="Weekly";
      }
      else {
        text="Monthly";
      }
      for (int i=0;i<7;i++) {
        int item = daysList.get(i);
        if (item==1) {
          text+=", "+days[i];
        }
      }
    }

    return text;
  }

  public Boolean isRecurring() {
    return recurrence>0 && numRecurringDays()>0;
  }

  public void populateFromJson(JSONObject recurring) {
  }

  /**
   * Returns null when not recurring. Otherwise it gives, e.g.,
   * {"rule":1,"recur_days":[0,1,0,1,0,0,0]}.
   */
  public JSONObject getJson() {
    JSONObject obj=null;
    if (!isRecurring()) {
      return null;
    }

    obj = new JSONObject();
    try {
      obj.put("rule",recurrence);
      JSONArray ar = new JSONArray();
      for (int i=0;i<7;i++) {
        int item = daysList.get(i);
        ar.put(i, item);
      }
      obj.put("recur_days", ar);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }

    return obj;
  }
}
