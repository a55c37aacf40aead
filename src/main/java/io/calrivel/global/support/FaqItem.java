/*
 * Turns a JSON array of question and answer objects into FaqItem values, keeping the array's
 * order.
 */
package io.calrivel.global.support;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of the FAQ, read from a JSON object {"question": ..., "answer": ...}.
 */
public class FaqItem {
    public String question;
    public String answer;

    public FaqItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    /**
     * An empty array gives an empty list; an entry that is not an object or lacks either key
     * throws JSONException, and no list is returned.
     */
    public static List<FaqItem> fromJson(JSONArray array) throws JSONException {
        List<FaqItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            items.add(new FaqItem(o.getString("question"), o.getString("answer")));
        }
        return items;
    }
}
