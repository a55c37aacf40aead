/*
 * Serves files packaged in the app's assets through a content provider. openAssetFile uses the
 * last path segment of the requested URI as the asset name and returns a descriptor for it. The
 * query, insert, update, delete and getType methods do nothing and return null or 0.
 */
package io.calrivel.sizechooser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AssetImagesProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning false reports that start-up did not complete; the provider keeps no state to
        // set up.
        return false;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            AssetManager am = getContext().getAssets();
            String fileName = uri.getLastPathSegment();
            // A URI with no path segments has no asset name, so it is reported as not found.
            if (fileName == null) {
                throw new FileNotFoundException();
            }

            // If the asset cannot be opened, the caller gets a FileNotFoundException.
            AssetFileDescriptor afd = null;
            try {
                afd = am.openFd(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                throw new FileNotFoundException(fileName);
            }
            return afd;
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
}
