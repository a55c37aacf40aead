package io.calrivel.sizechooser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaperSize {

    public String id;
    public String name;
    public String priceUsd;
    public String priceGbp;
    public String detail;
    // how many photos fit on this paper, shown in the list; null when the photo size is unknown
    public String copiesText;
    private String widthText;
    private String heightText;
    private int width;
    private int height;
    // index into the unit factors; 0 means pixels, which are never rescaled
    private int unitIndex = -1;

    /**
     * Builds a custom size from user input in the unit at unitIndex; ratios[unitIndex] must parse
     * as a float factor. Results are rounded to whole numbers, e.g. 100 x 150 with factor "2"
     * gives 200 x 300 and id "custom200,300".
     */
    public static PaperSize create(float _width, float _height, String name, String[] ratios, int unitIndex) {
        PaperSize result = new PaperSize();
        result.unitIndex = unitIndex;
        float multiplicationFactor = Float.valueOf(ratios[unitIndex]);
        int width = Math.round(_width * multiplicationFactor);
        int height = Math.round(_height * multiplicationFactor);

        result.id = "custom" + width + "," + height;
        result.name = name;
        result.width = width;
        result.height = height;
        result.detail = name + " paper";
        result.widthText = "" + width;
        result.heightText = "" + height;
        result.priceGbp = "unknown";
        result.priceUsd = "unknown";
        return result;
    }

    /**
     * Only unitIndex and the two prices are optional (they default to -1 and "unknown"); any other
     * missing key throws JSONException.
     */
    private static PaperSize fromJson(JSONObject object) throws JSONException {

        PaperSize sz = new PaperSize();
        sz.unitIndex = object.has("unitIndex") ? object.getInt("unitIndex") : -1;
        sz.id = object.getString("id");
        sz.name = object.getString("name");
        sz.width = object.getInt("width");
        sz.height = object.getInt("height");
        sz.detail = object.getString("detail");
        sz.widthText = object.getString("w");
        sz.heightText = object.getString("h");
        sz.priceUsd = object.has("price_usd") ? object.getString("price_usd") : "unknown";
        sz.priceGbp = object.has("price_gbp") ? object.getString("price_gbp") : "unknown";
        return sz;
    }

    /**
     * Entries that fail to parse are skipped, so the result can be shorter than the input array.
     */
    public static ArrayList<PaperSize> fromJsonArray(JSONArray rawSizes) {
        ArrayList<PaperSize> result = new ArrayList<>();
        for (int i = 0; i < rawSizes.length(); i++) {
            try {
                result.add(fromJson(rawSizes.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Writes the same keys fromJson reads, including unitIndex, so a size saved here loads back
     * with its unit.
     */
    public static JSONObject toJson(PaperSize size) throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("id", size.id);
        obj.put("name", size.name);
        obj.put("width", size.width);
        obj.put("height", size.height);
        obj.put("detail", size.detail);
        obj.put("w", size.widthText);
        obj.put("h", size.heightText);
        obj.put("price_usd", size.priceUsd);
        obj.put("price_gbp", size.priceGbp);
        obj.put("unitIndex", size.unitIndex);

        return obj;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public int scaledHeight(int dpi) {
        // if pixel, it is improper to scale.
        if(unitIndex == 0){
            return height;
        }
        // Stored values are treated as 300-dpi values, e.g. height 3000 at dpi 150 gives 1500; the
        // product is computed in int, then divided and rounded in float.
        return Math.round(this.height * dpi / 300f);
    }
    @SuppressWarnings("SuspiciousNameCombination")
    public int scaledWidth(int dpi) {
        // if pixel, it is improper to scale.
        if(unitIndex == 0){
            return width;
        }
        return Math.round(this.width * dpi / 300f);
    }
}
