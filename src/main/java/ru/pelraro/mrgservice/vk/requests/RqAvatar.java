/*
 * Fetches an image URL and decodes it into a Bitmap, calling the callback exactly once with the
 * image or an error.
 */
package ru.pelraro.mrgservice.vk.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;

/**
 * Downloads and decodes an avatar on a thread of its own; the callback runs on that thread.
 */
public class RqAvatar {
    private final String url;

    public RqAvatar(String url) {
        this.url = url;
    }

    public void execute(final MRGSAvatarCallback callback) {
        // Each call starts its own thread, so a callback that touches views must move back to the
        // main thread itself, for example with MRGSThreadUtil.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null both when the download throws an IOException, which includes a
                // malformed URL, and when the bytes cannot be decoded. Both cases end in the same
                // onError with code 55.
                Bitmap avatar = null;
                try (InputStream in = new URL(url).openStream()) {
                    avatar = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    MRGSLog.error("Avatar download failed: " + e);
                }
                if (avatar != null) {
                    callback.onSuccess(avatar);
                } else {
                    callback.onError(new MRGSError(55, "Can't load avatar " + url));
                }
            }
        }).start();
    }
}
