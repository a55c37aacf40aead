/*
 * Persists user-defined sizes as one JSON array in the private file user_defined_sizes.json. save
 * reads the array through load, drops an equal earlier entry, appends the new one and rewrites the
 * whole file. clear overwrites the file with a marker that load treats as empty. withCategoryNames
 * puts that array into the category JSON as group 0, which SizeListAdapter lists newest first.
 */
package io.calrivel.sizechooser;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.calrivel.global.R;

class UserSizeStorage {

    /**
     * Overwrites instead of deleting; load returns an empty array for any content containing
     * "**cleared**".
     */
    static void clear(Context context) {
        FileOutputStream outputStream;

        try {
            outputStream = context.openFileOutput("user_defined_sizes.json", Context.MODE_PRIVATE);
            outputStream.write("**cleared**".getBytes());
            outputStream.close();
        } catch (IOException ignored) {}
    }

    /**
     * sizeObject needs "name", "width", "height" and "head"; if one is missing the JSONException
     * is caught and nothing is written. An entry counts as equal when all four match, e.g. the
     * same name and head with width 600 and height 900.
     */
    static void save(Context context, JSONObject sizeObject) {
        FileOutputStream outputStream = null;

        String contents;
        JSONArray contentsArray;
        try {
            contentsArray = load(context);

            if (contentsArray.length() > 0) {
                String name = sizeObject.getString("name");
                double width = sizeObject.getInt("width");
                double height = sizeObject.getInt("height");
                double head = sizeObject.getDouble("head");
                // See if object is duplicate.
                for(int k = 0; k < contentsArray.length(); k++) {
                    JSONObject previousSize =  contentsArray.getJSONObject(k);

                    if(name.equals(previousSize.getString("name"))) {
                        if(head == previousSize.getDouble("head")) {
                            if(width == previousSize.getInt("width")) {
                                if(height == previousSize.getInt("height")) {
                                   // Object is duplicate. Remove on >= KitKat.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        // JSONArray.remove exists only from KitKat; on older
                                        // versions the method returns before writing, so the
                                        // earlier entry stays and the new one is not added.
                                        contentsArray.remove(k);
                                    } else {
                                        // cannot remove before KitKat; keep the stored entry
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Append new object and write.
            contentsArray.put(sizeObject);
            // The full array is written in MODE_PRIVATE, replacing the file rather than appending
            // to it.
            contents = contentsArray.toString();
            outputStream = context.openFileOutput("user_defined_sizes.json", Context.MODE_PRIVATE);
            outputStream.write(contents.getBytes());
            outputStream.close();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // A failed write skips the close above; closing twice does no harm.
            if (outputStream != null) try { outputStream.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Expects at least four categories: indices 1 to 3 get localized names, and index 0 gets the
     * size_last name with its sizes replaced by the stored list. If the input fails to parse, an
     * empty JSONObject is returned; a later failure returns the parsed object with only the steps
     * done so far.
     */
    static JSONObject withCategoryNames(Context context, String json) {
        JSONArray categories;
        JSONObject base = new JSONObject();
        try {
            base = new JSONObject(json);
            categories = base.getJSONArray("categories");
            categories.getJSONObject(1).put("name", context.getString(R.string.size_common));
            categories.getJSONObject(2).put("name", context.getString(R.string.size_country));
            categories.getJSONObject(3).put("name", context.getString(R.string.size_social));
            categories.getJSONObject(0).put("name", context.getString(R.string.size_last));
            categories.getJSONObject(0).put("sizes", UserSizeStorage.load(context));
            base.put("categories", categories);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return base;
    }

    static JSONArray load(Context context) {
        FileInputStream inputStream;
        try {
            File f = new File(context.getFilesDir(), "user_defined_sizes.json");
            String fileName = f.getAbsolutePath();
            inputStream = new FileInputStream(fileName);
            // available() is taken as the whole file length, and the text is parsed only if one
            // read returns exactly that many bytes. An empty file gives size 0 and an empty array.
            int size = inputStream.available();
            int readBytes;
            byte[] buffer = new byte[size];
            readBytes = inputStream.read(buffer);
            inputStream.close();
            // Read text if it matches the length we expect.
            if(size == readBytes) {
                String fileContents = new String(buffer);
                // read back if there is text.
                if (fileContents.length() > 0 && !fileContents.contains("**cleared**")) {
                    return new JSONArray(fileContents);
                }
            }
        } catch (Exception ignored) {/*silently fall back to an empty list*/}

        return new JSONArray();
    }

}
