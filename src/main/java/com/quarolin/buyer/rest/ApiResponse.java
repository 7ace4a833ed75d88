/*
 * Holds one API call's result: overall status, a RestError on failure, and a data object with the
 * body's payload members. Two entry points exist. processResponse reads a full envelope and takes
 * its body from the first element of an APIResponses array. processResponseBody reads a body
 * directly; the batch parser uses it for each entry. The raw parsed JSON is kept in response.
 */
package com.quarolin.buyer.rest;

import com.google.gson.JsonElement;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    public JSONObject response;
    public Status status;
    private RestError error;
    private String requestId;
    /**
     * Receives every body member except status, error and metadata keys.
     */
    public JSONObject data;

    public ApiResponse() {
        this.data = new JSONObject();
    }

    public ApiResponse(JsonElement jsonElement) {
        this.data = new JSONObject();
        try {
            // If parsing fails the exception is only printed and response stays null.
            response = new JSONObject(jsonElement.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        processResponse(response);
    }

    /**
     * Used for one entry of a batched reply, where the element is already a call body, so envelope
     * parsing is skipped.
     */
    public ApiResponse(String requestId, JsonElement jsonElement) {
        this.data = new JSONObject();
        try {
            response = new JSONObject(jsonElement.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.requestId = requestId;
        processResponseBody(this.response);
    }

    public ApiResponse(JSONObject response) {
        this.data = new JSONObject();
        this.response = response;
        processResponse(response);
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Neither constructor that calls this sets requestId, so the body is read whenever the
     * envelope holds APIResponses.
     */
    private void processResponse(JSONObject jsonObj) {
        try {
            if (jsonObj != null) {
                this.status = jsonObj.getString(ConnectionKeys.STATUS).equals("Success") ? ApiResponse.Status.STATUS_SUCCESS : ApiResponse.Status.STATUS_ERROR;
            }
            if (this.status != ApiResponse.Status.STATUS_SUCCESS) {
                this.error = new RestError(jsonObj.getString(ConnectionKeys.ERROR_MESSAGE), jsonObj.getInt(ConnectionKeys.ERROR_CODE));
            } else {
                if (jsonObj.has(ConnectionKeys.API_RESPONSES)) {
                    if (requestId == null) {
                        JSONArray dataArray = jsonObj.getJSONArray(ConnectionKeys.API_RESPONSES);
                        // Only the first element of the array is used; any further responses are
                        // ignored.
                        JSONObject dataObject = dataArray.getJSONObject(0);
                        if (dataObject != null)
                            processResponseBody(dataObject);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void processResponseBody(JSONObject jsonObj) {
        try {
            // The body's own Status replaces the envelope's, so an envelope marked Success with a
            // failing body ends as an error.
            this.status = jsonObj.getString(ConnectionKeys.STATUS).equals("Success") ? ApiResponse.Status.STATUS_SUCCESS : ApiResponse.Status.STATUS_ERROR;
            if (this.status != ApiResponse.Status.STATUS_SUCCESS) {
                this.error = new RestError(jsonObj.getString(ConnectionKeys.ERROR_MESSAGE), jsonObj.getInt(ConnectionKeys.ERROR_CODE));
            }
            // Payload members are copied even on failure, e.g. a body with Status, RequestId and
            // Items leaves data holding only Items.
            Iterator<?> keys = jsonObj.keys();
            while ( keys.hasNext() ) {
                String key = (String)keys.next();
                if (!key.equals(ConnectionKeys.STATUS) &&
                        !key.equals(ConnectionKeys.ERROR_MESSAGE) &&
                        !key.equals(ConnectionKeys.ERROR_CODE) &&
                        !key.equals(ConnectionKeys.REQUEST_ID) &&
                        !key.equals(ConnectionKeys.API_VERSION) &&
                        !key.equals(ConnectionKeys.SERVER_TIME)) {
                    data.put(key, jsonObj.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isSuccess() {
        return this.status == ApiResponse.Status.STATUS_SUCCESS;
    }

    public RestError getError() {
        return error;
    }

    /**
     * A non-null error forces error status, while null clears the error but leaves status as it
     * was.
     */
    public void setError(RestError error) {
        if (error != null) {
            this.status = Status.STATUS_ERROR;
        }

        this.error = error;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public enum Status {
        STATUS_SUCCESS,
        STATUS_ERROR
    }
}
