/*
 * Drives the Wallet tab of a signed-in MainActivity: the values it loads, the fund dialog that
 * tops up the balance, and the linked card screen in the overlay. walletTab, openFundDialog and
 * manageCard each tap a button and return the view or dialog once it is ready, either by waiting
 * for loading to hide or by idling the main looper. The balance carries over through the fund
 * test, so each expected amount builds on the one before. The last test uses a local MockWebServer
 * to make the wallet endpoints fail one after another.
 */
package com.velnevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velnevan.app.api.ApiClient;
import com.velnevan.app.ui.wallet.LinkedCardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Jobs 10 to 12: the wallet tab, funding it and the linked card. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest extends AppTestSupport {

    private static View walletTab(MainActivity main) {
        View wallet = tab(main, R.id.nav_wallet, 1);
        // Loading hides once the wallet calls finish, whether they return data or the screen falls
        // back.
        waitUntil("wallet loaded", () -> !visible(wallet, R.id.wallet_loading));
        return wallet;
    }

    @Test
    public void walletTabShowsServerValues() throws Exception {
        View wallet = walletTab(launchSignedIn(EMAIL));
        assertEquals("$125.50", text(wallet, R.id.balance_amount));
        // The tab cuts the wallet id short and ends it with an ellipsis.
        assertEquals("wal_7f3a...", text(wallet, R.id.wallet_id));
        assertEquals("AUD", text(wallet, R.id.wallet_currency));
        assertEquals("Active", text(wallet, R.id.wallet_status));
        assertEquals("No card linked", text(wallet, R.id.tv_linked_card_status));
    }

    @Test
    public void fundWalletWithChipAndCustomAmount() throws Exception {
        MainActivity main = launchSignedIn(EMAIL);
        View wallet = walletTab(main);

        AlertDialog dialog = openFundDialog(main, wallet);
        ((EditText) dialog.findViewById(R.id.et_custom_amount)).setText("7");
        ((EditText) dialog.findViewById(R.id.et_custom_amount)).setText("");
        // Typing 7 and then clearing the field leaves neither a chip nor an amount, so Fund shows
        // a toast and the dialog stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please select or enter an amount", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.chip_20).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This is checked right after the click, before any answer: Fund is disabled while the
        // payment runs, so it cannot be submitted twice.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        waitUntil("top-up", () -> !dialog.isShowing());
        assertEquals("$20.00 added to your wallet!", ShadowToast.getTextOfLatestToast());
        // 125.50 + 20 = 145.50; the tab updates after the dialog closes.
        waitUntil("new balance", () -> text(wallet, R.id.balance_amount).equals("$145.50"));

        AlertDialog second = openFundDialog(main, wallet);
        ((EditText) second.findViewById(R.id.et_custom_amount)).setText("12.5");
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A custom amount works the same way: 145.50 + 12.5 = 158.00.
        waitUntil("custom top-up", () -> text(wallet, R.id.balance_amount).equals("$158.00"));

        // Cancel while the payment is under way: it is still reported and shown.
        AlertDialog third = openFundDialog(main, wallet);
        third.findViewById(R.id.chip_10).performClick();
        // Holding the monitor of stubs.backend during Fund, Cancel and idle keeps backend code
        // that synchronizes on it from answering until the dialog is gone; the 10 must still be
        // added, 158.00 + 10 = 168.00, and its toast must still show.
        synchronized (stubs.backend) {
            third.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            third.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitUntil("cancelled top-up", () -> text(wallet, R.id.balance_amount).equals("$168.00"));
        assertEquals("$10.00 added to your wallet!", ShadowToast.getTextOfLatestToast());

        // A payment that fails leaves Fund usable for another try.
        stubs.stop();
        AlertDialog failed = openFundDialog(main, wallet);
        failed.findViewById(R.id.chip_10).performClick();
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the failure arrives, Fund is enabled again and the dialog stays open for another
        // try.
        waitUntil("failure", () -> failed.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals("Network error. Please check your connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isShowing());
    }

    private static AlertDialog openFundDialog(MainActivity main, View wallet) {
        wallet.findViewById(R.id.btn_fund).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is reached through the DialogFragment tagged fund_wallet; the cast to
        // AlertDialog lets the test fetch its buttons.
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fund_wallet")).getDialog();
        return (AlertDialog) dialog;
    }

    @Test
    public void linkedCardSaveChecksEachFieldThenMasksAndRemoves() throws Exception {
        MainActivity main = launchSignedIn(EMAIL);
        View wallet = walletTab(main);
        View card = manageCard(main, wallet);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LinkedCardFragment);

        // Each step fills card number, name, expiry and CVV in that order and names the field
        // whose error must show. The steps are a short number, then a missing name, then an expiry
        // without its leading zero, then a two-digit CVV. Each step corrects the field that failed
        // before, so only one new error appears.
        String[][] steps = {
                {"4242", "", "", "", "input_card_number", "Valid card number required"},
                {"4242424242424242", "", "", "", "input_cardholder_name", "Cardholder name required"},
                {"4242424242424242", "Ava Nguyen", "1/29", "", "input_expiry", "Valid expiry required (MM/YY)"},
                {"4242424242424242", "Ava Nguyen", "01/29", "12", "input_cvv", "Valid CVV required"},
        };
        int[] fields = {R.id.input_card_number, R.id.input_cardholder_name, R.id.input_expiry, R.id.input_cvv};
        for (String[] step : steps) {
            for (int i = 0; i < 4; i++) ((EditText) card.findViewById(fields[i])).setText(step[i]);
            card.findViewById(R.id.btn_save_card).performClick();
            // getIdentifier turns the field name in the step into its view id at run time.
            int id = main.getResources().getIdentifier(step[4], "id", main.getPackageName());
            // String.valueOf turns the CharSequence from getError into a String; a field without
            // an error would compare as the text "null".
            assertEquals(step[5], String.valueOf(((EditText) card.findViewById(id)).getError()));
            // A rejected save never shows the saved-card view.
            assertFalse(visible(card, R.id.card_details_container));
        }
        ((EditText) card.findViewById(R.id.input_cvv)).setText("123");
        // With a three-digit CVV every check passes; the number is shown masked down to its last
        // four digits, and the CVV is not kept in the card preferences.
        card.findViewById(R.id.btn_save_card).performClick();
        assertTrue(visible(card, R.id.card_details_container));
        assertEquals("**** **** **** 4242", text(card, R.id.tv_saved_card_number));
        assertEquals("01/29", text(card, R.id.tv_saved_expiry));
        assertFalse(main.getSharedPreferences("velnevan_linked_card", 0).contains("cvv"));
        // Back closes the overlay, and the wallet tab's card status must then show the masked
        // number.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("**** **** **** 4242", text(wallet, R.id.tv_linked_card_status));

        View again = manageCard(main, wallet);
        // Removing switches to the no-card view at once; after Back, the tab reads No card linked
        // again.
        again.findViewById(R.id.btn_remove_card).performClick();
        assertTrue(visible(again, R.id.no_card_container));
        assertEquals("Card removed", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No card linked", text(wallet, R.id.tv_linked_card_status));
    }

    private static View manageCard(MainActivity main, View wallet) {
        wallet.findViewById(R.id.btn_manage_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The linked card screen opens in the overlay container, not as a dialog, so its view
        // comes from the fragment there.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
    }

    /** WalletFragment: details, then balance, then the values WalletManager keeps. */
    @Test
    public void walletFallsBackFromDetailsToBalanceToSavedValues() throws Exception {
        // Only the balance endpoint answers, and only while balance[0] is set; every other
        // request, wallet details included, gets a 500.
        String[] balance = {"{\"balance\":\"42.5\"}"};
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    if (request.getPath().startsWith("/api/v1/wallet/balance") && balance[0] != null) {
                        return new MockResponse().setBody(balance[0]);
                    }
                    return new MockResponse().setResponseCode(500);
                }
            });
            System.setProperty("ck.base_url", server.url("/").toString());
            ApiClient.init(RuntimeEnvironment.getApplication());
            ApiClient.saveToken(RuntimeEnvironment.getApplication(), "token");
            MainActivity main = (MainActivity) launch();
            View wallet = walletTab(main);
            // With the details failing, the balance string 42.5 shows as $42.50, while the id and
            // currency fall back to fixed values.
            assertEquals("$42.50", text(wallet, R.id.balance_amount));
            assertEquals("\u2014", text(wallet, R.id.wallet_id));
            assertEquals("AUD", text(wallet, R.id.wallet_currency));

            // Clearing the body makes the balance fail too, so the new launch has only the values
            // WalletManager keeps.
            balance[0] = null;
            View again = walletTab((MainActivity) launch());
            // The wait is for an id that starts with ck_wallet_ and is cut short with an ellipsis;
            // the balance then shows $0.00.
            waitUntil("saved values", () -> text(again, R.id.wallet_id).startsWith("ck_wallet_"));
            assertEquals("$0.00", text(again, R.id.balance_amount));
            assertTrue(text(again, R.id.wallet_id).endsWith("..."));
        }
    }
}
