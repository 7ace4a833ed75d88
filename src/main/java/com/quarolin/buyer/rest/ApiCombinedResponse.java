/*
 * Parses the reply to a batched call. The top-level Status decides success: a failure yields a
 * RestError, and a success turns each member of the APIResponses object into an ApiResponse tagged
 * with the member name as its request id. Callers then look responses up by position or by that
 * id, which is the id ApiCombinedRequest assigned when sending. The no-argument constructor with
 * addResponse builds an instance by hand.
 */
package com.quarolin.buyer.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

public class ApiCombinedResponse {
    private ArrayList<ApiResponse> mResponses;
    public ApiResponse.Status status;
    private RestError error;

    public ApiCombinedResponse() {
        mResponses = new ArrayList<ApiResponse>();
    }

    public ApiCombinedResponse(JsonElement jsonElement) {
        mResponses = new ArrayList<ApiResponse>();
        processResponse(jsonElement);
    }

    public void processResponse(JsonElement jsonElement) {
        final JsonObject jsonObject = jsonElement.getAsJsonObject();
        if (jsonObject != null) {
            // Any Status text other than exactly "Success" counts as an error.
            status = jsonObject.get(ConnectionKeys.STATUS).getAsString().equals("Success") ? ApiResponse.Status.STATUS_SUCCESS : ApiResponse.Status.STATUS_ERROR;
        }
        if (status != ApiResponse.Status.STATUS_SUCCESS) {
            // On failure only the top-level message and code are read, so the response list stays
            // empty.
            error = new RestError(jsonObject.get(ConnectionKeys.ERROR_MESSAGE).getAsString(), jsonObject.get(ConnectionKeys.ERROR_CODE).getAsInt());
        } else {
            JsonObject apiResponsesObject = jsonObject.getAsJsonObject(ConnectionKeys.API_RESPONSES);
            for (Map.Entry<String, JsonElement> entry : apiResponsesObject.entrySet()) {
                ApiResponse response = new ApiResponse(entry.getKey(), entry.getValue());
                mResponses.add(response);
            }
        }
    }

    public void addResponse(ApiResponse response) {
        mResponses.add(response);
    }

    public ArrayList<ApiResponse> getAllResponses() {
        return mResponses;
    }

    public ApiResponse getResponse(int i) {
        // An index at or past the end gives null instead of throwing; a negative index still
        // reaches ArrayList.get and throws.
        if (mResponses.size() > i) {
            return mResponses.get(i);
        }
        return null;
    }

    public ApiResponse getResponseByRequestId(String requestId) {
        for (ApiResponse response: mResponses) {
            // Matching ignores case and the first match in list order wins.
            if (response.getRequestId().equalsIgnoreCase(requestId)) {
                return response;
            }
        }
        return null;
    }

    public RestError getError() {
        return error;
    }

    public void setError(RestError error) {
        this.error = error;
    }

    /**
     * status stays null until processResponse runs, so a hand-built instance reports failure.
     */
    public boolean isSuccess() {
        return this.status == ApiResponse.Status.STATUS_SUCCESS;
    }
}
