/*
 * Shows one row per notification, with title, message, time and an unread dot. Tapping a row
 * passes that notification to the listener. The adapter holds the caller's list itself rather than
 * a copy, so the caller's edits show after it notifies the adapter.
 */
package com.velnevan.app.ui.notifications;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnevan.app.R;
import com.velnevan.app.api.models.Notification;

import java.util.List;

/**
 * Renders the caller's list directly; the caller notifies after every change to it.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    public interface OnNotificationClickListener {
        void onNotificationClick(Notification notification);
    }

    /**
     * The same list object the caller owns; the adapter never changes it.
     */
    private final List<Notification> notifications;
    private final OnNotificationClickListener listener;

    public NotificationsAdapter(List<Notification> notifications, OnNotificationClickListener listener) {
        this.notifications = notifications;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(notifications.get(position));
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Inner class so bind can reach the adapter's listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView message;
        private final TextView time;
        private final View unreadDot;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.notification_title);
            message = itemView.findViewById(R.id.notification_message);
            time = itemView.findViewById(R.id.notification_time);
            unreadDot = itemView.findViewById(R.id.unread_dot);
        }

        /**
         * Holders are reused, so each bind resets every view and replaces the click listener,
         * keeping the tap bound to the notification now shown.
         */
        void bind(Notification notification) {
            title.setText(notification.getTitle());
            message.setText(notification.getMessage());
            time.setText(notification.getCreatedAt());
            // A null read flag counts as unread, as in NotificationsFragment.markAsRead.
            boolean read = notification.getRead() != null && notification.getRead();
            // GONE removes the dot from the layout instead of leaving an empty gap.
            unreadDot.setVisibility(read ? View.GONE : View.VISIBLE);
            itemView.setOnClickListener(v -> {
                // A null listener makes rows ignore taps.
                if (listener != null) listener.onNotificationClick(notification);
            });
        }
    }
}
