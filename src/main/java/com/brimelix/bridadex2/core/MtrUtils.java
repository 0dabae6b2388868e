package com.brimelix.bridadex2.core;

import android.text.format.DateFormat;
import android.util.Patterns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class MtrUtils {

  /**
   * Reads "yyyy-MM-dd'T'HH:mm:ss" as UTC and returns it in the device's default zone as
   * "dd/MM/yyyy hh:mmaa". Returns null if the text does not parse. For example, 10:00:00 UTC shows
   * as 12:00 PM in a UTC+2 zone.
   */
  public static String getLocalDateFromUTC(String strDate) {
    // Parsing the date
    SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date myDate = null;
    try {
      myDate = dateParser.parse(strDate);
    } catch (ParseException e) {
      e.printStackTrace();
      return null;
    }

    // Displaying the date
    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy hh:mmaa");
    dateFormatter.setTimeZone(TimeZone.getDefault());
    return dateFormatter.format(myDate);
  }

  /**
   * The string must hold whole milliseconds, or Long.parseLong throws NumberFormatException. The
   * pattern uses Android DateFormat syntax, not SimpleDateFormat syntax.
   */
  public static String convertDate(String dateInMilliseconds, String dateFormat) {
    return DateFormat.format(dateFormat, Long.parseLong(dateInMilliseconds)).toString();
  }

  /**
   * Return date in specified format.
   *
   * @param dateInMilliseconds Date in milliseconds
   * @param dateFormat   Date format
   * @return String representing date in specified format
   */
  public static String convertDate(long dateInMilliseconds, String dateFormat) {
    // Locale.US keeps digits and month names the same whatever the device language is.
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
    return sdf.format(new Date(dateInMilliseconds));
  }

  public static String convertDate2(long dateInMilliseconds, String dateFormat) {
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
    // SimpleDateFormat accepts a Number as epoch millis, so this gives the same text as
    // convertDate(long, String).
    return sdf.format(dateInMilliseconds);
  }

  public static String dateStr(long date) {
    return convertDate(date, "yyyy-MM-dd HH:mm:ss");
  }

  /**
   * parse the iso8601 formated string to millis
   *
   * @param strDate
   * @return millis, or 0 if the string could not be parsed
   */
  public static long isoDateToMillis(String strDate) {
    // Parsing the date
    SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    Date myDate = null;
    try {
      // The offset in the text decides the instant, since no parser time zone is set. Returning 0
      // on failure cannot be told apart from the epoch itself.
      myDate = dateParser.parse(strDate);
    } catch (ParseException e) {
      e.printStackTrace();
      return 0;
    }
    return myDate.getTime();
  }

  public static long localDateToMillis(String strDate) {
    Timber.d("Parsing date:" + strDate);
    // No time zone is set, so the text is read in the device's default zone.
    SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
    Date myDate = null;
    try {
      myDate = dateParser.parse(strDate);
      Timber.d("Date parsed");
    } catch (ParseException e) {
      Timber.e("Parse exception");
      e.printStackTrace();
      return 0;
    }
    long msres = myDate.getTime();
    Timber.d("Millis:" + msres);
    return msres;

  }

  /**
   * Parses a date string in the given format (default "yyyy-MM-dd HH:mm") to millis
   *
   * @param strDate
   * @param tz   - timezone to interpret the date in
   * @return millis, or 0 if the string could not be parsed
   */
  public static long formDateToMillis(String strDate, String format, TimeZone tz) {
    // A null format falls back to "yyyy-MM-dd HH:mm". The tz decides which instant the wall-clock
    // text maps to.
    String df = (format == null) ? "yyyy-MM-dd HH:mm" : format;
    Timber.d("Parsing date:" + strDate);
    SimpleDateFormat dateParser = new SimpleDateFormat(df, Locale.US);
    dateParser.setTimeZone(tz);
    Date myDate = null;
    try {
      myDate = dateParser.parse(strDate);
      Timber.d("Date parsed");
    } catch (ParseException e) {
      Timber.e("Parse exception");
      e.printStackTrace();
      return 0;
    }
    long msres = myDate.getTime();
    Timber.d("Millis:" + msres);
    return msres;
  }

  /**
   * Util for checking the correctness of the email
   *
   * @param target
   * @return true if target is a valid email address
   */
  public static boolean isValidEmail(CharSequence target) {
    // Checked first because the matcher throws on null.
    if (target == null) {
      return false;
    } else {
      return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
  }
}
