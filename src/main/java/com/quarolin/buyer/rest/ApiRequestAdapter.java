/*
 * Gson serializer for a single request: it uses the shared request flattening and wraps the result
 * for sending.
 */
package com.quarolin.buyer.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ApiRequestAdapter extends BaseApiRequestAdapter implements JsonSerializer<ApiRequest> {
    @Override
    public JsonElement serialize(final ApiRequest src, final Type typeOfSrc, final JsonSerializationContext context) {
        final JsonObject jsonObject = new JsonObject();
        JsonArray requestArray = new JsonArray();

        JsonObject jsonRequest = serializeRequest(src);
        // Unlike the batch adapter, which keys requests by id inside an object, the lone request
        // goes into a one-element array under the same APIRequests key.
        requestArray.add(jsonRequest);
        jsonObject.add("APIRequests", requestArray);
        return jsonObject;
    }
}
