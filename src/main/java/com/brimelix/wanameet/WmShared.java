/*
 * Keeps one JSON object for the whole process, holding lists, objects and plain values under
 * string keys. They share one namespace, so a key set by setList can be overwritten by setValue or
 * put. getInstance creates the object on first use and returns the same one afterwards. addDict
 * makes its keys from a counter; the other setters take the caller's key.
 */
package com.brimelix.wanameet;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WmShared {
    static WmShared _instance = null;

    JSONObject map = new JSONObject();
    /**
     * The first addDict key is "1000", the next "1001", and so on.
     */
    long uniqueId = 1000;

    public static WmShared getInstance(){
        if(_instance == null){
            _instance = new WmShared();
        }
        return _instance;
    }

    public void  setList(String key,JSONArray list){
        try {
            map.put(key, list);
        }catch (Exception e){}
    }

    public JSONArray getList(String key){
        return map.optJSONArray(key);
    }

    public String addDict(JSONObject dict) {
        String key = new Long(uniqueId++).toString();
        try {
            map.put(key, dict);
        }catch (Exception e){}

        return key;
    }

    public void  setDict(String key,JSONObject dict){
        try {
            map.put(key, dict);
        }catch (Exception e){}
    }

    /**
     * Merges shallowly: each top-level entry of dict overwrites the same key in the stored object,
     * and other entries stay. A missing or non-object value under key is replaced by a new object.
     */
    public void  addToDict(String key,JSONObject dict){
        try {
            JSONObject obj = map.optJSONObject(key);
            if(obj == null){
                obj = new JSONObject();
            }
            Iterator<?> keys = dict.keys();
            while (keys.hasNext() ) {
                String mkey = (String) keys.next();
                obj.put(mkey, dict.opt(mkey));
            }
            map.put(key, obj);
        }catch (Exception e){}
    }

    public JSONObject getDict(String key){
        return map.optJSONObject(key);
    }

    public void remove(String key){
        map.remove(key);
    }

    public void put(String key,Object value){
        try {
            map.put(key, value);
        }catch (Exception e){}
    }

    public Object get(String key){
        return map.opt(key);
    }

    public void  setValue(String key,String value){
        try {
            map.put(key, value);
        }catch (Exception e){}
    }

    /**
     * Returns an empty string for a missing key and the string form of a non-string value.
     */
    public String getValue(String key){
        return map.optString(key);
    }

    public Boolean hasValue(String key){
        return map.has(key);
    }
}
