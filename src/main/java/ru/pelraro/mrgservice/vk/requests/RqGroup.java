/*
 * Builds groups.isMember, groups.join or groups.leave calls through three factories and turns the
 * integer response into a boolean.
 */
package ru.pelraro.mrgservice.vk.requests;

import android.net.Uri;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

/**
 * Group membership calls; the group is named by the last path segment of its URL.
 */
public class RqGroup extends VKRequest<Boolean> {
    private RqGroup(String method, String groupUrl) {
        super(method);
        addParam("group_id", Uri.parse(groupUrl).getLastPathSegment());
    }

    public static RqGroup isGroupMember(String groupUrl) {
        return new RqGroup("groups.isMember", groupUrl);
    }

    public static RqGroup joinGroup(String groupUrl) {
        return new RqGroup("groups.join", groupUrl);
    }

    public static RqGroup leaveGroup(String groupUrl) {
        return new RqGroup("groups.leave", groupUrl);
    }

    @Override
    public Boolean parse(JSONObject answer) throws Exception {
        // Only a response of exactly 1 counts as true; any other integer gives false.
        return answer.getInt("response") == 1;
    }
}
