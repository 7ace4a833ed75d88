/*
 * Collects API requests into one ordered batch and gives each request that arrives without an id a
 * generated one before storing it.
 */
package com.quarolin.buyer.rest;

import java.util.ArrayList;

public class ApiCombinedRequest {
    private ArrayList<ApiRequest> requests;

    public ApiCombinedRequest() {
        requests = new ArrayList<ApiRequest>();
    }

    public void add(ApiRequest request) {
        if (request.id == null) {
            request.id = generateRequestId(request);
        }
        requests.add(request);
    }

    private String generateRequestId(ApiRequest request) {
        // The id is the verb plus the position the request is about to take, counting from 1, e.g.
        // a third request with verb Login gets Login_3.
        return String.format("%s_%s", request.verb, (requests.size() + 1));
    }

    public ArrayList<ApiRequest> getRequests() {
        return requests;
    }
}
