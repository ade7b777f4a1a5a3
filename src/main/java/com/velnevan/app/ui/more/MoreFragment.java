/*
 * Shows a menu of buttons that each open another screen inside the host activity. A click creates
 * a new destination fragment and passes it to navigateTo with a title. navigateTo makes the
 * activity's fragment_container visible and swaps the fragment in through a back-stack
 * transaction. The title becomes the name of that back-stack entry. The container's visibility and
 * contents are shared with the activity and with any other code that uses the same container.
 */
package com.velnevan.app.ui.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velnevan.app.R;
import com.velnevan.app.ui.alerts.PriceAlertsFragment;
import com.velnevan.app.ui.deals.DealsFragment;
import com.velnevan.app.ui.notifications.NotificationsFragment;
import com.velnevan.app.ui.settings.SettingsFragment;

/**
 * More tab: Navigation hub for additional features
 * Provides access to Deals, Price Alerts, Notifications, Product Search, Recommendations and Settings
 */
public class MoreFragment extends Fragment {

    private static final String TAG = "MoreFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup navigation buttons
        view.findViewById(R.id.btn_deals).setOnClickListener(v ->
            navigateTo(new DealsFragment(), "Deals")
        );

        view.findViewById(R.id.btn_price_alerts).setOnClickListener(v ->
            navigateTo(new PriceAlertsFragment(), "Price Alerts")
        );

        view.findViewById(R.id.btn_notifications).setOnClickListener(v ->
            navigateTo(new NotificationsFragment(), "Notifications")
        );

        // Product Search and Recommendations also open a DealsFragment; only the back-stack name
        // differs from the Deals button.
        view.findViewById(R.id.btn_search_products).setOnClickListener(v ->
            navigateTo(new DealsFragment(), "Product Search")
        );

        view.findViewById(R.id.btn_recommendations).setOnClickListener(v ->
            navigateTo(new DealsFragment(), "Recommendations")
        );

        // Settings button — navigates to SettingsFragment in container
        view.findViewById(R.id.btn_settings).setOnClickListener(v ->
            navigateTo(new SettingsFragment(), "Settings")
        );
    }

    /**
     * Needs the fragment to be attached, because requireActivity throws IllegalStateException
     * otherwise. Each call builds a fresh entry, so tapping the same button twice stacks two
     * copies that Back pops one at a time.
     */
    private void navigateTo(Fragment fragment, String title) {
        // Show the fragment_container
        View container = requireActivity().findViewById(R.id.fragment_container);
        if (container != null) {
            container.setVisibility(View.VISIBLE);
            // Without this, taps on empty parts of the container could reach the views drawn
            // beneath it.
            container.setClickable(true); // ensure it intercepts touches
        }
        // replace removes whatever fragment the container currently holds, and commit only
        // schedules the transaction rather than running it at once.
        requireActivity().getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(title)
            .commit();
    }
}
