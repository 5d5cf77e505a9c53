/*
 * Shows the rate prompt once per button and clicks that button, checking the activity each click
 * starts and the action names the registered listener receives. The listener's three callbacks all
 * add to one list, so the final check sees every action in click order.
 */
package com.caltanix.sdk.support.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.caltanix.example.GameHost;
import com.caltanix.example.HelpPage;
import com.caltanix.sdk.support.smarthelp.view.SmarthelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rate prompt of the support module's "rate" adapter. */
@RunWith(RobolectricTestRunner.class)
public class CGRatingHelperTest {

    @Test
    public void eachButtonOfTheRatePromptReachesTheListener() {
        assertEquals("onSuccess", GameHost.install());
        // Copy-on-write, so adds from the listener and the final read need no locking.
        List<String> actions = new CopyOnWriteArrayList<>();
        CGRatingHelper rating = CGRatingHelper.getInstance();
        rating.registerRateListener(new CGRatingHelper.OnAlertToRateListener() {
            @Override
            public void onRateAction(String action) {
                actions.add(action);
            }

            @Override
            public void onFeedbackAction(String action) {
                actions.add(action);
            }

            @Override
            public void onCloseUIAction(String action) {
                actions.add(action);
            }
        });
        // Empties HelpPage's record of activities started before this test, so the first read
        // after a click is the one that click started.
        while (HelpPage.nextStartedActivity() != null) {
            continue;
        }

        // Positive opens the Play Store page for the package passed to showRateAlert.
        Intent store = click(rating, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.caltanix.example", store.getDataString());
        // Neutral opens the help screen on a conversation page, the type read from the
        // smart_help_web_url extra.
        Intent feedback = click(rating, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(SmarthelpActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("conversation", android.net.Uri.parse(feedback.getStringExtra("smart_help_web_url")).getQueryParameter("type"));
        // Negative only closes the prompt; click returns null for it.
        click(rating, AlertDialog.BUTTON_NEGATIVE);

        // One action per button, in the order clicked.
        assertEquals(List.of("go to rate", "go to feedback", "close rate"), actions);
    }

    /** Shows the prompt, clicks a button and returns what it started, or null. */
    private static Intent click(CGRatingHelper rating, int button) {
        // A new prompt each time: the game's activity lives on from earlier tests, and Robolectric's window manager
        // of a later test can't show that activity's dismissed dialog again.
        rating.setRateTheme(null);
        rating.showRateAlert("com.caltanix.example");
        // Waits for the latest dialog to be showing, so the asserts below fail plainly if it never
        // was.
        GameHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        prompt.getButton(button).performClick();
        // One-element array, so the lambda below can store the started intent.
        Intent[] started = new Intent[1];
        // Done once the prompt has closed and, for any button but negative, an activity has been
        // started, kept by the assignment in the condition; negative starts nothing, so waiting
        // for one would run the full ten seconds and return null anyway.
        GameHost.waitFor(() -> !prompt.isShowing()
                && (button == DialogInterface.BUTTON_NEGATIVE
                || (started[0] = HelpPage.nextStartedActivity()) != null), 10000);
        return started[0];
    }
}
