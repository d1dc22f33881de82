/*
 * Serves APK files from the app's cache "installer" folder as read-only content URIs whose
 * authority is the package name plus ".apk". uri builds such a URI from a file name, and file maps
 * a URI back to a file. openFile and query both go through file, so a URI that fails its checks
 * throws IllegalArgumentException before any file is opened. Insert, update and delete always
 * throw UnsupportedOperationException.
 */
package ru.welvazo.spaceplace;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class ApkProvider extends ContentProvider {
    static final String APK_MIME = "application/vnd.android.package-archive";

    static Uri uri(Context context, String name) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(context.getPackageName() + ".apk").appendPath(name).build();
    }

    /**
     * Needs exactly one path segment that is lowercase hex in 8-4-4-4-12 groups ending in ".apk".
     * A URI with the path "/a/b.apk" has two segments and throws. The pattern admits no slash, so
     * the result always sits directly in cache/installer.
     */
    static File file(Context context, Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 1) throw new IllegalArgumentException("Invalid APK path");
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches(
            "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}\\.apk"))
            throw new IllegalArgumentException("Invalid APK name");
        return new File(new File(context.getCacheDir(), "installer"), name);
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return APK_MIME; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw" or "rwt" gets FileNotFoundException.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(getContext(), uri),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        File file = file(getContext(), uri);
        // With no projection, the name and size columns are returned.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        // A missing file gives an empty cursor, not an error. Requested columns other than name
        // and size stay null in the row.
        if (file.isFile()) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
