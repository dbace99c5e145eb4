/*
 * Runs on Robolectric against the DorteviaManager singleton, so what one test leaves there, such
 * as queued experiments or the current activity, can still be there for the next; the first test
 * clears the queue before it starts. It checks how variation requests are answered before any
 * config, how the shake dialog is shown on the current activity and dismissed, and how
 * ExperimentRecord lookups answer names the record lacks.
 */
package com.dortevia.sdk.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.os.Looper;

import com.dortevia.sdk.DorteviaCodeExperimentListener;
import com.dortevia.sdk.datatypes.ExperimentRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DorteviaManagerTest {
    private final DorteviaManager manager = DorteviaManager.getInstance();

    /**
     * Records each answer as text, so a baseline with a null map becomes "baseline null".
     */
    private static class RecordingListener implements DorteviaCodeExperimentListener {
        final List<String> answers = new ArrayList<>();

        @Override
        public void baselineVariation(Map<String, Object> values) {
            answers.add("baseline " + values);
        }

        @Override
        public void experimentVariation(String variationName, Map<String, Object> values) {
            answers.add(variationName + " " + values);
        }
    }

    @Test
    public void variationBeforeConfigIsQueuedUnlessForcedOrUnnamed() {
        manager.clearPendingExperiments();
        RecordingListener listener = new RecordingListener();

        manager.getExperimentVariation("checkout", false, listener);
        // Without a config the unforced request is held, so nothing has answered yet.
        assertTrue(listener.answers.isEmpty());

        manager.getExperimentVariation("checkout", true, listener);
        manager.getExperimentVariation(null, false, listener);
        // The forced and the unnamed request each answer the baseline at once with null values;
        // the held one still has not answered.
        assertEquals(List.of("baseline null", "baseline null"), listener.answers);
    }

    @Test
    public void shakeDialogListsOnCurrentActivityAnswersWithoutConfigAndIsDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.setCurrentActivity(activity);

        manager.showShakeDialog();
        // The dialog appears only after pending work on the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog main = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(main.isShowing());
        assertEquals(2, main.getListView().getCount());
        // The dialog wraps the activity in its own context, so the base context is the activity
        // given to setCurrentActivity.
        assertEquals(activity, ((ContextWrapper) main.getContext()).getBaseContext());

        manager.dismissDialogs();
        assertFalse(main.isShowing());

        manager.showShakeDialog();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the first entry with no config loaded shows exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void debugMenuLookupsFindNothingForUnknownNames() throws Exception {
        // Every hidden key is "": one experiment whose variations are [blue].
        ExperimentRecord record = new ExperimentRecord(new JSONObject("{\"\": [{\"\": [{\"\": \"blue\"}]}]}"));
        JSONObject experiment = record.getItems().getJSONObject(0);

        assertNull(record.findItem("missing"));
        assertEquals("blue", record.findNested(experiment, "blue").getString(""));
        assertNull(record.findNested(experiment, "green"));
    }
}
