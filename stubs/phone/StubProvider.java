// Base of the stand-in phone providers (CalendarStubProvider, ContactsStubProvider) for runs under
// Robolectric: an in-memory SQLite database built from the subclass's schema, plus small helpers.
package phone;

import android.content.ContentProvider;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

abstract class StubProvider extends ContentProvider {
    SQLiteDatabase db;

    abstract String[] schema();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            db.execSQL(sql);
        }
        return true;
    }

    /** CREATE TABLE with an _id key, INTEGER and TEXT columns; "name=v" makes a NOT NULL column defaulting to v. */
    static String table(String name, String ints, String texts) {
        StringBuilder sb = new StringBuilder("CREATE TABLE " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String[] group : new String[][]{{"INTEGER", ints}, {"TEXT", texts}}) {
            for (String col : group[1].trim().split("\\s+")) {
                if (col.isEmpty()) {
                    continue;
                }
                String[] p = col.split("=");
                sb.append(", ").append(p[0]).append(' ').append(group[0]).append(p.length > 1 ? " NOT NULL DEFAULT " + p[1] : "");
            }
        }
        return sb.append(")").toString();
    }

    static String and(String implied, String selection) {
        if (TextUtils.isEmpty(implied)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? implied : "(" + implied + ") AND (" + selection + ")";
    }

    Cursor query(String table, String[] projection, String where, String[] args, String sortOrder, Uri uri) {
        Cursor c = db.query(table, projection, where, args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    int changed(int rows, Uri uri) {
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri.buildUpon().clearQuery().build(), null);
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.phone.stub";
    }
}
