/*
 * Shows up to 50 transactions from page 1 of the API. They are fetched on every onResume, with a
 * spinner while loading and an empty message when nothing is shown. The untyped reply is turned
 * into Transactions by parseTransactions. Replies arrive on the main thread through the client's
 * callback executor, so they can update views directly.
 */
package com.velnevan.app.ui.transactions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnevan.app.R;
import com.velnevan.app.adapter.TransactionAdapter;
import com.velnevan.app.api.ApiClient;
import com.velnevan.app.api.models.Transaction;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Transactions tab: the first page of the user's transactions, reloaded each time the tab shows.
 */
public class TransactionsFragment extends Fragment {

    private RecyclerView list;
    private ProgressBar loading;
    private TextView emptyText;
    /**
     * Created with the fragment and reattached to each new list view in onViewCreated.
     */
    private final TransactionAdapter adapter = new TransactionAdapter();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transactions, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.transaction_list);
        loading = view.findViewById(R.id.transactions_loading);
        emptyText = view.findViewById(R.id.transactions_empty);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A top-up on the Wallet tab adds a transaction, so the list is fetched on every return.
        loadTransactions();
    }

    private void loadTransactions() {
        // Hides a stale empty message while the spinner shows.
        loading.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // Page 1, 50 per page; later pages are never requested.
        ApiClient.get().getTransactions(1, 50).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // The reply can arrive after the fragment has been removed, when its views must
                // not be touched.
                if (!isAdded()) return;
                loading.setVisibility(View.GONE);
                // A non-2xx answer gives an empty list, so old rows are cleared and the empty text
                // shows.
                List<Transaction> txns = response.isSuccessful() ? parseTransactions(response.body()) : new ArrayList<>();
                adapter.setTransactions(txns);
                emptyText.setVisibility(txns.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                if (!isAdded()) return;
                loading.setVisibility(View.GONE);
                // A network failure keeps the rows already shown; the empty text appears only if
                // there are none.
                emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Accepts a bare array or an object holding one under "transactions", as the other lists do.
     */
    @SuppressWarnings("unchecked")
    private List<Transaction> parseTransactions(Object body) {
        // Gson decodes an untyped JSON object as a Map and an array as a List;
        // {"transactions":[...]} and [...] both give the list, while {"data":[...]} gives an empty
        // one.
        Object items = body instanceof Map ? ((Map<String, Object>) body).get("transactions") : body;
        if (!(items instanceof List)) return new ArrayList<>();
        Gson gson = new Gson();
        // Re-serializes the generic maps and decodes them again as typed Transaction objects.
        return gson.fromJson(gson.toJson(items), new TypeToken<List<Transaction>>(){}.getType());
    }
}
