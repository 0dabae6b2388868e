/*
 * Keeps the phone accounts as a list of BridadexAccount entries and converts that list to and from
 * a JSON array. toJsonArray writes each account through toJson, and populateFromJsonStr reads an
 * array back through fromJson, appending to whatever the list already holds. The lookups scan the
 * list in order and return the first match, or null.
 */
package com.brimelix.bridadex2.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Our domain wrapper to handle phone account info.
 */
public class MyAccounts {
  /**
   * Public and returned as-is by getAccountsList, so callers can change the list directly.
   */
  public List<BridadexAccount> accountsList = new ArrayList<BridadexAccount>();

  /**
   * Wrapper class holding additional account attributes
   */
  public class BridadexAccount {

    public String email, name;
    /**
     * isDefault is written to and read from JSON but not used by any of the lookups here.
     */
    boolean active, isDefault;
    private long mAccountId;

    public BridadexAccount() {

    }

    /**
     * isDefault starts false and name stays null.
     */
    public BridadexAccount(String email, boolean active, long accountId) {
      this.email = email;
      this.active = active;
      isDefault = false;
      mAccountId = accountId;
    }

    /**
     * Uses account id 1, the same value fromJson picks when "accountId" is missing.
     */
    public BridadexAccount(String email, boolean active) {
      this(email, active, 1);
    }

    public String getEmail() {
      return email;
    }

    public void setEmail(String email) {
      this.email = email;
    }

    public boolean isActive() {
      return active;
    }

    public void setActive(boolean active) {
      this.active = active;
    }

    /**
     * A null name is left out of the object, because org.json's put with a null value removes the
     * key. Returns null on JSONException, and toJsonArray drops such entries.
     */
    public JSONObject toJson() {
      JSONObject obj = new JSONObject();
      try {
        obj.put("email", email);
        obj.put("active", active);
        obj.put("name", name);
        obj.put("is_default", isDefault);
        obj.put("accountId", mAccountId);
      } catch (JSONException e) {
        e.printStackTrace();
        return null;
      }
      return obj;
    }

    /**
     * "email" and "active" are required; a missing "name" becomes "" and a missing "is_default"
     * becomes false. On failure it returns false, but fields assigned before the error keep their
     * new values.
     */
    public boolean fromJson(JSONObject obj) {
      try {
        this.email = obj.getString("email");
        this.active = obj.getBoolean("active");
        this.name = obj.optString("name");
        this.isDefault = obj.optBoolean("is_default");
        this.mAccountId = obj.has("accountId") ? obj.getLong("accountId") : 1;
      } catch (JSONException e) {
        e.printStackTrace();
        return false;
      }
      return true;
    }

    public long getAccountId() {
      return mAccountId;
    }


    public void setAccountId(long accountId) {
      this.mAccountId = accountId;
    }
  }

  public List<BridadexAccount> getAccountsList() {
    return accountsList;
  }

  public JSONArray toJsonArray() {
    JSONArray jarray = new JSONArray();
    for (BridadexAccount acct : accountsList) {
      JSONObject obj = acct.toJson();
      if (obj != null) {
        jarray.put(obj);
      }
    }
    return jarray;
  }

  /**
   * Appends without clearing, so loading the same string twice gives duplicates. Elements that
   * fail fromJson are skipped. A malformed array or non-object element returns false, and accounts
   * added before it stay in the list.
   */
  public boolean populateFromJsonStr(String jsonStr) {
    try {
      JSONArray jr = new JSONArray(jsonStr);
      int len = jr.length();
      for (int i = 0; i < len; i++) {
        JSONObject obj = jr.getJSONObject(i);
        BridadexAccount acct = new BridadexAccount();
        if (acct.fromJson(obj)) {
          accountsList.add(acct);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * The email match ignores case, and the first matching account wins.
   */
  public BridadexAccount getByEmail(String email) {
    for (BridadexAccount account : accountsList) {
      if (account.getEmail().equalsIgnoreCase(email)) {
        return account;
      }
    }
    return null;
  }

  public BridadexAccount getById(long id) {
    for (BridadexAccount account : accountsList) {
      if (account.getAccountId() == id) {
        return account;
      }
    }
    return null;
  }

  /**
   * Picks the first account with active set, not one flagged isDefault.
   */
  public BridadexAccount getDefaultAccount() {
    for (BridadexAccount account : accountsList) {
      if (account.isActive()) {
        return account;
      }
    }
    return null;
  }
}
