/*
 * Drives the More tab of a signed-in MainActivity under Robolectric: each test taps a More button,
 * waits for the screen that lands in the fragment_container overlay, and checks deals, price
 * alerts, notifications and settings against the support class's backend or a local MockWebServer.
 * The open helper is the shared entry point. It switches the pager to page 4, clicks the button,
 * idles the main looper so the fragment transaction runs, and optionally waits for a loading view
 * to hide. Several tests go Back and reopen a screen, so the fresh load shows whether a change
 * reached the server.
 */
package com.velnevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Checkable;

import androidx.fragment.app.Fragment;

import com.velnevan.app.api.ApiClient;
import com.velnevan.app.sudo.WalletManager;
import com.velnevan.app.ui.alerts.PriceAlertsFragment;
import com.velnevan.app.ui.deals.DealsFragment;
import com.velnevan.app.ui.notifications.NotificationsFragment;
import com.velnevan.app.ui.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Jobs 14 to 18: the More tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest extends AppTestSupport {

    /** Taps a More button and returns the screen it put in the overlay, once loaded. */
    private static View open(MainActivity main, int buttonId, int loadingId) {
        // tab switches the pager to the More page, index 4, and returns its view; the button is
        // looked up inside that page, not in the overlay.
        tab(main, R.id.nav_more, 4).findViewById(buttonId).performClick();
        // Idling the main looper runs the pending fragment transaction; without it,
        // findFragmentById below would not yet see the new screen.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
        // A loadingId of 0 skips the wait, for screens such as settings that have no loading view;
        // otherwise the view is returned only once its load has ended, with data or with an error.
        if (loadingId != 0) waitUntil("screen loaded", () -> !visible(screen, loadingId));
        return screen;
    }

    @Test
    public void eachButtonOpensItsScreenAndBackReturns() throws Exception {
        MainActivity main = launchSignedIn(EMAIL);
        // Each pair is a button id and the fragment class it must open; three buttons share
        // DealsFragment, so only the class is checked here, not the content.
        Object[][] buttons = {{R.id.btn_deals, DealsFragment.class}, {R.id.btn_price_alerts, PriceAlertsFragment.class},
                {R.id.btn_notifications, NotificationsFragment.class}, {R.id.btn_search_products, DealsFragment.class},
                {R.id.btn_recommendations, DealsFragment.class}, {R.id.btn_settings, SettingsFragment.class}};
        for (Object[] b : buttons) {
            open(main, (Integer) b[0], 0);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(b[1], shown.getClass());
            assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_container).getVisibility());
            // Back must hide the overlay again and leave the pager on More, page 4, rather than on
            // another tab.
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, main.findViewById(R.id.fragment_container).getVisibility());
            assertEquals(4, main.getViewPager().getCurrentItem());
        }
    }

    @Test
    public void dealsShowDiscountPriceExpiryImageAndClaimedState() throws Exception {
        View deals = open(launchSignedIn(EMAIL), R.id.btn_deals, R.id.deals_loading);
        // The backend returns three deals, one per display case: a full percentage deal, an
        // amount-off deal, and one already claimed.
        assertEquals(3, rows(deals, R.id.deals_recycler));
        View full = row(deals, R.id.deals_recycler, 0);
        assertEquals("-50%", text(full, R.id.deal_discount));
        assertEquals("$4.50", text(full, R.id.deal_price));
        assertEquals("Expires: 2026-12-31", text(full, R.id.deal_expiry));
        assertTrue(visible(full, R.id.deal_image));
        assertEquals("Claim Deal", text(full, R.id.btn_claim));

        // An amount-off deal shows its discount as a money amount and hides the price, expiry and
        // image views rather than leaving them empty.
        View amountOff = row(deals, R.id.deals_recycler, 1);
        assertEquals("-$10.00", text(amountOff, R.id.deal_discount));
        assertFalse(visible(amountOff, R.id.deal_price));
        assertFalse(visible(amountOff, R.id.deal_expiry));
        assertFalse(visible(amountOff, R.id.deal_image));

        // A claimed deal shows a disabled Claimed button, so it cannot be claimed again from this
        // row.
        View claimed = row(deals, R.id.deals_recycler, 2);
        assertEquals("SALE", text(claimed, R.id.deal_discount));
        assertEquals("VelneVan", text(claimed, R.id.deal_shop));
        assertEquals("Claimed", text(claimed, R.id.btn_claim));
        assertFalse(claimed.findViewById(R.id.btn_claim).isEnabled());
    }

    /** The error and empty states of the deal and alert lists, and retry. */
    @Test
    public void listsShowErrorThenEmptyOnRetry() throws Exception {
        // A one-element array lets the anonymous dispatcher read a response that the loop replaces
        // between requests; a captured local variable would have to stay unchanged.
        MockResponse[] answer = {null};
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // Only the two list endpoints get the chosen answer, and matches needs the
                    // whole path to fit the pattern; every other request gets a 404.
                    boolean list = request.getPath().matches("/api/v1/(velnevan/deals|price-alerts)");
                    return list ? answer[0] : new MockResponse().setResponseCode(404);
                }
            });
            // The base URL and a saved token are set before launch, so the activity starts signed
            // in and its calls go to this server.
            System.setProperty("ck.base_url", server.url("/").toString());
            ApiClient.init(RuntimeEnvironment.getApplication());
            ApiClient.saveToken(RuntimeEnvironment.getApplication(), "token");
            MainActivity main = (MainActivity) launch();
            // Each row holds one screen's More button, loading view, error view and empty view, in
            // that order; messages[i] is the error text expected for row i.
            int[][] screens = {{R.id.btn_deals, R.id.deals_loading, R.id.deals_error, R.id.deals_empty},
                    {R.id.btn_price_alerts, R.id.alerts_loading, R.id.alerts_error, R.id.alerts_empty}};
            String[] messages = {"Failed to load deals", "Failed to load alerts"};
            for (int i = 0; i < screens.length; i++) {
                int[] ids = screens[i];
                // A 500 makes the first load fail, so the error view and its message show.
                answer[0] = new MockResponse().setResponseCode(500);
                View screen = open(main, ids[0], ids[1]);
                assertTrue(visible(screen, ids[2]));
                assertEquals(messages[i], text(screen, R.id.error_text));

                // The retry gets an empty list in each screen's own shape: a bare array for deals,
                // and an object with an empty alerts array for alerts.
                answer[0] = new MockResponse().setBody(i == 0 ? "[]" : "{\"alerts\":[]}");
                screen.findViewById(R.id.btn_retry).performClick();
                // Once loading hides, the error view must be gone and the empty view shown.
                waitUntil("retry", () -> !visible(screen, ids[1]));
                assertFalse(visible(screen, ids[2]));
                assertTrue(visible(screen, ids[3]));
                // Back closes the overlay, so the next iteration opens its screen from the More
                // tab.
                main.onBackPressed();
            }
        }
    }

    @Test
    public void priceAlertsToggleAndDeleteAtTheServer() throws Exception {
        MainActivity main = launchSignedIn(EMAIL);
        View alerts = open(main, R.id.btn_price_alerts, R.id.alerts_loading);
        // Three alerts: row 0 has its status view shown, and row 2 starts switched off.
        assertEquals(3, rows(alerts, R.id.alerts_recycler));
        View hit = row(alerts, R.id.alerts_recycler, 0);
        assertEquals("Target: $249.00", text(hit, R.id.alert_target_price));
        assertTrue(visible(hit, R.id.alert_status));
        assertFalse(((Checkable) row(alerts, R.id.alerts_recycler, 2).findViewById(R.id.alert_active_switch)).isChecked());

        // After the delete the rows rebind to other alerts; none of them may be toggled by it.
        row(alerts, R.id.alerts_recycler, 0).findViewById(R.id.btn_delete_alert).performClick();
        // Waiting for two rows makes the delete finish before the next tap; the former row 2,
        // still off, is now row 1, and the tap turns it on.
        waitUntil("alert deleted", () -> rows(alerts, R.id.alerts_recycler) == 2);
        row(alerts, R.id.alerts_recycler, 1).findViewById(R.id.alert_active_switch).performClick();
        waitUntil("alert on", () -> ((Checkable) row(alerts, R.id.alerts_recycler, 1)
                .findViewById(R.id.alert_active_switch)).isChecked());

        main.onBackPressed();
        // Reopening reloads from the server, so two rows that are both on prove that the delete
        // and the toggle were both stored there.
        View reloaded = open(main, R.id.btn_price_alerts, R.id.alerts_loading);
        assertEquals(2, rows(reloaded, R.id.alerts_recycler));
        assertEquals("Espresso machine", text(row(reloaded, R.id.alerts_recycler, 0), R.id.alert_product_name));
        for (int i = 0; i < 2; i++) {
            assertTrue(((Checkable) row(reloaded, R.id.alerts_recycler, i).findViewById(R.id.alert_active_switch)).isChecked());
        }

        // A toggle that does not reach the server puts the switch back.
        stubs.stop();
        // With the backend stopped, the tap flips row 0 off locally; the wait passes only once the
        // failure puts it back on, and the toast then carries the network error.
        row(reloaded, R.id.alerts_recycler, 0).findViewById(R.id.alert_active_switch).performClick();
        waitUntil("switch back on", () -> ((Checkable) row(reloaded, R.id.alerts_recycler, 0)
                .findViewById(R.id.alert_active_switch)).isChecked());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network error: "));
    }

    @Test
    public void tappingAnUnreadNotificationMarksItRead() throws Exception {
        MainActivity main = launchSignedIn(EMAIL);
        View list = open(main, R.id.btn_notifications, R.id.notifications_loading);
        // Row 0 starts unread and row 2 starts read.
        assertTrue(visible(row(list, R.id.notifications_recycler, 0), R.id.unread_dot));
        assertFalse(visible(row(list, R.id.notifications_recycler, 2), R.id.unread_dot));

        // The tap goes to the row itself, not to a button inside it.
        row(list, R.id.notifications_recycler, 0).performClick();
        waitUntil("dot gone", () -> !visible(row(list, R.id.notifications_recycler, 0), R.id.unread_dot));

        main.onBackPressed();
        // After reopening, row 0 stays read while row 1 is still unread, so only the tapped
        // notification changed at the server.
        View reloaded = open(main, R.id.btn_notifications, R.id.notifications_loading);
        assertFalse(visible(row(reloaded, R.id.notifications_recycler, 0), R.id.unread_dot));
        assertTrue(visible(row(reloaded, R.id.notifications_recycler, 1), R.id.unread_dot));
    }

    @Test
    public void settingsShowProfileAndWalletThenLogOut() throws Exception {
        MainActivity main = launchSignedIn(EMAIL);
        WalletManager wallet = WalletManager.getInstance(main);
        // The wallet must be set up before settings opens, since the screen shows its id and
        // currency and the check after logout expects the setup to be undone.
        waitUntil("wallet set up", wallet::isInitialized);
        View settings = open(main, R.id.btn_settings, 0);
        // Waiting on the email shows the profile has loaded; the other fields are then asserted
        // directly.
        waitUntil("profile", () -> text(settings, R.id.settings_email).equals(EMAIL));
        assertEquals("Ava Nguyen", text(settings, R.id.settings_name));
        assertEquals("\uD83D\uDCF1 +61400111222", text(settings, R.id.settings_phone));
        assertEquals("wal_7f3a9c21b8e4", text(settings, R.id.settings_wallet_id));
        assertEquals("AUD", text(settings, R.id.settings_wallet_currency));

        settings.findViewById(R.id.btn_logout).performClick();
        // Logout must finish MainActivity, clear the saved token and the wallet state, and lead to
        // LoginActivity.
        waitUntil("logged out", main::isFinishing);
        assertNull(ApiClient.getSavedToken(main));
        assertFalse(wallet.isInitialized());
        follow(main, LoginActivity.class);

        // Back before the server answers the logout: it still ends on the login screen.
        MainActivity again = launchSignedIn(EMAIL);
        View second = open(again, R.id.btn_settings, 0);
        // The click, Back and idle all run while this thread holds the monitor of stubs.backend,
        // so backend code that synchronizes on it cannot answer the logout until the block ends;
        // the activity must still finish and the token must still be cleared.
        synchronized (stubs.backend) {
            second.findViewById(R.id.btn_logout).performClick();
            again.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitUntil("logged out after Back", again::isFinishing);
        assertNull(ApiClient.getSavedToken(again));
        follow(again, LoginActivity.class);
    }
}
