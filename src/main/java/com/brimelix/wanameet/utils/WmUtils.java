/*
 * Static helpers for sorting lists in place, dumping group JSON to external storage, re-encoding
 * strings, hashing a time range with a user, reading the device id, run-length encoding integer
 * lists, and logging elapsed times. Each method stands alone, and no shared state is kept beyond
 * the log tag.
 */
package com.brimelix.wanameet.utils;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class WmUtils {

    private static final String TAG = WmUtils.class.getSimpleName();

    /**
     * Sorts into a copied array, then clears the list and refills it from that array. The list
     * must therefore support clear and addAll. Arrays.sort with a comparator is stable, so equal
     * elements keep their order.
     */
    public static <T> void wmSort(List<T> array, Comparator<? super T> cmp) {
        T[] temp = (T[]) array.toArray();
        Arrays.sort(temp, cmp);
        array.clear();
        array.addAll(Arrays.asList(temp));
    }


    /**
     * Writes the array, indented 5 spaces per level, to wanameet/groups.json under external
     * storage, replacing any earlier contents. JSON and IO errors are only logged.
     */
    public static void writeGroupsToFile(JSONArray list) {

        try {
            String contents = list.toString(5);
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File (sdCard.getAbsolutePath() + "/wanameet/");
            dir.mkdirs();
            File file = new File(dir, "groups.json");
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fOut);
            myOutWriter.append(contents);

            myOutWriter.close();

            fOut.close();
        }
        catch (JSONException e){
            Log.e(TAG, e.toString());

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes the string's ISO-8859-1 bytes and decodes them as UTF-8. It returns null only if a
     * charset is unsupported.
     */
    public static String convertFromUTF8(String s) {
        String out = null;
        try {
            out = new String(s.getBytes("ISO-8859-1"), "UTF-8");
        }catch (UnsupportedEncodingException e) {
            return null;
        }
        return out;
    }

    /**
     * Works the opposite way to convertFromUTF8: it takes the string's UTF-8 bytes and reads them
     * as ISO-8859-1.
     */
    public static String convertToUTF8(String s) {
        String out = null;
        try {
            out = new String(s.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return out;
    }

    /**
     * Returns a 32-character lowercase hex MD5 of start seconds, user, and end seconds joined
     * together, or an empty string if MD5 is unavailable.
     */
    public String generateMD5(long start, long duration, String user){
        String md5 = "";

        long startSeconds = start/1000;
        long end = start + duration;
        long endSeconds = end/1000;

        // Whole seconds are truncated, so start 5000 with duration 3000 and user "u" hashes "5u8".
        String content = startSeconds + user + endSeconds;

        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes with no argument uses the platform default charset.
            digest.update(content.getBytes());
            byte digesta[] = digest.digest();
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < digesta.length; i++)
                hexString.append(String.format("%02x", 0xFF & digesta[i]));
            md5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5;


    }

    /**
     * Reads the ANDROID_ID secure setting for this device.
     */
    public static String getUUID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Run-length encodes the list as value:count pairs separated by commas. A 1 is written as 1, a
     * 0 as 0, and any other value as -1. For example, [1,1,0,5] gives "1:2,0:1,-1:1", and an empty
     * list gives "".
     */
    public static String buildMatrixFromList(List<Integer> list) {

        boolean one = false;
        boolean zero = false;
        boolean unknown = false;
        int ones = 0;
        int zeros = 0;
        int unknowns = 0;

        StringBuilder buff = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            int val = list.get(i);
            if (val == 1) one = true;
            else if (val == 0) zero = true;
            else unknown = true;

            // When a value follows a different kind, the count of the finished run is written and
            // reset. At most one other counter can be non-zero at that point.
            if (val == 1 && one) {
                ones++;
                zero = false;
                unknown = false;

                if (zeros > 0) {
                    buff.append("0:").append(zeros).append(",");
                    zeros = 0;
                } else if (unknowns > 0) {
                    buff.append("-1:").append(unknowns).append(",");
                    unknowns = 0;
                }
            } else if (val == 0 && zero) {
                zeros++;
                one = false;
                unknown = false;

                if (ones > 0) {
                    buff.append("1:").append(ones).append(",");
                    ones = 0;
                } else if (unknowns > 0) {
                    buff.append("-1:").append(unknowns).append(",");
                    unknowns = 0;
                }

            } else if (unknown) {
                unknowns++;
                one = false;
                zero = false;

                if (ones > 0) {
                    buff.append("1:").append(ones).append(",");
                    ones = 0;
                } else if (zeros > 0) {
                    buff.append("0:").append(zeros).append(",");
                    zeros = 0;
                }

            }


        }

        // The final run has no trailing comma.
        if (ones > 0) buff.append("1:").append(ones);
        else if (zeros > 0) buff.append("0:").append(zeros);
        else if (unknowns > 0) buff.append("-1:").append(unknowns);

        return buff.toString();
    }

    /**
     * Logs the milliseconds since lastTime and returns the current time, which should be passed
     * back as lastTime on the next call. A lastTime of 0 logs 0, and lastTime 1000 at time 1250
     * logs 250.
     */
    public static long logDelta(String method, String msg, long lastTime){
        long currentTime = System.currentTimeMillis();
        float delta = currentTime - (lastTime==0 ? currentTime : lastTime);
        Timber.d("logDelta -> "+method+" -> "+msg+" -> "+delta+" milli");
        return currentTime;
    }
}
