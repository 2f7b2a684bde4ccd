/*
 * Calls apps.getFriendsList with type "invite" or "request", chosen only through the two factory
 * methods, and returns the friends' numeric ids from response.items. In MRGSVKTest, where users 2
 * and 3 are friends and only 2 uses the app, invite yields [3] and request yields [2].
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RqFriendsForGameRequest extends VKRequest<List<Integer>> {
    private RqFriendsForGameRequest(String type) {
        super("apps.getFriendsList");
        addParam("type", type);
    }

    public static RqFriendsForGameRequest forInvite() {
        return new RqFriendsForGameRequest("invite");
    }

    public static RqFriendsForGameRequest forRequest() {
        return new RqFriendsForGameRequest("request");
    }

    @Override
    public List<Integer> parse(JSONObject answer) throws Exception {
        JSONArray items = answer.getJSONObject("response").getJSONArray("items");
        List<Integer> ids = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getInt(i));
        }
        return ids;
    }
}
