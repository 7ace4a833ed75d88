/*
 * Gson deserializer that hands the whole JSON element to the ApiCombinedResponse constructor,
 * which does all of the parsing.
 */
package com.quarolin.buyer.rest;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ApiCombinedResponseAdapter implements JsonDeserializer<ApiCombinedResponse> {
    @Override
    public ApiCombinedResponse deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        return new ApiCombinedResponse(json);
    }
}
