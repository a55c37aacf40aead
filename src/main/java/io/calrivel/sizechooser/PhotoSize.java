/*
 * Describes one photo size: its pixel dimensions, display texts, head ratio and offsets, country
 * and background colour. Sizes come either from a JSON library entry through fromJson or from user
 * input through create. toJson writes the same keys that fromJson reads, so saved sizes load back.
 * widthFor and heightFor treat the stored pixels as 300 DPI and scale them to the requested DPI,
 * unless the size was given in the unit at index 0.
 */
package io.calrivel.sizechooser;

import android.graphics.Color;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSize {

    public String name;
    private int widthPx;
    private int heightPx;
    public String detail;
    public float ratio;
    public float offsetX;
    public float offsetY;
    public String widthLabel;
    public String heightLabel;

    // The unit that the user has given the size in
    private int unitIndex = -1;

    public String country;
    // True when the country entry is "certificate"
    public boolean certificate;

    public int backgroundColor;

    // Returns the height in px for the given DPI
    public int heightFor(int dpi) {
        // A stored height of 600 at 450 DPI gives round(600 * 450 / 300f) = 900. The
        // multiplication is done in int before the float division.
        if (unitIndex == 0) return heightPx;
        return Math.round(heightPx * dpi / 300f);
    }

    // Returns the width in px for the given DPI
    public int widthFor(int dpi) {
        if (unitIndex == 0) return widthPx;
        return Math.round(widthPx * dpi / 300f);
    }

    public static PhotoSize fromJson(JSONObject object) throws JSONException {
        PhotoSize size = new PhotoSize();
        size.unitIndex = object.has("unitIndex") ? object.getInt("unitIndex") : -1;
        size.name = object.getString("name");
        size.widthPx = object.getInt("width");
        size.heightPx = object.getInt("height");
        size.detail = object.getString("detail");
        // Without "head" the ratio defaults to 0.65. Missing eyes and chin give 0, and missing
        // labels or country give "-".
        size.ratio = object.has("head") ? (float) object.getDouble("head") : 0.65f;
        size.offsetX = object.has("eyes") ? (float) object.getDouble("eyes") : 0;
        size.offsetY = object.has("chin") ? (float) object.getDouble("chin") : 0;
        size.widthLabel = object.has("w") ? object.getString("w") : "-";
        size.heightLabel = object.has("h") ? object.getString("h") : "-";
        size.country = object.has("country") ? object.getString("country") : "-";
        // Worked out again on every load, because toJson does not write this flag.
        size.certificate = object.has("country") && object.getString("country").equals("certificate");
        try {
            // An unreadable "bg" string falls back to white instead of failing the whole entry.
            size.backgroundColor = object.has("bg") ? Color.parseColor(object.getString("bg")) : Color.WHITE;
        } catch (Exception ignored) {
            size.backgroundColor = Color.WHITE;
        }
        return size;
    }

    /**
     * Builds a size from a custom entry, with no offsets, a white background and the country
     * "custom".
     */
    public static PhotoSize create(float width,
                                   float height,
                                   float headPercent,
                                   String name,
                                   String[] ratios,
                                   String[] unitNames,
                                   int unitIndex
    ) {
        PhotoSize customSize = new PhotoSize();
        customSize.unitIndex = unitIndex;

        // Both arrays must have an entry at unitIndex. A non-numeric factor throws
        // NumberFormatException. For example, a width of 2.0 with a factor of "300" gives widthPx
        // 600.
        String ratioText = ratios[unitIndex];
        float ratio = Float.valueOf(ratioText);
        int widthPx = Math.round(width * ratio);
        int heightPx = Math.round(height * ratio);

        String unitName = unitNames[unitIndex];

        customSize.name = name;
        customSize.widthPx = widthPx;
        customSize.heightPx = heightPx;

        String format = "%d x %d %s";
        String format2 = "%.1f x %.1f %s";
        // Index 0 shows whole numbers and drops fractions, so 35.7 x 45.2 prints "35 x 45"
        // followed by the unit name; other units keep one decimal and print "35.7 x 45.2".
        if (unitIndex == 0) {
            customSize.detail = String.format(Locale.getDefault(), format,
                    (int) width, (int) height, unitName);
        } else {
            customSize.detail = String.format(Locale.getDefault(), format2,
                    width, height, unitName);
        }
        // A head percentage of 70 gives a ratio of 0.7, the same fraction form that the JSON
        // "head" key holds.
        customSize.ratio = headPercent / 100.0f;
        customSize.offsetX = 0;
        customSize.offsetY = 0;
        customSize.widthLabel = width + " " + unitName;
        customSize.heightLabel = height + " " + unitName;
        customSize.country = "custom";
        customSize.certificate = false;
        customSize.backgroundColor = Color.WHITE;

        return customSize;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();

        object.put("name", name);
        object.put("width", widthPx);
        object.put("height", heightPx);
        object.put("detail", detail);
        object.put("head", ratio);
        object.put("eyes", offsetX);
        object.put("chin", offsetY);
        object.put("w", widthLabel);
        object.put("h", heightLabel);
        object.put("country", country);
        // Integer.toHexString writes all eight ARGB digits for an opaque colour, so white is
        // stored as "#ffffffff", a form Color.parseColor reads back.
        object.put("bg", "#" + Integer.toHexString(backgroundColor));
        object.put("unitIndex", unitIndex);

        return object;
    }

}
