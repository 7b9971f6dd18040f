/*
 * Shows users as rows with a circular picture, name, type and a heart for favourite state; each
 * tap passes the row's position and user to OnUserSelectedListener. The list is held by reference
 * and must not be null, because getItemCount reads its size directly.
 */
package mbti.kickinglettuce.com.mbtidatabase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnUserSelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.model.User;
import mbti.kickinglettuce.com.mbtidatabase.utility.CircularTransform;

/**
 * A row per user: round picture, name, type and a heart for the favourite state; a tap opens the
 * user's profile through the listener.
 */
public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolderUser> {
    private static final String TAG = UserAdapter.class.getSimpleName();
    private Context mContext;
    private final OnUserSelectedListener mUserCallback;

    /**
     * Public and shared with the caller; replacing or changing it needs a notify call for the rows
     * to update.
     */
    public List<User> mList;

    public UserAdapter(Context mContext, List<User> list, OnUserSelectedListener mUserCallback) {
        this.mContext = mContext;
        this.mList = list;
        this.mUserCallback = mUserCallback;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @NonNull
    @Override
    public ViewHolderUser onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_user, parent, false);
        return new ViewHolderUser(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderUser holder, int position) {
        User user = getItem(position);
        // Every view is set on each bind, so a recycled row never keeps the previous user's
        // values.
        holder.username.setText(user.username);
        // "XXXX" is the server's value for a user who has not set a type.
        holder.type.setText("XXXX".equals(user.user_mbti) ? "" : user.user_mbti);
        // A filled heart for a user the viewer favourited, an outline for one who favourited back.
        if (user.favorited > 0) {
            holder.favorite.setImageResource(R.drawable.ic_heart);
            holder.favorite.setVisibility(View.VISIBLE);
        } else if (user.back_favorited > 0) {
            holder.favorite.setImageResource(R.drawable.ic_heart_outline);
            holder.favorite.setVisibility(View.VISIBLE);
        } else {
            // GONE also clears a heart left over from a recycled row.
            holder.favorite.setVisibility(View.GONE);
        }
        // Picasso refuses an empty path, so an empty pic_path shows the placeholder alone.
        if (user.pic_path != null && user.pic_path.length() > 0) {
            // The placeholder shows while the picture loads and the same drawable shows if it
            // fails. CircularTransform is applied to the loaded image.
            Picasso.get().load(user.pic_path).placeholder(R.drawable.ic_nav_profile).error(R.drawable.ic_nav_profile)
                    .transform(new CircularTransform()).into(holder.picture);
        } else {
            // Setting the drawable directly keeps a recycled row from showing the previous user's
            // picture.
            holder.picture.setImageResource(R.drawable.ic_nav_profile);
        }
    }

    public User getItem(int position) {
        return mList.get(position);
    }

    public class ViewHolderUser extends RecyclerView.ViewHolder {
        private ImageView picture, favorite;
        private TextView username, type;

        ViewHolderUser(final View itemView) {
            super(itemView);
            picture = itemView.findViewById(R.id.ivUserRow);
            favorite = itemView.findViewById(R.id.ivUserRowFavorite);
            username = itemView.findViewById(R.id.tvUserRowName);
            type = itemView.findViewById(R.id.tvUserRowType);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap during a list update has no position and is ignored, so getItem is
                    // only called with a valid index.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        mUserCallback.openUserProfile(position, getItem(position));
                    }
                }
            });
        }
    }
}
