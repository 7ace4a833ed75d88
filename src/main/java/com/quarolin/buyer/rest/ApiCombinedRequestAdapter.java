/*
 * Gson serializer that turns a batch into a JSON object under APIRequests, with one member per
 * request, named by its request id.
 */
package com.quarolin.buyer.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ApiCombinedRequestAdapter extends BaseApiRequestAdapter implements JsonSerializer<ApiCombinedRequest> {
    @Override
    public JsonElement serialize(ApiCombinedRequest src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject jsonObject = new JsonObject();
        JsonObject requestObject = new JsonObject();

        // Members keep batch order, and a request whose id matches an earlier one overwrites that
        // earlier entry in the output.
        for (ApiRequest request: src.getRequests()) {
            JsonObject item = serializeRequest(request);
            requestObject.add(request.id, item);
        }
        jsonObject.add("APIRequests", requestObject);
        return jsonObject;
    }
}
