/*
 * Flattens an ApiRequest into a Gson JsonObject for both request adapters. Each params member is
 * copied as a string or an array of strings, and then verb, auth token and app id are added on
 * top.
 */
package com.quarolin.buyer.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseApiRequestAdapter {
    private final static String TAG = BaseApiRequestAdapter.class.getCanonicalName();

    public static JsonObject serializeRequest(ApiRequest request) {
        JsonObject jsonObject = new JsonObject();
        Iterator<?> keys = request.params.keys();
        while ( keys.hasNext() ) {
            String key = (String)keys.next();
            try {
                // Array elements are all sent as strings, e.g. [1, true] becomes ["1","true"], and
                // nested objects become their JSON text.
                if (request.params.get(key) instanceof JSONArray) {
                    JsonArray arrayObject = new JsonArray();
                    for (int index = 0; index < ((JSONArray) request.params.get(key)).length(); index++) {
                        Object value = ((JSONArray) request.params.get(key)).get(index);
                        if (value != null)
                            arrayObject.add(new JsonPrimitive(String.valueOf(value)));
                    }
                    jsonObject.add(key, arrayObject);
                } else {
                    Object value = request.params.get(key);
                    if (value != null)
                        jsonObject.add(key, new JsonPrimitive(String.valueOf(request.params.get(key))));
                }
            } catch (JSONException e) {
                // A member that fails to read is left out, and the remaining members are still
                // serialized.
                e.printStackTrace();
            }
        }
        // These are written after params, so they replace params members named Verb, AuthToken or
        // ApplicationId; the last two only do so when set.
        jsonObject.add(ConnectionKeys.VERB, new JsonPrimitive(request.verb));
        if (request.authToken != null) {
            jsonObject.add(ConnectionKeys.AUTH_TOKEN, new JsonPrimitive(request.authToken));
        }
        if (request.appId != null) {
            jsonObject.add(ConnectionKeys.APPLICATION_ID, new JsonPrimitive(request.appId));
        }
        return jsonObject;
    }
}
