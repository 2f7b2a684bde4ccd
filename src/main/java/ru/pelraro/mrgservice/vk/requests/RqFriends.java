/*
 * Calls friends.get with the avatar field and parses the "items" array inside the response object
 * into MRGSUser entries, using the same parser as RqUsersInfo.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

import java.util.List;

import ru.pelraro.mrgservice.MRGSUser;

public class RqFriends extends VKRequest<List<MRGSUser>> {
    public RqFriends() {
        super("friends.get");
        addParam("fields", RqUsersInfo.AVATAR_FIELD);
    }

    @Override
    public List<MRGSUser> parse(JSONObject answer) throws Exception {
        return RqUsersInfo.parseUsers(answer.getJSONObject("response").getJSONArray("items"));
    }
}
