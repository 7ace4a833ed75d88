/*
 * Gson factory that wraps the adapter of every type so reading first unwraps an envelope. If the
 * JSON is an object whose ApiResponses member is an array, only that array's first element goes to
 * the normal adapter. Writing passes through unchanged.
 */
package com.quarolin.buyer.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ItemTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // getDelegateAdapter skips this factory, so the wrapper never ends up delegating to
        // itself.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        return new TypeAdapter<T>() {
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            public T read(JsonReader in) throws IOException {
                JsonElement tree = elementAdapter.read(in);
                if (tree.isJsonObject()) {
                    JsonObject jsonObject = tree.getAsJsonObject();
                    if (jsonObject.has("ApiResponses") && jsonObject.get("ApiResponses").isJsonArray()) {
                        // An empty array makes get(0) throw instead of falling back to the whole
                        // object.
                        tree = jsonObject.getAsJsonArray("ApiResponses").get(0);
                    }
                }
                return delegate.fromJsonTree(tree);
            }
        }.nullSafe();
    }
}
