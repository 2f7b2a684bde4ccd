/*
 * Checks the trampoline activity that launches a destination intent and forwards its result to a
 * ResultReceiver. The result must arrive exactly once, even after lifecycle churn, and missing
 * inputs must close the activity with an error.
 */
package ru.pelraro.mrgservice.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverActivityTest {
    private final List<Object> received = new ArrayList<>();
    /**
     * Built with no Handler, so the result is delivered on the sending thread and is already in
     * received when the assertions run.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            received.add(resultCode);
            received.add(resultData.get(ResultReceiverActivity.RESULT));
        }
    };

    /**
     * Launches from a plain game activity, then builds the trampoline from the exact intent the
     * game started, as the system would.
     */
    private ActivityController<ResultReceiverActivity> start(Intent destination, ResultReceiver receiver) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ResultReceiverActivity.startIntentForResult(game, destination, receiver);
        return Robolectric.buildActivity(ResultReceiverActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup();
    }

    @Test
    public void destinationResultReachesReceiverOnce() {
        Intent destination = new Intent("destination");
        ActivityController<ResultReceiverActivity> trampoline = start(destination, receiver);
        assertSame(destination, shadowOf(trampoline.get()).getNextStartedActivityForResult().intent);
        Intent result = new Intent("result");
        // The pause, stop, restart and recreate cycle replaces the activity instance, and the
        // result is then delivered to the new one.
        trampoline.pause().stop().restart().start().resume().recreate();
        shadowOf(trampoline.get()).receiveResult(destination, Activity.RESULT_CANCELED, result);
        // The recreated instance must not launch the destination a second time.
        assertNull(shadowOf(trampoline.get()).getNextStartedActivityForResult());
        // The receiver gets RESULT_OK with the destination's intent, although the destination
        // answered RESULT_CANCELED.
        assertEquals(Arrays.asList(ResultReceiverActivity.RESULT_OK, result), received);
        assertTrue(trampoline.get().isFinishing());
    }

    @Test
    public void missingReceiverOrDestinationClosesWithError() {
        assertTrue(start(new Intent("destination"), null).get().isFinishing());
        assertTrue(start(null, receiver).get().isFinishing());
        // Only the launch that had a receiver reports, with RESULT_ERROR and no intent; the launch
        // without a receiver just finishes.
        assertEquals(Arrays.asList(ResultReceiverActivity.RESULT_ERROR, null), received);
    }
}
