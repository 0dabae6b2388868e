/*
 * Holds an org.json JSONArray and lets one element be removed by index on any API level. On older
 * releases this swaps in a new array, so get() returns whichever array is current.
 */
package com.brimelix.wanameet;

import android.os.Build;

import org.json.JSONArray;

public class MeJSONArray {
    JSONArray array;

    MeJSONArray() {
        array = new JSONArray();
    }

    MeJSONArray(JSONArray jsonArray) {
        array = jsonArray;
    }

    public JSONArray get() {
        return array;
    }

    /**
     * Before KitKat this copies every element except pos into a new array. Arrays already taken
     * from get() keep the element, and a failed copy leaves the array as it was.
     */
    public void remove(int pos) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            array.remove(pos);
        else {
            try {
                JSONArray newarray = new JSONArray();
                int i;
                for (i = 0; i < pos; i++)
                    newarray.put(array.get(i));
                for (i = pos+1; i < array.length(); i++)
                    newarray.put(array.get(i));
                array = newarray;
            } catch (Exception ignore) {}
        }
    }

    public int length() {
        return array.length();
    }
}
