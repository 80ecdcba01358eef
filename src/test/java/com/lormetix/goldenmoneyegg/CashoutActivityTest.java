/*
 * Robolectric tests for CashoutActivity that drive its price buttons, PayPal email dialogs and
 * coin balance through the main looper. Each test seeds the stored balance, opens the activity,
 * clicks buttons and answers dialogs. It then checks toasts, the dialog shown, the stored and
 * displayed balance, and the database writes read back from the log.
 */
package com.lormetix.goldenmoneyegg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CashoutActivityTest {

    /**
     * Stores the balance before the activity is built, so the activity reads it while starting;
     * idling then runs whatever work its start queued.
     */
    private CashoutActivity open(String balance) {
        CashoutActivity.setDefaults("pointsKey", balance, RuntimeEnvironment.getApplication());
        CashoutActivity activity = Robolectric.buildActivity(CashoutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Fills in and confirms the newest dialog but stops before the sign-in's answer runs, so a
     * caller can act while the cash-out is still pending and then idle to finish it.
     */
    private static AlertDialog cashOut(String email) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        // Idling here lets the typed text settle before the positive button reads it.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the button's click
        shadowOf(Looper.getMainLooper()).runOneTask(); // the dialog's dismissal; the sign-in's answer stays queued
        return dialog;
    }

    /**
     * Each DatabaseReference.setValue logs "<path> = <value>" under this tag, so the joined
     * messages list the writes in order, one per line.
     */
    private static String databaseWrites() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseDatabase")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    @Test
    public void opensWithStoredBalance() {
        CashoutActivity activity = open("12345");

        assertEquals("12345", ((TextView) activity.findViewById(R.id.pointsText)).getText().toString());
        // The progress bar must be hidden while no cash-out is running.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarCA).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cashOutSendsRequestAndLowersBalance() {
        CashoutActivity activity = open("20000");
        activity.findViewById(R.id.oneDollarButton).performClick();
        cashOut("player@example.com");
        // Runs the queued sign-in answer, which performs the database writes and the balance
        // update.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Success !!."));
        // 20000 minus the one-dollar price of 10000 leaves 10000.
        assertEquals("10000", CashoutActivity.getDefaults("pointsKey", activity));
        assertEquals("10000", ((TextView) activity.findViewById(R.id.pointsText)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarCA).getVisibility());
        String users = "Users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/";
        // The pattern must match the whole log, so exactly these two writes must be present, and
        // the backreference requires both to use the same request number.
        assertTrue(databaseWrites(), databaseWrites().matches(
                "(?s)" + users + "Coins (\\d+) = 10000\n" + users + "Paypal Email \\1 = player@example.com\n"));
    }

    @Test
    public void pendingCashOutHoldsItsCoins() {
        CashoutActivity activity = open("10000");
        activity.findViewById(R.id.oneDollarButton).performClick();
        AlertDialog dialog = cashOut("player@example.com");

        // The queued cash-out has already taken its 10000 coins, so the balance is too low and no
        // new dialog opens.
        activity.findViewById(R.id.oneDollarButton).performClick();
        assertEquals("You do not have enough coins !!", ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // A fifty-dollar click while the balance is held is also rejected; it must open no second
        // request.
        activity.findViewById(R.id.fiftyDollarButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the one pending cash-out completes, taking 10000 from 10000.
        assertEquals("0", CashoutActivity.getDefaults("pointsKey", activity));
        assertTrue(databaseWrites(), databaseWrites().matches("Users/[^/]+/Coins (\\d+) = 10000\n"
                + "Users/[^/]+/Paypal Email \\1 = player@example.com\n"));
    }

    @Test
    public void eachButtonOpensItsDialogOnlyWithEnoughCoins() {
        int[] buttons = {R.id.oneDollarButton, R.id.twoDollarButton, R.id.fiveDollarButton,
                R.id.tenDollarButton, R.id.twentyfiveDollarButton, R.id.fiftyDollarButton};
        // Coin price of each button, in the same order; one coin less must be refused, for example
        // 9999 for the one-dollar button.
        int[] prices = {10000, 18000, 40000, 78000, 197000, 392000};
        String[] dollars = {"1", "2", "5", "10", "25", "50"};
        CashoutActivity activity = open("0");
        for (int i = 0; i < buttons.length; i++) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            // Clears the previous toast so the check below sees only this click's toast.
            ShadowToast.reset();
            // Changing the stored balance after the activity has started must still affect the
            // next click.
            CashoutActivity.setDefaults("pointsKey", String.valueOf(prices[i] - 1), activity);
            activity.findViewById(buttons[i]).performClick();
            assertEquals("You do not have enough coins !!", ShadowToast.getTextOfLatestToast());
            assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

            CashoutActivity.setDefaults("pointsKey", String.valueOf(prices[i]), activity);
            activity.findViewById(buttons[i]).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(before, dialog);
            assertEquals("Paypal Cash-Out For " + dollars[i] + "$", shadowOf(dialog).getTitle().toString());
            // Cancelling must close the dialog without changing the balance, so the next button
            // starts clean.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void emptyEmailAsksAgain() {
        CashoutActivity activity = open("40000");
        activity.findViewById(R.id.fiveDollarButton).performClick();
        AlertDialog first = cashOut("");

        assertEquals("Please Write Your Paypal Email Address", ShadowToast.getTextOfLatestToast());
        // An empty email must bring up a fresh dialog for the same amount.
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        assertEquals("Paypal Cash-Out For 5$", shadowOf(again).getTitle().toString());

        ShadowToast.reset();
        // A second empty email on the re-asked dialog shows the toast again but opens no further
        // dialog.
        cashOut("");
        assertEquals("Please Write Your Paypal Email Address", ShadowToast.getTextOfLatestToast());
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        // The five-dollar price of 40000 is never deducted, because no cash-out was sent.
        assertEquals("40000", CashoutActivity.getDefaults("pointsKey", activity));
    }
}
