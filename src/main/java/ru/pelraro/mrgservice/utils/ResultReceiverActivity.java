/*
 * Trampoline activity that runs another activity for a result and hands that result to a
 * ResultReceiver, so a caller without its own onActivityResult can still receive it.
 * startIntentForResult packs the target intent and the receiver as extras and starts this
 * activity. onCreate unpacks them and launches the target, and onActivityResult sends the returned
 * data through the receiver and finishes.
 */
package ru.pelraro.mrgservice.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

public class ResultReceiverActivity extends Activity {
    private static final String DST_INTENT = "DST_INTENT";
    private static final String SRC_RESULT = "SRC_RESULT";
    private static final int REQUEST_CODE = 9001;

    public static final int RESULT_OK = -1;
    public static final int RESULT_ERROR = 0;
    public static final String RESULT = "ACTIVITY_RESULT";
    private ResultReceiver resultReceiver;

    /**
     * Uses plain startActivity, not startActivityForResult, so the outcome reaches the caller only
     * through the receiver.
     */
    public static void startIntentForResult(Activity activity, Intent intent, ResultReceiver receiver) {
        Intent trampolineIntent = new Intent(activity, ResultReceiverActivity.class);
        trampolineIntent.putExtra(DST_INTENT, intent);
        trampolineIntent.putExtra(SRC_RESULT, receiver);
        activity.startActivity(trampolineIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is read before the destination intent so that closeWithError can still
        // report a missing destination through it.
        resultReceiver = getIntent().getParcelableExtra(SRC_RESULT);
        if ( resultReceiver == null) {
            closeWithError("receiver no set!!!");
            return;
        }
        Intent dstIntent = getIntent().getParcelableExtra(DST_INTENT);
        if ( dstIntent == null) {
            closeWithError("destination intent no set!!!");
            return;
        }
        // Any result for this request code is forwarded as success, whatever resultCode the
        // destination returned. A recreated trampoline waits for the destination it started.
        if (savedInstanceState == null) {
            startActivityForResult(dstIntent, REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored and leave this activity open.
        if (requestCode == REQUEST_CODE) {
            close(data);
        }
    }

    private void closeWithError(String message) {
        // The receiver itself may be missing, in which case there is nobody to notify
        if (resultReceiver != null) {
            resultReceiver.send(RESULT_ERROR, new Bundle());
        }
        finish();
    }

    /**
     * The destination's data intent, which may be null, is sent under RESULT with RESULT_OK.
     */
    private void close(Intent result) {
        Bundle answer = new Bundle();
        answer.putParcelable(RESULT, result);
        resultReceiver.send(RESULT_OK, answer);
        finish();
    }
}
