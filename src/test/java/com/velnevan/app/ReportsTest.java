/*
 * Shows the insights, weekly report and round-up savings fragments in the overlay of a signed-in
 * MainActivity and checks the figures they compute from the backend's transactions. The show
 * helper places a fragment with showInOverlay and then waits until a chosen text view is
 * non-empty, which marks the load as done. Other tests stop the backend to check screens that are
 * left before their load fails. One test uses a local MockWebServer for trend, tip and list cases
 * the default backend does not return.
 */
package com.velnevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnevan.app.api.ApiClient;
import com.velnevan.app.api.models.RoundUpTransaction;
import com.velnevan.app.ui.insights.InsightsFragment;
import com.velnevan.app.ui.report.ReportFragment;
import com.velnevan.app.ui.savings.SavingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Jobs 21 to 23: insights, weekly report and round-up savings, shown in the overlay. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppTestSupport {

    private View show(Fragment fragment, int filledId) throws Exception {
        // Each call makes a new signed-in launch; the wait relies on filledId staying empty until
        // the load writes it.
        View view = showInOverlay(launchSignedIn(EMAIL), fragment);
        waitUntil("screen filled", () -> !text(view, filledId).isEmpty());
        return view;
    }

    @Test
    public void insightsFromTheUsersDebits() throws Exception {
        View view = show(new InsightsFragment(), R.id.tv_total_spent);
        // Debits of the last 7 days: 4.50 + 86.40 + 5.20 + 23.75 + 12.99; the 7 before: 106.90.
        assertEquals("$132.84", text(view, R.id.tv_total_spent));
        // The trend follows from the sums above: 132.84 against 106.90 is up by 25.94.
        assertEquals("\u2191 Spending up", text(view, R.id.tv_trend));
        assertEquals("+$25.94 from last week", text(view, R.id.tv_trend_amount));
        // Four categories, largest first: the top row holds 65.0% of the week, and the last row
        // counts two transactions.
        assertEquals(4, rows(view, R.id.rv_categories));
        View top = row(view, R.id.rv_categories, 0);
        assertEquals("Groceries", text(top, R.id.tv_item_category));
        assertEquals("65.0%", text(top, R.id.tv_item_percentage));
        assertEquals("Coffee", text(row(view, R.id.rv_categories, 3), R.id.tv_item_category));
        assertEquals("2", text(row(view, R.id.rv_categories, 3), R.id.tv_item_count));
        assertEquals("You visited FreshMart 1 times and spent $86.40.", text(view, R.id.tv_tip2));
    }

    @Test
    public void weeklyReportWithSavingsAndProjections() throws Exception {
        View view = show(new ReportFragment(), R.id.tv_week_range);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // The expected range is computed in UTC, from six days back to today, so it holds on any
        // run date.
        assertEquals(today.minusDays(6) + " to " + today, text(view, R.id.tv_week_range));
        assertEquals("$132.84", text(view, R.id.tv_total_spent));
        // Cheaper at another merchant: coffee 3.80 (twice) and groceries 64.30.
        assertEquals("$24.20", text(view, R.id.tv_potential_savings));
        // Adjusted cost is the total less the potential savings, 132.84 − 24.20 = 108.64. The
        // savings add 0.70 and 1.40 for coffees at 4.50 and 5.20 against 3.80, plus 86.40 − 64.30
        // = 22.10 for groceries.
        assertEquals("$108.64", text(view, R.id.tv_adjusted_cost));
        // The projections agree with 24.20 × 52 = 1258.40 a year and with 1258.40 / 12 ≈ 104.87 a
        // month.
        assertEquals("$104.87", text(view, R.id.tv_monthly_projection));
        assertEquals("$1258.40", text(view, R.id.tv_yearly_projection));
        assertEquals(3, rows(view, R.id.rv_savings_analysis));
        View first = row(view, R.id.rv_savings_analysis, 0);
        // The first analysis row is the 4.50 coffee: the cheapest elsewhere is 3.80, a saving of
        // 0.70.
        assertEquals("Bean Bar", text(first, R.id.tv_item_merchant));
        assertEquals("$3.80", text(first, R.id.tv_item_cheapest_cost));
        assertEquals("$0.70", text(first, R.id.tv_item_savings));
    }

    @Test
    public void roundUpSavingsAndSwipeRefresh() throws Exception {
        View view = show(new SavingsFragment(), R.id.tv_this_month);
        assertEquals("$7.92", text(view, R.id.tv_total_saved));
        assertEquals("$1.00", text(view, R.id.tv_round_up_to));
        assertEquals("2.0x", text(view, R.id.tv_multiplier));
        // Only the round-ups dated in the device's current month; txn_111 is 20 days old.
        double month = 0;
        // The expected month total is summed from the same round-up endpoint in the system zone,
        // so it matches whatever the current date is.
        for (RoundUpTransaction t : ApiClient.get().getRoundUpTransactions(1, 50).execute().body()) {
            if (YearMonth.from(Instant.parse(t.getCreatedAt()).atZone(ZoneId.systemDefault())).equals(YearMonth.now())) {
                month += t.getTotalSaved();
            }
        }
        String thisMonth = String.format("$%.2f", month);
        assertEquals(thisMonth, text(view, R.id.tv_this_month));
        // All nine round-ups are listed, not only this month's.
        assertEquals(9, rows(view, R.id.rv_roundup_transactions));
        View first = row(view, R.id.rv_roundup_transactions, 0);
        assertEquals("txn_101", text(first, R.id.tv_merchant));
        assertEquals("+$1.00", text(first, R.id.tv_spare_change));
        assertEquals("2.0x boost", text(first, R.id.tv_multiplier));

        ((TextView) view.findViewById(R.id.tv_this_month)).setText("");
        // Clearing tv_this_month first means the wait below can only pass after the refresh
        // rewrites it.
        SwipeRefreshLayout swipe = view.findViewById(R.id.swipe_refresh);
        // setRefreshing(true) only shows the spinner and does not notify the listener, so the
        // private mListener field is read by reflection and its onRefresh is called directly, as a
        // swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Both conditions are needed: refreshing must be off again and the month total rewritten.
        waitUntil("reloaded", () -> !swipe.isRefreshing() && text(view, R.id.tv_this_month).equals(thisMonth));
    }

    /** A screen closed before its load fails shows nothing and keeps the app running. */
    @Test
    public void leavingBeforeALoadFails() throws Exception {
        MainActivity main = launchSignedIn(EMAIL);
        // With the backend stopped, every load fails after its screen has already been popped.
        stubs.stop();
        FragmentManager fm = main.getSupportFragmentManager();
        for (Fragment screen : new Fragment[]{new InsightsFragment(), new ReportFragment(), new SavingsFragment()}) {
            // executePendingTransactions attaches the screen so its load starts, and
            // popBackStackImmediate removes it at once.
            fm.beginTransaction().replace(R.id.fragment_container, screen).addToBackStack(null).commit();
            fm.executePendingTransactions();
            fm.popBackStackImmediate();
            long end = System.currentTimeMillis() + 1000;
            // A condition that becomes true only after one second of wall time gives the failed
            // calls time to return while the screen is gone.
            waitUntil("the failures", () -> System.currentTimeMillis() > end);
        }
        // No toast at all means that no closed screen reported its failure.
        assertNull(ShadowToast.getLatestToast());
    }

    /** Answers the stand-in never gives: the other trend branches, too few tips, lists left out. */
    @Test
    public void trendBranchesFewTipsAndMissingLists() throws Exception {
        // Each insights request takes the next body, so the first InsightsFragment gets the down
        // trend and the second gets the flat one; a third request would find the queue empty and
        // remove() would throw.
        Queue<String> insights = new ArrayDeque<>(List.of(
                "{\"total_spent\":10,\"trends\":{\"trend\":\"down\",\"change_amount\":-5},\"tips\":[\"a\",\"b\"]}",
                "{\"total_spent\":10,\"trends\":{\"trend\":\"flat\"}}"));
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // Paths are matched by prefix, so anything after the endpoint path still
                    // matches.
                    if (request.getPath().startsWith("/api/v1/velnevan/reports/insights")) {
                        return new MockResponse().setBody(insights.remove());
                    }
                    if (request.getPath().startsWith("/api/v1/velnevan/reports/weekly")) {
                        // The weekly body has a range and a total but no savings list or
                        // projections.
                        return new MockResponse().setBody("{\"week_start\":\"s\",\"week_end\":\"e\",\"total_spent\":3}");
                    }
                    return new MockResponse().setResponseCode(404);
                }
            });
            System.setProperty("ck.base_url", server.url("/").toString());
            ApiClient.init(RuntimeEnvironment.getApplication());
            ApiClient.saveToken(RuntimeEnvironment.getApplication(), "token");
            MainActivity host = (MainActivity) launch();

            View down = showInOverlay(host, new InsightsFragment());
            waitUntil("down", () -> !text(down, R.id.tv_trend).isEmpty());
            assertEquals("\u2193 Spending down", text(down, R.id.tv_trend));
            // A negative change_amount keeps its sign: -5 becomes -$5.00.
            assertEquals("-$5.00 from last week", text(down, R.id.tv_trend_amount));
            // Two tips are sent, yet tv_tip1 stays empty; with no categories in the body, the list
            // has no rows.
            assertEquals("", text(down, R.id.tv_tip1));
            assertEquals(0, rows(down, R.id.rv_categories));

            View stable = showInOverlay(host, new InsightsFragment());
            waitUntil("stable", () -> !text(stable, R.id.tv_trend).isEmpty());
            // A trend of flat reads as stable, with fixed text in place of an amount; this body
            // has no change_amount.
            assertEquals("\u2192 Spending stable", text(stable, R.id.tv_trend));
            assertEquals("Similar to last week", text(stable, R.id.tv_trend_amount));

            View report = showInOverlay(host, new ReportFragment());
            waitUntil("report", () -> !text(report, R.id.tv_week_range).isEmpty());
            // The range joins week_start and week_end as sent, without parsing them: s and e give
            // "s to e".
            assertEquals("s to e", text(report, R.id.tv_week_range));
            assertEquals("", text(report, R.id.tv_weekly_projection));
            assertEquals(0, rows(report, R.id.rv_savings_analysis));
        }
    }
}
