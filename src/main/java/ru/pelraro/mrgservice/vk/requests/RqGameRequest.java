package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

public class RqGameRequest extends VKRequest<Integer> {
    public RqGameRequest(int userId, String message, boolean repeatRequest) {
        super("apps.sendRequest");
        addParam("user_id", userId);
        addParam("text", message);
        addParam("type", "request");
        addParam("separate", repeatRequest ? 1 : 0);
    }

    @Override
    public Integer parse(JSONObject answer) throws Exception {
        return answer.getInt("response");
    }
}
