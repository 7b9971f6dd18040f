/*
 * Lists the logged-in user's notifications from getNotifications in a RecyclerView. A progress
 * layout shows while loading, and an empty-view text shows when the list has no rows. After a
 * successful load the unread count from the response is stored and the host MainActivity's badge
 * is refreshed. The adapter receives this fragment as both its tap listener and its delete
 * listener. Swiping a row calls the adapter's deleteItem. onNotifyDeleted then shows a Snackbar
 * whose undo restores the notification on the server and reinserts it at its old position.
 */
package mbti.kickinglettuce.com.mbtidatabase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.Constants;
import mbti.kickinglettuce.com.mbtidatabase.MainActivity;
import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.SingleNotificationActivity;
import mbti.kickinglettuce.com.mbtidatabase.adapters.NotificationAdapter;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnNotificationDeletedListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnNotifySelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.model.Notification;
import mbti.kickinglettuce.com.mbtidatabase.model.NotificationResponse;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The signed-in user's notifications. A tap opens SingleNotificationActivity; a swipe deletes the
 * row on the server and a Snackbar offers to undo it.
 */
public class NotificationListFragment extends Fragment
        implements OnNotifySelectedListener, OnNotificationDeletedListener {

    private static final String TAG = NotificationListFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private TextView emptyView;
    private LinearLayout pDialog;
    /**
     * The adapter is created anew on each successful load and is used by both the swipe and the
     * undo.
     */
    private NotificationAdapter adapter;
    /**
     * Set by a successful load; showEmptyView and undoDelete read it, so both rely on a load
     * having succeeded first.
     */
    private List<Notification> notifications;

    public NotificationListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.notifyRecyclerView);
        emptyView = view.findViewById(R.id.notifyEmptyView);
        pDialog = view.findViewById(R.id.notifyProgressLayout);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Drag directions are 0 and both horizontal swipes are enabled; onMove returns false, so
        // rows are never reordered, only swiped away.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // getAdapterPosition gives the row's position at the moment of the swipe, which
                // the adapter uses to pick the item to delete.
                adapter.deleteItem(viewHolder.getAdapterPosition());
                showEmptyView();
            }
        }).attachToRecyclerView(recyclerView);

        // Loading starts once the views and the swipe handler are in place, so the response always
        // finds the RecyclerView ready.
        loadNotifications();
    }

    private void loadNotifications() {
        pDialog.setVisibility(View.VISIBLE);
        RestClient.get(getActivity()).getNotifications(PrefsActivity.getLoggedInUserId(getActivity()))
                .enqueue(new Callback<NotificationResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<NotificationResponse> call, @NonNull Response<NotificationResponse> response) {
                        // The reply can arrive after the fragment has left its activity;
                        // getActivity is then null and the result is dropped before any view or
                        // preference is touched.
                        if (getActivity() == null) return;
                        if (response.isSuccessful()) {
                            notifications = response.body().notifications;
                            // The server marks the list read once it is fetched.
                            PrefsActivity.setUnreadNotify(getActivity(), response.body().unread_notifications);
                            ((MainActivity) getActivity()).updateUnreadBadge();
                            // This fragment is passed twice, once for taps (onNotifyClicked) and
                            // once for deletes (onNotifyDeleted).
                            adapter = new NotificationAdapter(getActivity(), notifications,
                                    NotificationListFragment.this, NotificationListFragment.this);
                            recyclerView.setAdapter(adapter);
                            showEmptyView();
                        } else {
                            ErrorUtils.handleError(response, getActivity(), TAG);
                        }
                        // The progress layout is hidden after success or an HTTP error alike; on a
                        // network failure it is handed to ErrorUtils.handleFailure instead.
                        pDialog.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(@NonNull Call<NotificationResponse> call, @NonNull Throwable t) {
                        ErrorUtils.handleFailure(t, getActivity(), pDialog, TAG);
                    }
                });
    }

    private void showEmptyView() {
        // Reads the fragment's list, so it must run only after notifications has been set by a
        // load.
        emptyView.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNotifyClicked(int position, Notification item) {
        Intent intent = new Intent(getActivity(), SingleNotificationActivity.class);
        // The whole Notification travels as the KEY_NOTIFY_OBJ extra, which requires the model to
        // be Parcelable or Serializable.
        intent.putExtra(Constants.KEY_NOTIFY_OBJ, item);
        startActivity(intent);
    }

    @Override
    public void onNotifyDeleted(final Notification item, String message, final int position) {
        // A Snackbar needs a view to attach to; once the fragment's view is gone, the undo offer
        // is skipped.
        if (getView() == null) return;
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG)
                .setAction(R.string.notify_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        undoDelete(item, position);
                    }
                })
                .show();
    }

    /**
     * Asks the server to restore the deleted notification, then puts the row back where it was.
     */
    private void undoDelete(final Notification item, final int position) {
        // The restore sends the deleted item's own fields, along with the logged-in user id, so
        // the item passed in must still hold them.
        RestClient.get(getActivity())
                .undoNotification(item.user_id, item.target_user_id, PrefsActivity.getLoggedInUserId(getActivity()),
                        item.create_date, item.notification_status, item.notification_subject, item.notification_message)
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(@NonNull Call<Boolean> call, @NonNull Response<Boolean> response) {
                        // Same guard as the load: a reply after the fragment is detached is
                        // ignored.
                        if (getActivity() == null) return;
                        if (response.isSuccessful()) {
                            // Clamping keeps the index valid if the list shrank in the meantime:
                            // restoring to position 5 in a list of 3 rows inserts at 3, the end.
                            int at = Math.min(position, notifications.size());
                            notifications.add(at, item);
                            adapter.notifyItemInserted(at);
                            showEmptyView();
                        } else {
                            ErrorUtils.handleError(response, getActivity(), TAG);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Boolean> call, @NonNull Throwable t) {
                        ErrorUtils.handleFailure(t, getActivity(), null, TAG);
                    }
                });
    }
}
