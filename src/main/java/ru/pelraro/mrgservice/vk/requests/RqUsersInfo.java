/*
 * Calls users.get for one or more ids with the avatar field and converts the response array into
 * MRGSUser objects, in the order the array lists them.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSUser;

public class RqUsersInfo extends VKRequest<List<MRGSUser>> {
    /**
     * Shared with RqFriends, so both requests ask for and read the same avatar field.
     */
    static final String AVATAR_FIELD = "photo_100";

    public RqUsersInfo(String userId) {
        this(Collections.singletonList(userId));
    }

    public RqUsersInfo(List<String> userIds) {
        super("users.get");
        addParam("user_ids", userIds);
        addParam("fields", AVATAR_FIELD);
    }

    @Override
    public List<MRGSUser> parse(JSONObject answer) throws Exception {
        return parseUsers(answer.getJSONArray("response"));
    }

    /**
     * getString turns a numeric id such as 2 into "2". Names and avatar fall back to empty strings
     * when absent, while a missing id or a non-object item throws JSONException.
     */
    static List<MRGSUser> parseUsers(JSONArray items) throws JSONException {
        List<MRGSUser> users = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            users.add(new MRGSUser(item.getString("id"), item.optString("first_name"),
                    item.optString("last_name"), item.optString(AVATAR_FIELD)));
        }
        return users;
    }
}
