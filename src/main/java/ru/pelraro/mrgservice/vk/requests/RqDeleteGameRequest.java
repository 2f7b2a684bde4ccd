/*
 * Calls apps.deleteAllRequests and answers the integer in "response". It sends no request id, so
 * it cannot pick out a single request.
 */
package ru.pelraro.mrgservice.vk.requests;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

public class RqDeleteGameRequest extends VKRequest<Integer> {
    public RqDeleteGameRequest() {
        super("apps.deleteAllRequests");
    }

    @Override
    public Integer parse(JSONObject answer) throws Exception {
        return answer.getInt("response");
    }
}
