// Stand-in for the phone's contacts provider (authority com.android.contacts) for runs under
// Robolectric, which has none. In-memory SQLite: raw_contacts (one contact each, contact id = raw
// contact id) and data rows (name, emails, phones, photo). Reads go through views shaped like
// ContactsContract.Contacts and ContactsContract.Data (display name, photo id/URIs, has_phone_number
// joined in) and honour the caller's projection, selection, arguments and sort order. URIs:
// contacts[/#[/photo|/display_photo|/data]], raw_contacts[/#], data[/#], data/emails[/#],
// data/phones[/#]; contacts/#/photo and /display_photo also open as files (the photo bytes).
// Inserting into contacts makes a raw contact. Writes end in notifyChange.
package phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import static android.database.DatabaseUtils.sqlEscapeString;

public class ContactsStubProvider extends StubProvider {
    public static final String AUTHORITY = ContactsContract.AUTHORITY;
    private static final String[] PATHS = {"contacts", "contacts/#", "contacts/#/photo", "contacts/#/data", "raw_contacts",
            "raw_contacts/#", "data", "data/#", "data/emails", "data/emails/#", "data/phones", "data/phones/#"};
    private static final int CONTACTS = 0, CONTACT_PHOTO = 2, CONTACT_DATA = 3, RAW = 4, RAW_ID = 5, DATA = 6, EMAILS = 8, PHONES = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI(AUTHORITY, PATHS[i], i);
        }
        // display_photo shares the photo code, so both URIs give the same data15 bytes. The
        // phone's provider serves display_photo from a separate full-size photo file.
        MATCHER.addURI(AUTHORITY, "contacts/#/display_photo", CONTACT_PHOTO);
    }

    private static final String PHOTO_URI = "CASE WHEN photo_id IS NULL THEN NULL ELSE 'content://com.android.contacts/contacts/' || _id || '/photo' END";

    /** First value of a data kind for raw contact r. */
    private static String first(String column, String mimetype) {
        return "(SELECT " + column + " FROM data WHERE raw_contact_id = r._id AND mimetype = " + sqlEscapeString(mimetype)
                + " ORDER BY is_primary DESC, _id LIMIT 1)";
    }

    @Override
    String[] schema() {
        return new String[]{
                table("raw_contacts", "contact_id starred=0 times_contacted=0 last_time_contacted contact_last_updated_timestamp deleted=0",
                        "account_name account_type display_name"),
                table("data", "raw_contact_id is_primary=0 is_super_primary=0 data_version=0",
                        "mimetype data1 data2 data3 data4 data5 data6 data7 data8 data9 data10 data11 data12 data13 data14"
                                + " data_sync1 data_sync2 data_sync3 data_sync4").replace(")", ", data15 BLOB)"), // photo bytes
                "CREATE TRIGGER raw_contact_id AFTER INSERT ON raw_contacts BEGIN UPDATE raw_contacts SET contact_id = new._id WHERE _id = new._id; END",
                "CREATE TRIGGER raw_contact_cleanup AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id = old._id; END",
                "CREATE VIEW ContactsView AS SELECT *, display_name AS display_name_alt, display_name AS sort_key, display_name AS sort_key_alt,"
                        + " CAST(_id AS TEXT) AS lookup, _id AS name_raw_contact_id, 40 AS display_name_source, NULL AS photo_file_id,"
                        + PHOTO_URI + " AS photo_uri, " + PHOTO_URI + " AS photo_thumb_uri, 1 AS in_visible_group, 1 AS in_default_directory,"
                        + " 0 AS send_to_voicemail, 0 AS pinned FROM (SELECT r._id AS _id, COALESCE(" + first("data1", StructuredName.CONTENT_ITEM_TYPE)
                        + ", r.display_name, " + first("data1", Email.CONTENT_ITEM_TYPE) + ") AS display_name, "
                        + first("_id", Photo.CONTENT_ITEM_TYPE).replace("ORDER", "AND data15 IS NOT NULL ORDER") + " AS photo_id, "
                        + first("1", Phone.CONTENT_ITEM_TYPE) + " IS NOT NULL AS has_phone_number, starred, times_contacted,"
                        + " last_time_contacted, contact_last_updated_timestamp FROM raw_contacts r WHERE deleted = 0)",
                "CREATE VIEW DataView AS SELECT d.*, d.raw_contact_id AS contact_id, r.account_name AS account_name, r.account_type AS account_type,"
                        + " c.display_name AS display_name, c.display_name_alt AS display_name_alt, c.sort_key AS sort_key, c.lookup AS lookup,"
                        + " c.photo_id AS photo_id, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri, c.starred AS starred,"
                        + " c.has_phone_number AS has_phone_number, c.in_visible_group AS in_visible_group, c.times_contacted AS times_contacted,"
                        + " c.last_time_contacted AS last_time_contacted, c.display_name_source AS display_name_source"
                        + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN ContactsView c ON c._id = d.raw_contact_id"};
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unsupported contacts URI " + uri);
        }
        return code;
    }

    /** {table or view, restriction the URI implies (or null)}; writes go to the tables, reads to the views. */
    private static String[] target(Uri uri, boolean write) {
        int code = match(uri);
        String table = code == RAW || code == RAW_ID || (write && code < CONTACT_PHOTO) ? "raw_contacts"
                : code < CONTACT_PHOTO ? "ContactsView" : write ? "data" : "DataView";
        String id = PATHS[code].endsWith("/#") ? "_id = " + ContentUris.parseId(uri) : null;
        String contact = code == CONTACT_PHOTO || code == CONTACT_DATA ? (write ? "raw_contact_id = " : "contact_id = ") + uri.getPathSegments().get(1) : null;
        String kind = code >= EMAILS ? "mimetype = " + sqlEscapeString(code < PHONES ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE)
                : code == CONTACT_PHOTO ? "mimetype = " + sqlEscapeString(Photo.CONTENT_ITEM_TYPE) : null;
        return new String[]{table, and(and(id, contact), kind)};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri, false);
        return query(t[0], projection, and(t[1], selection), selectionArgs, sortOrder, uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        // No check here requires raw_contact_id or a mimetype in a data row, and the phone's
        // provider insists on both.
        values = new ContentValues(values);
        if (code == EMAILS || code == PHONES) {
            values.put(ContactsContract.Data.MIMETYPE, code == EMAILS ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
        } else if (code != CONTACTS && code != RAW && code != DATA) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // The phone's provider refuses inserts into contacts, because contacts come only from
        // aggregation. Here such an insert is the same as one into raw_contacts.
        long id = db.insertOrThrow(code == CONTACTS || code == RAW ? "raw_contacts" : "data", null, values);
        changed(1, uri);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri, true);
        return changed(db.update(t[0], values, and(t[1], selection), selectionArgs), uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri, true);
        // Rows are removed at once. When an app, not its sync adapter, deletes a raw contact, the
        // phone's provider only marks it deleted=1 instead.
        return changed(db.delete(t[0], and(t[1], selection), selectionArgs), uri);
    }

    /** contacts/#/photo and contacts/#/display_photo open as the stored photo bytes. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] photo = null;
        if (match(uri) == CONTACT_PHOTO) {
            Cursor c = query(uri, new String[]{Photo.PHOTO}, null, null, null);
            photo = c.moveToFirst() ? c.getBlob(0) : null;
            c.close();
        }
        if (photo == null) {
            throw new FileNotFoundException("No photo at " + uri);
        }
        File file = new File(getContext().getCacheDir(), "stub-contact-photo-" + uri.getPathSegments().get(1));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
