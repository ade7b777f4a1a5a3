/*
 * Hosts five tabs in a ViewPager2 that stays in step with a bottom navigation bar, and shows card
 * details in a separate fragment container laid over them. On creation it first looks for a saved
 * token; if there is none, it opens the login screen and stops. Otherwise it installs the token
 * and starts wallet setup before building the UI. Selecting a tab through the pager or the bar
 * updates the other one, and any tab switch clears the detail overlay. The overlay is visible only
 * while it has back stack entries: pushing a card detail shows it, and an empty stack or a back
 * press hides it.
 */
package com.velnevan.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.velnevan.app.api.ApiClient;
import com.velnevan.app.sudo.WalletManager;
import com.velnevan.app.ui.addcard.AddCardFragment;
import com.velnevan.app.ui.cards.CardDetailFragment;
import com.velnevan.app.ui.cards.CardsFragment;
import com.velnevan.app.ui.more.MoreFragment;
import com.velnevan.app.ui.transactions.TransactionsFragment;
import com.velnevan.app.ui.wallet.WalletFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Main container activity with ViewPager + BottomNavigationView.
 * Manages tab navigation, card detail overlay, and wallet initialization.
 */
public class MainActivity extends AppCompatActivity
        implements CardsFragment.CardsFragmentHost {

    private static final String TAG = "MainActivity";
    private ViewPager2 viewPager;
    private BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check auth
        String token = ApiClient.getSavedToken(this);
        // An empty string counts as no token. The return keeps the rest of onCreate from touching
        // views, because no layout was set.
        if (token == null || token.isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Installed before wallet setup and before any tab fragment is created.
        ApiClient.setAuthToken(token);

        // Initialize wallet
        WalletManager.getInstance(this).initializeWallet();

        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.view_pager);
        bottomNav = findViewById(R.id.bottom_nav);

        // Setup ViewPager adapter
        PagerAdapter adapter = new PagerAdapter(this);
        viewPager.setAdapter(adapter);
        // Keeps up to three pages alive on each side of the current one. For example, on tab 0,
        // tabs 1 to 3 stay attached and tab 4 may be released; on tab 2, all four other tabs stay
        // attached.
        viewPager.setOffscreenPageLimit(3);

        // Sync ViewPager → BottomNav and hide any overlay
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The position indexes the menu directly, so the menu item order must match page
                // positions 0 to 4.
                bottomNav.getMenu().getItem(position).setChecked(true);
                // Hide card detail overlay when switching tabs
                View container = findViewById(R.id.fragment_container);
                // Only acts when the overlay is showing. Popping with a null name and
                // POP_BACK_STACK_INCLUSIVE removes every back stack entry at once.
                if (container.getVisibility() == View.VISIBLE) {
                    getSupportFragmentManager().popBackStackImmediate(null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    container.setVisibility(View.GONE);
                    container.setClickable(false);
                    Log.d(TAG, "fragment_container hidden on tab switch");
                }
            }
        });

        // Sync BottomNav → ViewPager
        bottomNav.setOnItemSelectedListener(item -> {
            // An item id that matches none of the ids below leaves position 0, the cards tab.
            // Moving the pager then fires onPageSelected, which checks the same item again.
            int pos = 0;
            int id = item.getItemId();
            if (id == R.id.nav_cards) pos = 0;
            else if (id == R.id.nav_wallet) pos = 1;
            else if (id == R.id.nav_add_card) pos = 2;
            else if (id == R.id.nav_transactions) pos = 3;
            else if (id == R.id.nav_more) pos = 4;
            viewPager.setCurrentItem(pos, true);
            return true;
        });

        // When fragment_container back stack goes empty, hide it
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Runs for every pop, whether it comes from a tab switch, a back press or elsewhere.
            int entries = getSupportFragmentManager().getBackStackEntryCount();
            Log.d(TAG, "BackStack changed: " + entries + " entries");
            if (entries == 0) {
                View container = findViewById(R.id.fragment_container);
                container.setVisibility(View.GONE);
                container.setClickable(false);
                Log.d(TAG, "fragment_container set to GONE");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // If fragment_container has pushed fragments, pop them first
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The pop also fires the back stack listener registered in onCreate.
            super.onBackPressed();
            // Also ensure overlay is hidden
            View container = findViewById(R.id.fragment_container);
            container.setVisibility(View.GONE);
            container.setClickable(false);
            Log.d(TAG, "onBackPressed: fragment_container hidden after back");
        } else {
            // With no overlay entries, the default back handling applies.
            super.onBackPressed();
        }
    }

    /**
     * Index 2 matches AddCardFragment in PagerAdapter and nav_add_card in the menu mapping.
     */
    @Override
    public void navigateToAddCard() {
        // Navigate to the Add Card tab (index 2)
        viewPager.setCurrentItem(2, true);
    }

    @Override
    public void navigateToCardDetail(String cardId) {
        // Push card detail fragment onto the fragment_container overlay
        Log.i(TAG, "Navigating to card detail: " + cardId);
        View container = findViewById(R.id.fragment_container);
        // Made visible and clickable before the commit, so taps on the overlay are consumed
        // instead of reaching the pager beneath.
        container.setVisibility(View.VISIBLE);
        container.setClickable(true);
        CardDetailFragment detailFragment = CardDetailFragment.newInstance(cardId);
        // replace swaps out any detail already shown, but each call adds another card_detail
        // entry. Two details opened in a row therefore need two back presses, unless a tab switch
        // clears them all.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, detailFragment)
                .addToBackStack("card_detail")
                .commit();
    }

    /**
     * Access the ViewPager from fragments.
     */
    public ViewPager2 getViewPager() {
        return viewPager;
    }

    // ─── ViewPager Adapter ────────────────────────────────────────────────

    static class PagerAdapter extends FragmentStateAdapter {
        PagerAdapter(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public Fragment createFragment(int position) {
            // Positions must line up with the menu mapping in onCreate. Any other position falls
            // back to the cards tab.
            switch (position) {
                case 0: return new CardsFragment();
                case 1: return new WalletFragment();
                case 2: return new AddCardFragment();
                case 3: return new TransactionsFragment();
                case 4: return new MoreFragment();
                default: return new CardsFragment();
            }
        }

        @Override
        public int getItemCount() {
            // Must equal the number of menu items, because onPageSelected indexes the menu by page
            // position.
            return 5;
        }
    }
}
