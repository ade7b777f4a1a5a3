/*
 * Loads the user's notifications into a list with pull-to-refresh, a retry button, and empty and
 * error states. loadNotifications resets those states and requests the raw response body. It
 * refills the one shared list through parseNotifications, which accepts either a bare array or an
 * object wrapping one. Tapping an item goes through the adapter to markAsRead, which asks the
 * server to mark it read. On success it flips the local flag and redraws the list.
 */
package com.velnevan.app.ui.notifications;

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnevan.app.R;
import com.velnevan.app.api.ApiClient;
import com.velnevan.app.api.models.Notification;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Notifications center: fetches notifications and marks them as read when tapped
 */
public class NotificationsFragment extends Fragment {

    private static final String TAG = "NotificationsFragment";

    private RecyclerView recyclerView;
    private ProgressBar loading;
    private TextView emptyText;
    private View errorView;
    private NotificationsAdapter adapter;
    /**
     * This one list instance is handed to the adapter and is only ever mutated in place.
     * Reassigning it would disconnect the adapter from later loads.
     */
    private List<Notification> notifications = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.notifications_recycler);
        loading = view.findViewById(R.id.notifications_loading);
        emptyText = view.findViewById(R.id.notifications_empty);
        errorView = view.findViewById(R.id.notifications_error);

        // The adapter reports taps back through markAsRead, so read-marking stays in this
        // fragment.
        adapter = new NotificationsAdapter(notifications, this::markAsRead);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeColors(0xFF2D7A7A);
        // The refresh spinner is stopped in both network callbacks, not here.
        swipeRefresh.setOnRefreshListener(this::loadNotifications);

        view.findViewById(R.id.btn_retry).setOnClickListener(v -> loadNotifications());

        loadNotifications();
    }

    /**
     * Earlier requests are not cancelled, so repeated refreshes or retries can overlap, and each
     * response rewrites the list when it arrives.
     */
    private void loadNotifications() {
        loading.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        ApiClient.get().getNotificationsRaw().enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // The response can arrive after the fragment is detached; returning early avoids
                // touching views that are no longer shown.
                if (!isAdded()) return;
                loading.setVisibility(View.GONE);
                // The refresh layout is not kept in a field, so it is looked up again from the
                // current view.
                SwipeRefreshLayout swipeRefresh = getView().findViewById(R.id.swipe_refresh);
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null) {
                    // Clearing and refilling the same list keeps the adapter's reference valid
                    // before it is told to redraw.
                    notifications.clear();
                    notifications.addAll(parseNotifications(response.body()));
                    adapter.notifyDataSetChanged();
                    // The empty message appears only after a successful load that yields zero
                    // items.
                    emptyText.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    // An error keeps the previously loaded items on screen and only reveals the
                    // error view above them.
                    showError("Failed to load notifications");
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                if (!isAdded()) return;
                loading.setVisibility(View.GONE);
                SwipeRefreshLayout swipeRefresh = getView().findViewById(R.id.swipe_refresh);
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                showError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * The untyped body holds generic lists and maps, so the matching part is written back to JSON
     * and read again as typed Notification objects. For example, a top-level array uses the first
     * branch, and {"notifications":[...]} uses the second. A body such as {"data":[...]} or a
     * non-list "notifications" value gives an empty list.
     */
    @SuppressWarnings("unchecked")
    private List<Notification> parseNotifications(Object body) {
        List<Notification> result = new ArrayList<>();
        if (body instanceof List) {
            Gson gson = new Gson();
            String json = gson.toJson(body);
            Type type = new TypeToken<List<Notification>>(){}.getType();
            result = gson.fromJson(json, type);
        } else if (body instanceof Map) {
            Object notificationsList = ((Map<String, Object>) body).get("notifications");
            if (notificationsList instanceof List) {
                Gson gson = new Gson();
                String json = gson.toJson(notificationsList);
                Type type = new TypeToken<List<Notification>>(){}.getType();
                result = gson.fromJson(json, type);
            }
        }
        // Falls back to an empty list so callers can always addAll the result.
        return result != null ? result : new ArrayList<>();
    }

    /**
     * A null read flag counts as unread, so only items explicitly marked true skip the request.
     */
    private void markAsRead(Notification notification) {
        if (notification.getRead() != null && notification.getRead()) return;

        ApiClient.get().markNotificationRead(notification.getId()).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (!isAdded()) return;
                // Only the local object is updated, and only when the server accepts the request.
                // The whole list is then redrawn.
                if (response.isSuccessful()) {
                    notification.setRead(true);
                    adapter.notifyDataSetChanged();
                }
            }

            // A failed request leaves the item unread, so tapping it again sends another request.
            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // Silently fail
            }
        });
    }

    /**
     * The error text view is optional inside the error layout; without it the error panel still
     * shows, just without the message.
     */
    private void showError(String message) {
        errorView.setVisibility(View.VISIBLE);
        TextView errorText = errorView.findViewById(R.id.error_text);
        if (errorText != null) {
            errorText.setText(message);
        }
    }
}
