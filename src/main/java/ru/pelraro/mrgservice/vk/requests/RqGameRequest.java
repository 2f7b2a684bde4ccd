/*
 * Sends the same text to several users by running the single-user call once per id, with text,
 * type and separate fixed at construction.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * apps.sendRequest to each user in turn; answers the last request's id, or null for no users.
 */
public class RqGameRequest extends VKRequest<Integer> {
    private final List<String> userIds;

    public RqGameRequest(List<String> userIds, String message, boolean repeatRequest) {
        super("apps.sendRequest");
        this.userIds = userIds;
        addParam("text", message);
        addParam("type", "request");
        // separate is 1 when repeatRequest is true and 0 otherwise.
        addParam("separate", repeatRequest ? 1 : 0);
    }

    @Override
    protected Integer onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        // Stays null for an empty userIds, since the loop then sends nothing.
        Integer requestId = null;
        for (String userId : userIds) {
            // Each pass replaces user_id before the base onExecute sends the call. For ["2", "3"]
            // two calls go out, the second with user_id 3, and the id parsed from that second call
            // is returned.
            addParam("user_id", userId);
            requestId = super.onExecute(manager);
        }
        return requestId;
    }

    @Override
    public Integer parse(JSONObject answer) throws Exception {
        return answer.getInt("response");
    }
}
