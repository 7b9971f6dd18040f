/*
 * Shows the user's notifications in a RecyclerView, drawing every row from JSON stored in each
 * Notification's notification_message. onBindViewHolder reads fields such as type, message,
 * comment, short_message and profile_pic_path from that JSON to set the sender, date, summary,
 * type icon, colours and avatar. deleteItem removes a row from the list at once, then asks the
 * server to delete it, and reports success through OnNotificationDeletedListener. Row taps go to
 * OnNotifySelectedListener with the row's current position and notification.
 */
package mbti.kickinglettuce.com.mbtidatabase.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnNotificationDeletedListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnNotifySelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.model.Notification;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;
import mbti.kickinglettuce.com.mbtidatabase.utility.CircularTransform;
import mbti.kickinglettuce.com.mbtidatabase.utility.DateConvert;
import mbti.kickinglettuce.com.mbtidatabase.utility.PrimaryColor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only one row kind exists, so onCreateViewHolder ignores the viewType it is given.
     */
    private final static int TYPE_NOTIFICATION = 2;
    private final String TAG = NotificationAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * The adapter changes this list in place when deleteItem runs; the caller's list shrinks along
     * with it.
     */
    private List<Notification> mList;
    /**
     * This holds the last item passed to deleteItem. A later delete replaces it.
     */
    private Notification mRecentlyDeletedItem;
    private OnNotifySelectedListener mNotifyCallback;
    /**
     * The listener is told of each delete the server confirms, with the removed item and its
     * former position.
     */
    private OnNotificationDeletedListener mSnackBarCallback;

    public NotificationAdapter(Context context, List<Notification> list, OnNotifySelectedListener listener, OnNotificationDeletedListener snackbarListener) {
        this.mContext = context;
        this.mList = list;
        mNotifyCallback = listener;
        mSnackBarCallback = snackbarListener;
    }

    /**
     * position must be a valid index in mList. The row is removed and animated out before the
     * server replies, and the reply only decides whether the listener is told.
     */
    public void deleteItem(final int position) {
        // save the item to bring back if needed
        mRecentlyDeletedItem = mList.get(position);
        // The response reports this item, even if another delete has replaced the field by then.
        final Notification deletedItem = mRecentlyDeletedItem;

        // remove from the list
        mList.remove(position);

        // notify list that the item is remove
        notifyItemRemoved(position);


        // REST Adapter
        RestClient.get(mContext).deleteNotification(mRecentlyDeletedItem.id).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(@NonNull Call<Boolean> call, @NonNull Response<Boolean> response) {
                // The position given to the listener is the one the item had when it was removed,
                // and the list may have changed since.
                if (response.isSuccessful()) {

                    // notification was deleted
                    mSnackBarCallback.onNotifyDeleted(deletedItem, "Deleted", position);

                } else {

                    // there was an error
                    ErrorUtils.handleError(response, mContext, TAG);
                }
            }

            @Override
            public void onFailure(@NonNull Call<Boolean> call, @NonNull Throwable throwable) {

                // On a network failure, the error goes to ErrorUtils and the listener is not
                // called.
                ErrorUtils.handleFailure(throwable, mContext, null, TAG);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;

        // Every row uses the same layout, whatever viewType says.
        view = LayoutInflater.from(mContext).inflate(R.layout.row_notification, parent, false);
        holder = new ViewHolderNotification(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every view property is set on every successful bind, in each branch, so a recycled row
        // keeps nothing from the notification it showed before.
        Notification model = getItem(position); // gets notification for that position
        try {
            // If the JSON does not parse, or lacks type or profile_pic_path, getString throws
            // JSONException. Binding then jumps to the catch below, which only loads the default
            // avatar.
            JSONObject json = new JSONObject(model.notification_message);

            // Notifications of type "admintouser" show a fixed sender label in place of the
            // username.
            if (json.getString("type").equals("admintouser")) {
                ((ViewHolderNotification) holder).messageFrom.setText("Community Admin");
            } else {
                ((ViewHolderNotification) holder).messageFrom.setText(model.username);
            }

            try {
                // create_date is read as UTC in the "yyyy-MM-dd HH:mm:ss" pattern, and its
                // millisecond value is passed to DateConvert. If it fails to parse, the raw string
                // is shown as it is.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // convert date string to date object
                Date date = sdf.parse(model.create_date);
                sdf.setTimeZone(TimeZone.getDefault());
                // convert date to long value
                long time = date.getTime();
                ((ViewHolderNotification) holder).createDate.setText(DateConvert.dateConvert(time));
            } catch (ParseException ex) {
                ((ViewHolderNotification) holder).createDate.setText(model.create_date);
            }

            // A notification_status of 2 draws the row highlighted, with a lighter primary
            // background and white text with a bold short message. Any other status uses the theme
            // colours from PrimaryColor.
            if (model.notification_status == 2) {
                ((ViewHolderNotification) holder).clHome.setBackgroundColor(ContextCompat.getColor(mContext, R.color.primaryLighter));
                ((ViewHolderNotification) holder).shortMessage.setTypeface(null, Typeface.BOLD);
                ((ViewHolderNotification) holder).shortMessage.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                ((ViewHolderNotification) holder).messageFrom.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                ((ViewHolderNotification) holder).summary.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                ((ViewHolderNotification) holder).createDate.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            } else {
                ((ViewHolderNotification) holder).clHome.setBackgroundColor(PrimaryColor.getBackgroundColor(mContext));
                ((ViewHolderNotification) holder).shortMessage.setTypeface(null, Typeface.NORMAL);
                ((ViewHolderNotification) holder).shortMessage.setTextColor(PrimaryColor.getTextColor(mContext));
                ((ViewHolderNotification) holder).messageFrom.setTextColor(PrimaryColor.getTextColor(mContext));
                ((ViewHolderNotification) holder).summary.setTextColor(PrimaryColor.getTextColor(mContext));
                ((ViewHolderNotification) holder).createDate.setTextColor(PrimaryColor.getTextColor(mContext));
            }

            // A non-empty message wins over a non-empty comment. When neither has text, the
            // summary is hidden with GONE.
            if ((json.has("message")) && (json.getString("message").length() > 0)) {
                ((ViewHolderNotification) holder).summary.setVisibility(View.VISIBLE);
                String messageString = json.getString("message");
                // When replied is 1, the message gets a "[REPLIED] " prefix, for example
                // "[REPLIED] hi" for the message "hi".
                if (model.replied == 1) {
                    messageString = "[REPLIED] " + messageString;
                }
                ((ViewHolderNotification) holder).summary.setText(messageString);
            } else if ((json.has("comment")) && (json.getString("comment").length() > 0)) {
                ((ViewHolderNotification) holder).summary.setVisibility(View.VISIBLE);
                ((ViewHolderNotification) holder).summary.setText(json.getString("comment"));
            } else {
                ((ViewHolderNotification) holder).summary.setVisibility(View.GONE);
            }

            // The type icon is chosen by the JSON type only when short_message exists; an unknown
            // type gets a neutral face. Without short_message, a usermessage still gets a fixed
            // title and icon, and any other type hides the icon.
            if (json.has("short_message")) {
                ((ViewHolderNotification) holder).shortMessage.setText(json.getString("short_message"));

                ((ViewHolderNotification) holder).typePic.setVisibility(View.VISIBLE);
                switch (json.getString("type")) {
                    case "commentupvote":
                        ((ViewHolderNotification) holder).typePic.setImageResource(R.drawable.ic_face_smile);
                        break;
                    case "commentdownvote":
                        ((ViewHolderNotification) holder).typePic.setImageResource(R.drawable.ic_face_frown);
                        break;
                    case "pagecomment":
                        ((ViewHolderNotification) holder).typePic.setImageResource(R.drawable.ic_comment);
                        break;
                    case "commentreply":
                        ((ViewHolderNotification) holder).typePic.setImageResource(R.drawable.ic_reply);
                        break;
                    case "usermessage":
                        ((ViewHolderNotification) holder).typePic.setImageResource(R.drawable.ic_message);
                        break;
                    case "pictureapproval":
                    case "picturenotapproval":
                        ((ViewHolderNotification) holder).typePic.setImageResource(R.drawable.ic_image);
                        break;
                    case "taggedprofile":
                        ((ViewHolderNotification) holder).typePic.setImageResource(R.drawable.ic_at);
                        break;
                    case "favoriteuser":
                        ((ViewHolderNotification) holder).typePic.setImageResource(R.drawable.ic_heart);
                        break;
                    default:
                        ((ViewHolderNotification) holder).typePic.setImageResource(R.drawable.ic_face_neutral);
                        break;
                }
            } else if (json.getString("type").equals("usermessage")) {
                ((ViewHolderNotification) holder).typePic.setVisibility(View.VISIBLE);
                ((ViewHolderNotification) holder).shortMessage.setText("Private Direct Message");
                ((ViewHolderNotification) holder).typePic.setImageResource(R.drawable.ic_message);
            } else {
                ((ViewHolderNotification) holder).typePic.setVisibility(View.GONE);
                ((ViewHolderNotification) holder).shortMessage.setText("");
            }

            // profile pic
            String url = json.getString("profile_pic_path");
            // An empty avatar path loads a default image from the API server.
            if (json.getString("profile_pic_path").length() > 0) {
                Picasso.get().load(url)
                        .placeholder(R.drawable.ic_nav_profile)
                        .error(R.drawable.ic_nav_profile)
                        .transform(new CircularTransform())
                        .into(((ViewHolderNotification) holder).userProfilePic);
            } else {
                String defaultPic = "https://api.personality-database.com" + "/profile_images/0.png";
                Picasso.get().load(defaultPic)
                        .placeholder(R.drawable.ic_nav_profile)
                        .error(R.drawable.ic_nav_profile)
                        .transform(new CircularTransform())
                        .into(((ViewHolderNotification) holder).userProfilePic);
            }
        } catch (JSONException ex) {
            // On a JSON error, only the avatar is reset to the default image. Any other exception
            // is printed, and the row stays as far as it was bound.
            String defaultPic = "https://api.personality-database.com" + "/profile_images/0.png";
            Picasso.get().load(defaultPic)
                    .placeholder(R.drawable.ic_nav_profile)
                    .error(R.drawable.ic_nav_profile)
                    .transform(new CircularTransform())
                    .into(((ViewHolderNotification) holder).userProfilePic);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public int getItemViewType(int position) {
        // This is the same constant for every position, matching the single layout.
        return TYPE_NOTIFICATION;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, just as List.get does.
     */
    public Notification getItem(int location) {
        return mList.get(location);
    }

    public class ViewHolderNotification extends RecyclerView.ViewHolder {
        private TextView shortMessage;
        private TextView summary;
        private TextView createDate;
        private TextView messageFrom;
        private ImageView typePic;
        private ImageView userProfilePic;
        private ConstraintLayout clHome;

        ViewHolderNotification(View view) {
            super(view);
            clHome = view.findViewById(R.id.clHome);
            shortMessage = view.findViewById(R.id.tvShortMessage);
            messageFrom = view.findViewById(R.id.tvUsername);
            createDate = view.findViewById(R.id.tvDate);
            userProfilePic = view.findViewById(R.id.ivProf);
            typePic = view.findViewById(R.id.ivType);
            summary = view.findViewById(R.id.tvSummary);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position may be NO_POSITION during removal, as right after deleteItem,
                    // and such a tap is ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Notification item = getItem(position);
                    mNotifyCallback.onNotifyClicked(position, item);
                }
            });
        }
    }
}
