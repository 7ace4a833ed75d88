/*
 * One API call: a verb, an optional id, auth token and app id, plus a params object whose members
 * are sent at the same level as those fields.
 */
package com.quarolin.buyer.rest;

import org.json.JSONObject;

public class ApiRequest {
    public String id;
    public String authToken;
    public String appId;
    public String verb;
    public JSONObject params;

    public ApiRequest(String verb) {
        params = new JSONObject();
        this.verb = verb;
    }

    public ApiRequest(String verb, JSONObject params) {
        this.verb = verb;
        this.params = params;
    }
}
