/*
 * Gson deserializer that builds an ApiResponse from an envelope element, which must carry Status
 * and, on success, an APIResponses array.
 */
package com.quarolin.buyer.rest;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ApiResponseAdapter implements JsonDeserializer<ApiResponse> {
    @Override
    public ApiResponse deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        return new ApiResponse(json);
    }
}
