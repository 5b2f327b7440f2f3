/*
 * Checks the Buy screen. openBuy clicks the main menu's Buy item, takes the intent ActivityMain
 * started and builds ActivityBuy from it, and text() reads views from that screen. Tests cover the
 * panels that toggle, purchase buttons that report "Purchase finished" while unlocking nothing,
 * and activation being refused at each step: a blank product ID, no account, a product ID the
 * licence server does not know, and a licence server that does not answer. assertNothingUnlocked
 * checks that ActivityMain's static licence fields and the feature preferences all stay off.
 */
package com.lorvovik.virtuino_hmi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import licence.LicenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buy screen, opened from ActivityMain's Buy menu, with the billing and licence server stand-ins. */
public class BuyTest extends Panel {
    /**
     * Set by openBuy; text(), activate() and pickAccount() all need openBuy to have run first.
     */
    ActivityBuy buy;

    ActivityBuy openBuy() {
        menu(R.id.menu_buy);
        // Takes the intent the menu click queued, then setup() runs the new activity through
        // create, start and resume.
        return buy = Robolectric.buildActivity(ActivityBuy.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    TextView text(int id) {
        return (TextView) buy.findViewById(id);
    }

    void assertNothingUnlocked() {
        assertEquals(0, ActivityMain.version_licence);
        assertEquals(0, ActivityMain.activationStatus);
        assertFalse(ActivityMain.preferences.isMqttSupported());
        assertFalse(ActivityMain.preferences.isModbusSupported());
        assertFalse(ActivityMain.preferences.isWebSupported());
    }

    @Test
    public void screenOpensWithTableRowsAndPanels() {
        openBuy();
        assertEquals("Buy HMI", text(R.id.TV_windowTitle).getText().toString());
        // The table cells hold fixed values that the screen fills in at creation.
        assertEquals("2", text(R.id.TV_tableLine2Cell1).getText().toString());
        assertEquals("30", text(R.id.TV_tableLine4Cell2).getText().toString());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.RL_virtuinoPro).getVisibility());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.RL_virtuinoBasic).getVisibility());
        // Each click on TV_extra toggles RL_extra, from hidden to visible and back to gone.
        text(R.id.TV_extra).performClick();
        assertEquals(View.VISIBLE, buy.findViewById(R.id.RL_extra).getVisibility());
        text(R.id.TV_extra).performClick();
        assertEquals(View.GONE, buy.findViewById(R.id.RL_extra).getVisibility());
        text(R.id.TV_activationSelect).performClick();
        assertEquals(View.VISIBLE, buy.findViewById(R.id.RL_activation).getVisibility());
        buy.findViewById(R.id.IV_back).performClick();
        assertTrue(buy.isFinishing());
    }

    @Test
    public void storeAnswersUnpaid() {
        // Web support is on while the screen is created, so turning it off afterwards still leaves
        // "Included" showing and the web buy button disabled.
        ActivityMain.preferences.updateWebSupport(1);
        openBuy();
        ActivityMain.preferences.updateWebSupport(0);
        assertEquals("Included", text(R.id.TV_web_price).getText().toString());
        assertFalse(buy.findViewById(R.id.BT_buy_web).isEnabled());
        int[] buttons = {R.id.BT_virtuinoPro, R.id.BT_virtuinoBasic, R.id.BT_buy_mqtt, R.id.BT_buy_modbus};
        for (int id : buttons) {
            // The toasts are reset on each pass so that the latest toast belongs to this button's
            // click.
            ShadowToast.reset();
            buy.findViewById(id).performClick();
            assertEquals("Purchase finished", ShadowToast.getTextOfLatestToast());
        }
        assertNothingUnlocked();
        // The MQTT button stays enabled because nothing was bought.
        assertTrue(((Button) buy.findViewById(R.id.BT_buy_mqtt)).isEnabled());
    }

    void activate(String productID) {
        ((TextView) buy.findViewById(R.id.ET_productID)).setText(productID);
        buy.findViewById(R.id.BT_activate).performClick();
    }

    @Test
    public void activationIsRefused() throws Exception {
        openBuy();
        // A product ID made only of a space counts as missing.
        activate(" ");
        assertEquals(buy.getString(R.string.activation_no_product_id), ShadowToast.getTextOfLatestToast());
        activate("1234567890");
        // Robolectric's AccountManager starts with no accounts, so activation stops at the account
        // check.
        assertEquals(buy.getString(R.string.no_account), ShadowToast.getTextOfLatestToast());

        shadowOf(AccountManager.get(buy)).addAccount(new Account("user@example.com", "com.google"));
        // The licence server is stopped in finally so the port is freed even if the assert fails.
        HttpServer server = LicenceServer.start(LicenceServer.DEFAULT_PORT);
        try {
            assertEquals("Product ID not found", pickAccount("1234567890"));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the same request gets no answer and reports
        // web_database_no_answer.
        assertEquals(buy.getString(R.string.web_database_no_answer), pickAccount("1234567890"));
        assertNothingUnlocked();
    }

    /** Activates, picks the account and returns what TV_status shows in red once the answer came. */
    String pickAccount(String productID) throws Exception {
        activate(productID);
        // Picks the first account in the chooser, which starts the request.
        shadowOf(dialog()).clickOnItem(0);
        TextView status = text(R.id.TV_status);
        // While the request runs, TV_status shows the account name. The loop waits up to 200 × 50
        // ms, or 10 s: each sleep gives the request time, and each loop(0) runs whatever the main
        // looper has queued.
        for (int i = 0; i < 200 && status.getText().toString().equals("user@example.com"); i++) {
            Thread.sleep(50);
            loop(0);
        }
        // Red text marks a finished request that was refused or failed.
        assertEquals(Color.RED, status.getCurrentTextColor());
        return status.getText().toString();
    }
}
