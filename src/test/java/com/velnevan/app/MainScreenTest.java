/*
 * Checks MainActivity once signed in: WalletManager sets up the server wallet, falls back to a
 * "ck_wallet_" placeholder when the answer is unusable, and the bottom navigation and ViewPager2
 * follow each other while tab changes and back close the overlay. walletPlaceholders points
 * ApiClient at a MockWebServer and resets the wallet between cases, so each initializeWallet call
 * makes its own request.
 */
package com.velnevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velnevan.app.api.ApiClient;
import com.velnevan.app.sudo.WalletManager;
import com.velnevan.app.ui.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Jobs 5 and 6: the wallet set up once for a saved session, and the tabs with their overlay. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    @Test
    public void savedSessionInitialisesTheServerWallet() throws Exception {
        // A signed-in launch starts wallet setup; the id and currency come from the backend stub.
        launchSignedIn(EMAIL);
        WalletManager wallet = WalletManager.getInstance(RuntimeEnvironment.getApplication());
        waitUntil("wallet set up", wallet::isInitialized);
        assertEquals("wal_7f3a9c21b8e4", wallet.getWalletId());
        assertEquals("AUD", wallet.getCurrency());
    }

    /** The placeholders of WalletManager: 404, other errors, a null id and no network, each asked once. */
    @Test
    public void walletPlaceholders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (MockWebServer server = new MockWebServer()) {
            System.setProperty("ck.base_url", server.url("/").toString());
            ApiClient.init(app);
            WalletManager wallet = WalletManager.getInstance(app);

            // A 404 gives a placeholder id; a second initializeWallet after that sends no request,
            // so the server still counts 1.
            server.enqueue(new MockResponse().setResponseCode(404));
            wallet.initializeWallet();
            waitUntil("404 placeholder", wallet::isInitialized);
            String placeholder = wallet.getWalletId();
            assertTrue(placeholder, placeholder.startsWith("ck_wallet_"));
            wallet.initializeWallet();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, server.getRequestCount());

            // reset clears the initialised state so the next initializeWallet asks the server
            // again; a 500 gives the placeholder id with status Active.
            wallet.reset();
            server.enqueue(new MockResponse().setResponseCode(500));
            wallet.initializeWallet();
            waitUntil("500 defaults", wallet::isInitialized);
            assertEquals("Active", wallet.getStatus());
            assertTrue(wallet.getWalletId().startsWith("ck_wallet_"));

            wallet.reset();
            // A null wallet_id gets a placeholder id while the currency from the answer, USD, is
            // kept.
            server.enqueue(new MockResponse().setBody("{\"data\":{\"wallet_id\":null,\"currency\":\"USD\"}}"));
            wallet.initializeWallet();
            waitUntil("null wallet_id", wallet::isInitialized);
            assertEquals("USD", wallet.getCurrency());
            assertTrue(wallet.getWalletId().startsWith("ck_wallet_"));

            wallet.reset();
            // With the server shut down the request fails, and the placeholder comes back with
            // currency AUD.
            server.shutdown();
            wallet.initializeWallet();
            waitUntil("offline placeholder", wallet::isInitialized);
            assertTrue(wallet.getWalletId().startsWith("ck_wallet_"));
            assertEquals("AUD", wallet.getCurrency());
        }
    }

    @Test
    public void bottomNavAndPagerStayInStepAndTabSwitchClosesOverlay() throws Exception {
        MainActivity main = launchSignedIn(EMAIL);
        ViewPager2 pager = main.getViewPager();
        BottomNavigationView nav = main.findViewById(R.id.bottom_nav);
        // The menu items map to pager positions 0 to 4 in this order.
        int[] ids = {R.id.nav_cards, R.id.nav_wallet, R.id.nav_add_card, R.id.nav_transactions, R.id.nav_more};
        // Going from the last item to the first changes the selection at every step, as the launch
        // opens on item 0.
        for (int i = ids.length - 1; i >= 0; i--) {
            nav.setSelectedItemId(ids[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
        }
        // A pager change moves the nav selection the other way: item 3 selects nav_transactions.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_transactions, nav.getSelectedItemId());

        View container = main.findViewById(R.id.fragment_container);
        // Switching tabs hides the overlay and clears its back stack.
        showInOverlay(main, new SettingsFragment());
        assertEquals(View.VISIBLE, container.getVisibility());
        nav.setSelectedItemId(R.id.nav_wallet);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        showInOverlay(main, new SettingsFragment());
        // Back closes the overlay without finishing the activity and leaves the pager on item 1,
        // the wallet page selected before.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(main.isFinishing());
        assertEquals(1, pager.getCurrentItem());
    }
}
