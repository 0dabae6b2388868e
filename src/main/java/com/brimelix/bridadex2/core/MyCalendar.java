package com.brimelix.bridadex2.core;

/**
 * This class represents calendar
 */
public class MyCalendar {
  public String name;
  public String id;
  public String accountName;
  public String timeZone;
  public String defLocation;

  /**
   * All values are stored as given, with no null checks. A null name makes toString return null.
   */
  public MyCalendar(String cname, String cid, String accname, String timezone, String location) {
    name = cname;
    id = cid;
    accountName = accname;
    timeZone = timezone;
    defLocation = location;
  }

  /**
   * This is what a calendar displays in the list
   *
   * @return the calendar name
   */
  @Override
  public String toString() {
    return name;
  }
}
