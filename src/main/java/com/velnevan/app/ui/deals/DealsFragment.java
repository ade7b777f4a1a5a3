/*
 * Lists the current deals, fetched from the backend and shown through DealsAdapter, with loading,
 * empty and error states. The fragment owns the deals list and passes that same instance to the
 * adapter. Each load clears and refills the list in place and then tells the adapter to redraw.
 * Loads start when the view is created, on pull-to-refresh and from the retry button, and each
 * callback hides the spinner and stops the refresh indicator.
 */
package com.velnevan.app.ui.deals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnevan.app.R;
import com.velnevan.app.api.ApiClient;
import com.velnevan.app.api.models.Deal;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DealsFragment extends Fragment {

    private static final String TAG = "DealsFragment";

    private DealsAdapter adapter;
    /**
     * Created once with the fragment and handed to the adapter; it is refilled in place and never
     * replaced, so the adapter always sees the current data.
     */
    private List<Deal> deals = new ArrayList<>();

    private RecyclerView recyclerView;
    private ProgressBar loading;
    private TextView emptyText;
    private View errorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_deals, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.deals_recycler);
        loading = view.findViewById(R.id.deals_loading);
        emptyText = view.findViewById(R.id.deals_empty);
        errorView = view.findViewById(R.id.deals_error);

        adapter = new DealsAdapter(deals, deal -> {
            // No action on item click
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeColors(0xFF2D7A7A);
        // Pull-to-refresh runs the same load as the first start and the retry button.
        swipeRefresh.setOnRefreshListener(this::loadDeals);

        view.findViewById(R.id.btn_retry).setOnClickListener(v -> loadDeals());

        loadDeals();
    }

    private void loadDeals() {
        // Earlier deals stay in the list while the request runs; only the status views are reset.
        loading.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        ApiClient.get().getDeals().enqueue(new Callback<List<Deal>>() {
            @Override
            public void onResponse(Call<List<Deal>> call, Response<List<Deal>> response) {
                if (!isAdded()) return;
                loading.setVisibility(View.GONE);
                // The SwipeRefreshLayout is looked up again through getView instead of being kept
                // in a field. Its indicator has to be stopped here, or it keeps spinning after a
                // pull.
                View root = getView();
                if (root != null) {
                    SwipeRefreshLayout sr = root.findViewById(R.id.swipe_refresh);
                    if (sr != null) sr.setRefreshing(false);
                }

                if (response.isSuccessful() && response.body() != null) {
                    // Clearing first makes each result replace the earlier load instead of adding
                    // to it; an empty array from the server shows the empty text.
                    deals.clear();
                    deals.addAll(response.body());
                    adapter.notifyDataSetChanged();
                    emptyText.setVisibility(deals.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    // On an error response the previous deals stay on screen, with the error view
                    // shown as well.
                    showError("Failed to load deals");
                }
            }

            @Override
            public void onFailure(Call<List<Deal>> call, Throwable t) {
                if (!isAdded()) return;
                loading.setVisibility(View.GONE);
                View root = getView();
                if (root != null) {
                    SwipeRefreshLayout sr = root.findViewById(R.id.swipe_refresh);
                    if (sr != null) sr.setRefreshing(false);
                }
                // As in onResponse, both loading indicators are cleared before the error shows.
                showError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Only shown here; loadDeals hides it again on the next attempt. The text view inside is
     * optional and is skipped when the layout lacks it.
     */
    private void showError(String message) {
        errorView.setVisibility(View.VISIBLE);
        TextView errorText = errorView.findViewById(R.id.error_text);
        if (errorText != null) errorText.setText(message);
    }
}
