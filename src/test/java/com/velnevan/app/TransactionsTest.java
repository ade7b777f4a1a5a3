/*
 * Opens the Transactions tab, page 3, of a signed-in MainActivity and checks its rows. Debits must
 * show a minus, a negative amount and the error color, and credits a plus and the success color. A
 * user with no transactions must see only the empty text.
 */
package com.velnevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the Transactions tab. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest extends AppTestSupport {

    private static View transactionsTab(MainActivity main) {
        View tab = tab(main, R.id.nav_transactions, 3);
        // The wait ends when the loading view hides, whether rows or the empty text then show.
        waitUntil("transactions loaded", () -> !visible(tab, R.id.transactions_loading));
        return tab;
    }

    @Test
    public void listsTheUsersTransactionsCreditsApartFromDebits() throws Exception {
        MainActivity main = launchSignedIn(EMAIL);
        View tab = transactionsTab(main);
        // Eleven rows for this user; row 0 is a debit and row 4 a credit.
        assertEquals(11, rows(tab, R.id.transaction_list));

        View debit = row(tab, R.id.transaction_list, 0);
        assertEquals("Flat white", text(debit, R.id.txn_description));
        assertEquals("-$4.50", text(debit, R.id.txn_amount));
        assertEquals("\u2212", text(debit, R.id.txn_indicator));
        // The colors are compared as resolved ints against the app's error and success colors.
        assertEquals(ContextCompat.getColor(main, R.color.error), ((TextView) debit.findViewById(R.id.txn_amount)).getCurrentTextColor());

        View credit = row(tab, R.id.transaction_list, 4);
        assertEquals("Salary", text(credit, R.id.txn_description));
        assertEquals("+$500.00", text(credit, R.id.txn_amount));
        assertEquals("+", text(credit, R.id.txn_indicator));
        assertEquals(ContextCompat.getColor(main, R.color.success), ((TextView) credit.findViewById(R.id.txn_amount)).getCurrentTextColor());
    }

    @Test
    public void newUserSeesTheEmptyText() throws Exception {
        // This account has no transactions, so the list stays empty and only the empty text shows.
        View tab = transactionsTab(launchSignedIn("leo@velnevan.test"));
        assertTrue(visible(tab, R.id.transactions_empty));
        assertEquals(0, rows(tab, R.id.transaction_list));
    }
}
