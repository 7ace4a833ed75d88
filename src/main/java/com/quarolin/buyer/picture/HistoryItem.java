/*
 * Pairs a search term with its time in epoch milliseconds and converts it to and from JSON keys
 * term and timestamp.
 */
package com.quarolin.buyer.picture;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryItem {
    public String term;
    public long timestamp;

    public HistoryItem(String term, long timestamp) {
        this.term = term;
        this.timestamp = timestamp;
    }

    public HistoryItem(String term) {
        timestamp = System.currentTimeMillis();
        this.term = term;
    }

    public HistoryItem(JSONObject jsonObject) {
        try {
            // On a missing key the catch leaves term null or timestamp 0, and nothing is thrown to
            // the caller.
            term = jsonObject.getString("term");
            timestamp = jsonObject.getLong("timestamp");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json drops the key when term is null, so reading this object back leaves term
            // null.
            jsonObject.put("term", term);
            jsonObject.put("timestamp", timestamp);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
