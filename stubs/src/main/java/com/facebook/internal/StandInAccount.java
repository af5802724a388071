// Part of the stand-in for the Facebook Android SDK (Facebook's service cannot be reached here):
// the one test person the stand-in sign-in logs in, and its answer to a Graph /me request. As on
// Facebook, /me gives only the fields asked for ("id" always; "id,name" when none are asked for),
// "email" only with the email permission and "friends" only with user_friends.
package com.facebook.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public final class StandInAccount {

    public static final String ID = "100000000000001";

    private StandInAccount() {
    }

    private static JSONObject friend(String id, String name) throws JSONException {
        return new JSONObject().put("id", id).put("name", name);
    }

    private static JSONObject profile() throws JSONException {
        JSONArray friends = new JSONArray()
                .put(friend("100000000000002", "Sam Friend"))
                .put(friend("100000000000003", "Alex Friend"));
        return new JSONObject()
                .put("id", ID)
                .put("name", "Robin Tester")
                .put("first_name", "Robin")
                .put("last_name", "Tester")
                .put("email", "robin.tester@example.com")
                .put("gender", "female")
                .put("locale", "en_US")
                .put("age_range", new JSONObject().put("min", 21))
                .put("friends", new JSONObject()
                        .put("data", friends)
                        .put("summary", new JSONObject().put("total_count", friends.length())));
    }

    public static JSONObject me(String fields, Collection<String> permissions) {
        try {
            JSONObject profile = profile();
            if (!permissions.contains("email")) {
                profile.remove("email");
            }
            if (!permissions.contains("user_friends")) {
                profile.remove("friends");
            }
            String[] wanted = (fields == null || fields.trim().isEmpty()) ? new String[]{"name"} : fields.split(",");
            JSONObject answer = new JSONObject().put("id", ID);
            for (String field : wanted) {
                Object value = profile.opt(field.trim());
                if (value != null) {
                    answer.put(field.trim(), value);
                }
            }
            return answer;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
