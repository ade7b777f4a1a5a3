/*
 * Exercises the crypto wallet screen, shown in MainActivity's overlay, and the FundUSDCDialog it
 * opens, checking displayed figures and the balances the exchange stub records. cryptoWallet
 * launches signed in and keeps the fragment in a field; fundDialog needs that field to find the
 * dialog by tag in the fragment's child fragment manager. confirm types an amount, taps confirm
 * and returns the error line. The figures chain: the wallet starts at $488.00 with 250.00 USDC,
 * and each funded amount is added to both the total and the USDC row once the wallet reloads.
 */
package com.velnevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnevan.app.coinbase.FundUSDCDialog;
import com.velnevan.app.ui.crypto.CryptoWalletFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

/** Jobs 19 and 20: the crypto wallet screen, shown in the overlay, and Fund USDC. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest extends AppTestSupport {

    /**
     * Set by cryptoWallet and read by fundDialog, so each test must build the wallet before
     * opening the dialog.
     */
    private CryptoWalletFragment screen;

    private View cryptoWallet() throws Exception {
        MainActivity main = launchSignedIn(EMAIL);
        screen = new CryptoWalletFragment();
        View view = showInOverlay(main, screen);
        // Waiting for crypto_loading to hide means the totals and the balance list are bound
        // before any assertion reads them.
        waitUntil("wallet loaded", () -> !visible(view, R.id.crypto_loading));
        return view;
    }

    private View fundDialog(View wallet) {
        wallet.findViewById(R.id.btn_deposit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is a child of the wallet fragment, looked up under the tag "fund_usdc" after
        // the click has been idled through.
        FundUSDCDialog dialog = (FundUSDCDialog) screen.getChildFragmentManager().findFragmentByTag("fund_usdc");
        View view = dialog.requireView();
        // Accounts load asynchronously; the view is returned only when the progress layout is
        // hidden and the balance label has been filled.
        waitUntil("accounts", () -> !visible(view, R.id.layout_progress)
                && text(view, R.id.tv_available_balance).startsWith("Available"));
        return view;
    }

    /**
     * The error text is read right after the click, so it only holds checks the dialog makes at
     * once; for a valid amount callers wait for layout_success instead.
     */
    private static String confirm(View dialog, String amount) {
        ((EditText) dialog.findViewById(R.id.et_amount)).setText(amount);
        dialog.findViewById(R.id.btn_confirm).performClick();
        return text(dialog, R.id.tv_error);
    }

    @Test
    public void walletShowsTotalsAndBalancesCopiesAndAnswersSend() throws Exception {
        View wallet = cryptoWallet();
        // The address line shows the first six and the last four characters of the full address
        // with "..." between them; three balance rows follow.
        assertEquals("$488.00", text(wallet, R.id.tv_total_value));
        assertEquals("0x4f3a...5f4a", text(wallet, R.id.tv_wallet_address));
        assertEquals("BASE", text(wallet, R.id.tv_network));
        assertEquals(3, rows(wallet, R.id.rv_crypto_balances));
        View usdc = row(wallet, R.id.rv_crypto_balances, 0);
        assertEquals("250.00 USDC", text(usdc, R.id.tv_balance));
        assertEquals("+0.01%", text(usdc, R.id.tv_change));
        View eth = row(wallet, R.id.rv_crypto_balances, 1);
        assertEquals("$160.00", text(eth, R.id.tv_value));
        assertEquals("-2.35%", text(eth, R.id.tv_change));
        // A positive and a negative change are drawn in different colours.
        assertTrue(((TextView) usdc.findViewById(R.id.tv_change)).getCurrentTextColor()
                != ((TextView) eth.findViewById(R.id.tv_change)).getCurrentTextColor());

        // Copy puts the full, unshortened address on the clipboard and confirms with a toast.
        wallet.findViewById(R.id.btn_copy_address).performClick();
        waitUntil("copied", () -> "Address copied".equals(ShadowToast.getTextOfLatestToast()));
        ClipboardManager clipboard = (ClipboardManager) wallet.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0x4f3a9b2c7d1e8f6a5b4c3d2e1f0a9b8c7d6e5f4a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Send only answers with a toast.
        wallet.findViewById(R.id.btn_send).performClick();
        assertEquals("Send feature coming soon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fundUsdcChecksTheAmountThenTransfersAndReloads() throws Exception {
        View wallet = cryptoWallet();
        View dialog = fundDialog(wallet);
        assertEquals("Available: $120.50", text(dialog, R.id.tv_available_balance));

        ((EditText) dialog.findViewById(R.id.et_amount)).setText("10");
        assertEquals("~$0.01", text(dialog, R.id.tv_fee));
        assertEquals("9.99 USDC", text(dialog, R.id.tv_receive));
        dialog.findViewById(R.id.btn_max).performClick();
        assertEquals("120.49", text(dialog, R.id.et_amount));

        // The checks run in this order: empty input, an unparseable number, less than 1.00, and
        // more than the 120.50 available, where 120.51 fails.
        assertEquals("Please enter an amount", confirm(dialog, ""));
        assertEquals("Invalid amount", confirm(dialog, "1.2.3"));
        assertEquals("Minimum amount is $1.00", confirm(dialog, "0.50"));
        assertEquals("Insufficient balance", confirm(dialog, "120.51"));

        // Another account is picked before the exchange answers: the confirmed one is charged.
        synchronized (stubs.exchange) {
            // The confirm and the switch to account 0 happen while this thread holds the exchange
            // stub's monitor; the balances after the block show the account selected at confirm,
            // acc-usdc-01, was debited, 120.50 minus 25 = 95.50.
            confirm(dialog, "25");
            ((Spinner) dialog.findViewById(R.id.spinner_accounts)).setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After success the wallet reloads: 488 + 25 = 513 in total and 250 + 25 = 275 USDC.
        waitUntil("transfer", () -> visible(dialog, R.id.layout_success));
        assertTrue(text(dialog, R.id.tv_success_details).startsWith("25.00 USDC received\nTx: tr_"));
        assertEquals(new BigDecimal("95.50"), stubs.exchange.balance("acc-usdc-01"));
        waitUntil("wallet reloaded", () -> text(wallet, R.id.tv_total_value).equals("$513.00"));
        assertEquals("275.00 USDC", text(row(wallet, R.id.rv_crypto_balances, 0), R.id.tv_balance));
    }

    @Test
    public void usdTransferIsCreditedAsUsdc() throws Exception {
        View wallet = cryptoWallet();
        View dialog = fundDialog(wallet);
        ((Spinner) dialog.findViewById(R.id.spinner_accounts)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // 40 is debited in dollars, 500.00 to 460.00, and credited as USDC: the total becomes 488
        // + 40 = 528 and the USDC row 250 + 40 = 290.
        confirm(dialog, "40");
        waitUntil("transfer", () -> visible(dialog, R.id.layout_success));
        assertEquals(new BigDecimal("460.00"), stubs.exchange.balance("acc-usd-01"));
        waitUntil("wallet reloaded", () -> text(wallet, R.id.tv_total_value).equals("$528.00"));
        assertEquals("290.00 USDC", text(row(wallet, R.id.rv_crypto_balances, 0), R.id.tv_balance));
    }

    /** The dialog's own rules: empty accounts left out, the fee clamp, rounding and Max by currency. */
    @Test
    public void fundUsdcRules() throws Exception {
        View dialog = fundDialog(cryptoWallet());
        Spinner accounts = dialog.findViewById(R.id.spinner_accounts);
        // Three accounts are listed, and the preselected one is the USDC wallet with its balance
        // in the label.
        assertEquals(3, accounts.getAdapter().getCount());
        assertEquals("USDC Wallet (120.50 USDC)", accounts.getSelectedItem());

        ((EditText) dialog.findViewById(R.id.et_amount)).setText("0.005");
        // The receive figure is rounded to two places and never shown negative: 0.005 yields 0.00,
        // 1.005 yields 1.00.
        assertEquals("0.00 USDC", text(dialog, R.id.tv_receive));
        ((EditText) dialog.findViewById(R.id.et_amount)).setText("1.005");
        assertEquals("1.00 USDC", text(dialog, R.id.tv_receive));
        ((EditText) dialog.findViewById(R.id.et_amount)).setText("0");
        // An amount of 0 hides the whole fee section.
        assertFalse(visible(dialog, R.id.layout_fee));

        // On the USD account Max fills the whole 500.00, unlike the 120.49 left after the fee on
        // the USDC account.
        accounts.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Available: $500.00", text(dialog, R.id.tv_available_balance));
        dialog.findViewById(R.id.btn_max).performClick();
        assertEquals("500.00", text(dialog, R.id.et_amount));
    }
}
