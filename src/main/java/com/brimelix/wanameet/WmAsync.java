package com.brimelix.wanameet;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.brimelix.wanameet.http.WmServerMgr;
import com.brimelix.wanameet.managers.WmCalendarMgr;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Runs one command off the main thread and hands its result back on it: execute(command, args...).
 * "importEvents" {start,end in ms} imports the phone calendar's meetings of that window;
 * "getBlockedTimes" asks the server for the blocked times; "getContacts" reads the phone's
 * contacts into WmView; "getBitmap" photoUri eventId and "getBitmapFromURL" url eventId load a
 * person's photo for the feed event eventId.
 */
class WmAsync extends AsyncTask<String, Void, JSONObject> {
    private Context _context;

    WmAsync() {
        this(WmView.getInstance().getContext());
    }

    WmAsync(Context context) {
        _context = context;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject result = new JSONObject();
        try {
            String command = params[0];
            result.put("command", command);
            if (command.equals("importEvents")) {
                JSONObject window = new JSONObject(params[1]);
                WmCalendarMgr.getInstance().importUserMeetings(window.optLong("start"), window.optLong("end"));
            } else if (command.equals("getContacts")) {
                result.put("contacts", readContacts(_context.getContentResolver()));
            } else if (command.equals("getBitmap") || command.equals("getBitmapFromURL")) {
                InputStream is = command.equals("getBitmap")
                        ? _context.getContentResolver().openInputStream(Uri.parse(params[1]))
                        : new URL(params[1]).openStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                if (bitmap != null)
                    result.put("bitmap", bitmap);
                result.put("eventId", params[2]);
            }
        } catch (Exception ex) {
            Timber.d("WmAsync exception => " + ex.toString());
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        String command = result.optString("command");
        if (command.equals("getBlockedTimes")) {
            WmServerMgr.getInstance(_context).methodGetBlockedTimes(_context);
        } else if (command.equals("getContacts") && result.has("contacts")) {
            WmView.getInstance().setContacts(result.optJSONArray("contacts"));
        } else if (result.has("bitmap") && MeFeedView.getInstance() != null) {
            MeFeedView.getInstance().onLoaded(result);
        }
    }

    /**
     * One entry per email address: {name, email, photo}, photo being the contact's photo URI when
     * it has one. A contact without a name is shown by its email.
     */
    static JSONArray readContacts(ContentResolver resolver) throws Exception {
        JSONArray contacts = new JSONArray();
        Cursor c = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI},
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        if (c == null)
            return contacts;
        while (c.moveToNext()) {
            String email = c.getString(0);
            if (email == null || email.isEmpty())
                continue;
            String name = c.getString(1);
            JSONObject contact = new JSONObject();
            contact.put("name", name == null || name.isEmpty() ? email : name);
            contact.put("email", email);
            if (c.getString(2) != null)
                contact.put("photo", c.getString(2));
            contacts.put(contact);
        }
        c.close();
        return contacts;
    }
}
