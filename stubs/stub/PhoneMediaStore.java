// Stand-in for the phone's media store (Robolectric's lacks what the app uses); see the class comment.
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media store, as the phones the app was written for had it: a picked
 * item's row gives its file in the _data column, an insert (the recorder's audio/3gp included) is
 * kept, and a scan of a file (MediaStore.scanFile, which Android runs for a camera's file://
 * output) answers a content Uri that opens that file for the camera to write. Register it with
 * Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY).
 */
public class PhoneMediaStore extends ContentProvider {

    /** The file that the picker's item stands for. */
    public static String pickedFile;
    /** The last row inserted. */
    public static ContentValues inserted;
    private final List<File> scanned = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        c.addRow(new Object[] {pickedFile});
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted = values;
        return Uri.withAppendedPath(uri, "1");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return null;
        Bundle out = new Bundle();
        scanned.add(new File(arg));
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), scanned.size()));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int id = (int) ContentUris.parseId(uri);
        if (id < 1 || id > scanned.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(scanned.get(id - 1), ParcelFileDescriptor.parseMode(mode));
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
