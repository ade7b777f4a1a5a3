/*
 * Shows the user's price alerts in a list with pull-to-refresh, loading, empty and error states,
 * and sends toggle and delete requests for single alerts. loadAlerts fetches a raw body, and
 * parsePriceAlerts turns either a bare array or an object wrapping one into PriceAlert objects.
 * The shared alerts list is refilled in place, so the adapter, which holds that same list, sees
 * the change. Every callback returns early once the fragment is no longer added, and toggle and
 * delete change the local list only after a successful response.
 */
package com.velnevan.app.ui.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnevan.app.R;
import com.velnevan.app.api.ApiClient;
import com.velnevan.app.api.models.PriceAlert;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Price Alerts view. Lists the user's price alerts and lets them
 * toggle or delete each one.
 */
public class PriceAlertsFragment extends Fragment {
    private static final String TAG = "PriceAlertsFragment";

    private RecyclerView recyclerView;
    private PriceAlertsAdapter adapter;
    private ProgressBar loading;
    private TextView emptyText;
    private View errorView;
    /**
     * Never reassigned, because the adapter holds this same instance; updates must clear and add
     * rather than replace the list.
     */
    private List<PriceAlert> alerts = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_price_alerts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.alerts_recycler);
        loading = view.findViewById(R.id.alerts_loading);
        emptyText = view.findViewById(R.id.alerts_empty);
        errorView = view.findViewById(R.id.alerts_error);

        // The adapter only reports taps; the network calls and model changes happen in this
        // fragment.
        adapter = new PriceAlertsAdapter(alerts, new PriceAlertsAdapter.OnAlertActionListener() {
            @Override
            public void onToggleAlert(PriceAlert alert) {
                toggleAlert(alert);
            }
            @Override
            public void onDeleteAlert(PriceAlert alert) {
                deleteAlert(alert);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeColors(0xFF2D7A7A);
        // Pull-to-refresh and the retry button share loadAlerts, so both reset the same loading,
        // empty and error states.
        swipeRefresh.setOnRefreshListener(this::loadAlerts);
        view.findViewById(R.id.btn_retry).setOnClickListener(v -> loadAlerts());

        loadAlerts();
    }

    private void loadAlerts() {
        // The old rows stay in the list until a successful response replaces them.
        loading.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        ApiClient.get().getPriceAlertsRaw().enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {
                // Views and context may be gone by the time the response arrives, so nothing is
                // touched unless the fragment is still added.
                if (!isAdded()) return;
                loading.setVisibility(View.GONE);
                // The refresh layout is looked up again rather than kept in a field; if the view
                // is already gone, stopping the spinner is skipped.
                SwipeRefreshLayout swipeRefresh = getView() != null ? getView().findViewById(R.id.swipe_refresh) : null;
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null) {
                    // Cleared and refilled in place so the adapter's reference stays valid; an
                    // empty result shows the empty text instead.
                    alerts.clear();
                    alerts.addAll(parsePriceAlerts(response.body()));
                    adapter.notifyDataSetChanged();
                    emptyText.setVisibility(alerts.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    // The list is left as it was, so rows from an earlier successful load stay in
                    // place.
                    showError("Failed to load alerts");
                }
            }

            @Override
            public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                loading.setVisibility(View.GONE);
                SwipeRefreshLayout swipeRefresh = getView() != null ? getView().findViewById(R.id.swipe_refresh) : null;
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                showError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Converts by a Gson round trip: the body is written back to JSON and read as
     * List<PriceAlert>. An object body uses the first key among alerts, price_alerts and data
     * whose value is a list; for example, {"alerts":"x","data":[...]} uses data. Any other shape,
     * or a null from Gson, gives an empty list.
     */
    private List<PriceAlert> parsePriceAlerts(Object body) {
        List<PriceAlert> result = new ArrayList<>();
        if (body instanceof List) {
            Gson gson = new Gson();
            String json = gson.toJson(body);
            Type type = new TypeToken<List<PriceAlert>>(){}.getType();
            result = gson.fromJson(json, type);
        } else if (body instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) body;
            for (String key : new String[]{"alerts", "price_alerts", "data"}) {
                Object inner = map.get(key);
                if (inner instanceof List) {
                    Gson gson = new Gson();
                    String json = gson.toJson(inner);
                    Type type = new TypeToken<List<PriceAlert>>(){}.getType();
                    result = gson.fromJson(json, type);
                    break;
                }
            }
        }
        return result != null ? result : new ArrayList<>();
    }

    private void toggleAlert(PriceAlert alert) {
        // Worked out from the model rather than the switch, so a null flag counts as off and the
        // request asks for true.
        boolean active = !(alert.getActive() != null && alert.getActive());
        Map<String, Object> body = new HashMap<>();
        body.put("active", active);

        ApiClient.get().updatePriceAlert(alert.getId(), body).enqueue(new Callback<PriceAlert>() {
            @Override
            public void onResponse(@NonNull Call<PriceAlert> call, @NonNull Response<PriceAlert> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    // The model changes only after the server returns a body.
                    alert.setActive(active);
                }
                // The refresh redraws the switch from the model, so a refused toggle flips back.
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onFailure(@NonNull Call<PriceAlert> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                // Redraws so the switch moves back to match the unchanged model.
                adapter.notifyDataSetChanged();
                Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void deleteAlert(PriceAlert alert) {
        ApiClient.get().deletePriceAlert(alert.getId()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    // Removes the first element equal to the bound alert; a non-2xx response
                    // changes nothing and shows no message.
                    alerts.remove(alert);
                    adapter.notifyDataSetChanged();
                    emptyText.setVisibility(alerts.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showError(String message) {
        errorView.setVisibility(View.VISIBLE);
        // error_text is looked up inside errorView; if it is missing, only the visibility changes.
        TextView errorText = errorView.findViewById(R.id.error_text);
        if (errorText != null) errorText.setText(message);
    }
}
