// Stand-in for the Facebook Android SDK's GraphResponse, because Facebook's service cannot be
// reached here: the answer to a stand-in Graph request, an object or an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return "{GraphResponse: object: " + jsonObject + ", error: " + error + "}";
    }
}
