// Stand-in for the phone's contacts store (Robolectric has none); see the class comment.
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the phone's contacts store, which Robolectric lacks: a ContentProvider for the
 * contacts authority keeping raw contacts and their data rows (name, phones, emails, organization,
 * photo) in an in-memory SQLite database. It answers the contacts list, phone, email and data
 * rows by contact id and mimetype, and inserts (applyBatch with back references included).
 * Register it with Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY).
 */
public class ContactsStore extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT");
        for (int i = 1; i <= 14; i++) data.append(", data").append(i).append(" TEXT");
        db.execSQL(data.append(", data15 BLOB)").toString());
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE VIEW data_view AS SELECT *, raw_contact_id AS contact_id FROM data");
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
                + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM raw_contacts r");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if (path.startsWith("/contacts")) {
            return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        }
        String mimetype = path.equals("/data/phones") ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                : path.equals("/data/emails") ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE : null;
        if (mimetype == null) {
            return db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
        }
        String where = "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")");
        String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
        args[0] = mimetype;
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return db.query("data_view", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPath().startsWith("/raw_contacts") ? "raw_contacts" : "data";
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, "_id", values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
