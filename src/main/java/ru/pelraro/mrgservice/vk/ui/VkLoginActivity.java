/*
 * Runs the VK SDK login inside its own activity and turns the outcome into an MRGSLoginCallback
 * call. launchActivityWithScopeForResult starts it through ResultReceiverActivity, with the scope
 * names in the intent. onCreate opens the SDK login once, and onActivityResult saves the token and
 * writes it into the result intent. The receiver, on the main thread, restores the token from that
 * intent and reports success or error.
 */
package ru.pelraro.mrgservice.vk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.utils.ResultReceiverActivity;
import ru.pelraro.mrgservice.vk.MRGSVK;

/**
 * Opens the VK SDK's login; its result intent carries the token, or nothing when login failed.
 */
public class VkLoginActivity extends Activity {
    /**
     * Intent extra key under which the scope names travel to onCreate.
     */
    private static final String SCOPES = "SCOPES";

    public static void launchActivityWithScopeForResult(Activity activity, List<String> scopes,
                                                        final MRGSLoginCallback callback) {
        Intent intent = new Intent(activity, VkLoginActivity.class);
        intent.putStringArrayListExtra(SCOPES, new ArrayList<>(scopes));
        ResultReceiverActivity.startIntentForResult(activity, intent,
                new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // resultCode is not consulted; only a token in the returned intent marks
                        // success. ResultReceiverActivityTest shows RESULT_OK arriving with the
                        // destination's intent even when the destination returned RESULT_CANCELED.
                        Intent result = resultData.getParcelable(ResultReceiverActivity.RESULT);
                        VKAccessToken token = result == null
                                ? null : VKAccessToken.Companion.restore(result.getExtras());
                        if (token == null) {
                            callback.onError(new MRGSError(55, "VK login cancelled or failed"));
                        } else {
                            callback.onSuccess(new MRGSCredentials(MRGSVK.authInfoFromVkToken(token)));
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation starts the SDK login; a recreated activity keeps waiting for the
        // result already requested instead of opening a second login.
        if (savedInstanceState == null) {
            VK.login(this, MRGSVK.getScopesByNames(getIntent().getStringArrayListExtra(SCOPES)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
            @Override
            public void onLogin(VKAccessToken token) {
                // The token is persisted for later sessions and also written into the result
                // extras, which is where the receiver restores it from.
                MRGSVK.saveAccessToken(token);
                Bundle extras = new Bundle();
                token.save(extras);
                setResult(RESULT_OK, new Intent().putExtras(extras));
                finish();
            }

            @Override
            public void onLoginFailed(int errorCode) {
                // No result is set, so the receiver finds no token and reports error 55.
                finish();
            }
        });
    }
}
