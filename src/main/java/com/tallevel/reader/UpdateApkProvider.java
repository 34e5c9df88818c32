/*
 * Lets the package installer read a downloaded update APK through a content URI. apkFile and
 * apkUri give callers the cache path to write to and the URI to hand out, and openFile maps that
 * URI back to the same cache path. Only read-only opening of that single file is supported; the
 * query and write operations do nothing.
 */
package com.tallevel.reader;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the update APK that AppUpdateManager downloaded, read-only, to the package installer. */
public class UpdateApkProvider extends ContentProvider {

    private static final String APK_NAME = "update.apk";

    public static File apkFile(Activity activity) {
        return new File(new File(activity.getCacheDir(), "updates"), APK_NAME);
    }

    public static Uri apkUri(Activity activity) {
        // The authority is the package name plus ".updates", and it must match the authority this
        // provider is registered under.
        return Uri.parse("content://" + activity.getPackageName() + ".updates/" + APK_NAME);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is checked; any other name gets FileNotFoundException.
        if (!APK_NAME.equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        // Rebuilds the same path as apkFile(), from the provider's own context, since no Activity
        // is available here.
        File file = new File(new File(getContext().getCacheDir(), "updates"), APK_NAME);
        // Opened read-only; if the download is not there, open() throws FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The package-archive type, so the installer treats the stream as an APK.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No queries are supported; each data operation below is a no-op.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
