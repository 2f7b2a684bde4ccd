/*
 * Posts a message to a wall, with owner, text and friends-only flag taken from MRGSVKPostOnWall at
 * construction. When photo URIs are present, onExecute first runs a three-step upload for each one
 * in list order. It then adds the resulting ids as attachments before the wall.post call itself
 * goes out. The post id is read from response.post_id.
 */
package ru.pelraro.mrgservice.vk.requests;

import android.net.Uri;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKHttpPostCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.vk.MRGSVK;

/**
 * wall.post with each photo uploaded and saved as a wall photo first; answers the post's id.
 */
public class RqPostOnWall extends VKRequest<Integer> {
    private final List<String> photoUris;

    public RqPostOnWall(MRGSVK.MRGSVKPostOnWall wall) {
        super("wall.post");
        photoUris = wall.getPhotoUris();
        addParam("owner_id", wall.getUserId());
        addParam("message", wall.getMessage());
        // friends_only is 1 for a friends-only post and 0 otherwise.
        addParam("friends_only", wall.isFriendsOnly() ? 1 : 0);
    }

    @Override
    protected Integer onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        // Without photo URIs no attachments parameter is added at all.
        if (photoUris != null) {
            List<String> attachments = new ArrayList<>();
            for (String photoUri : photoUris) {
                attachments.add(uploadPhoto(manager, photoUri));
            }
            addParam("attachments", attachments);
        }
        // Runs only after every upload has returned, so the attachments parameter is complete when
        // wall.post is sent.
        return super.onExecute(manager);
    }

    /**
     * Asks for the wall upload URL, posts the file there as a multipart "photo" part named
     * photo.jpg, then passes the returned server, photo and hash to photos.saveWallPhoto. The
     * first saved photo gives the attachment id: owner 1 and id 7 become "photo1_7".
     */
    private String uploadPhoto(VKApiManager manager, String photoUri) throws InterruptedException, IOException, VKApiException {
        String uploadUrl = new VKRequest<JSONObject>("photos.getWallUploadServer").execute(manager)
                .optJSONObject("response").optString("upload_url");
        // A plain VKRequest parses the upload server's answer as a whole JSON object.
        JSONObject uploaded = manager.execute(new VKHttpPostCall.Builder().url(uploadUrl)
                .args("photo", Uri.parse(photoUri), "photo.jpg").build(), null, new VKRequest<JSONObject>(uploadUrl));
        JSONObject saved = new VKRequest<JSONObject>("photos.saveWallPhoto")
                .addParam("server", uploaded.optString("server"))
                .addParam("photo", uploaded.optString("photo"))
                .addParam("hash", uploaded.optString("hash"))
                .execute(manager).optJSONArray("response").optJSONObject(0);
        return "photo" + saved.optInt("owner_id") + "_" + saved.optInt("id");
    }

    @Override
    public Integer parse(JSONObject answer) throws Exception {
        return answer.getJSONObject("response").getInt("post_id");
    }
}
