/*
 * Shows a list of MbtiProfile objects in a RecyclerView, one row each. Each row carries the
 * profile name, its subcategory, the consensus value trimmed to match the length of the user's own
 * value, the user's value, and a profile image loaded by Picasso. The adapter reads the list it
 * was given by position in getItemCount, onBindViewHolder and the row click handler. A tap passes
 * the row's current position and profile to the OnProfileSelectedListener supplied at
 * construction.
 */
package mbti.kickinglettuce.com.mbtidatabase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnProfileSelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.utility.CircularTransform;

public class UserVotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The only view type. getItemViewType returns it for every position, so every row uses the
     * same holder class.
     */
    private static final int TYPE_PROFILE = 2;
    private Context mContext;
    private final OnProfileSelectedListener mProfileCallback;

    /**
     * Kept by reference, not copied, so later changes to the caller's list show up here once the
     * adapter is notified.
     */
    private List<MbtiProfile> mList;

    public UserVotesAdapter(Context mContext, List<MbtiProfile> list, OnProfileSelectedListener mProfileCallback) {
        this.mList = list;
        this.mContext = mContext;
        this.mProfileCallback = mProfileCallback;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

            // attachToRoot is false because RecyclerView attaches the row itself. viewType is
            // ignored since only one type exists.
            view = LayoutInflater.from(mContext).inflate(R.layout.row_user_vote, parent, false);
            return new ViewHolderProfile(view);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        getItemViewType(position);
                MbtiProfile profile = getItem(position);
                // The cast holds because onCreateViewHolder only ever creates ViewHolderProfile.
                ViewHolderProfile holderProf = (ViewHolderProfile) holder;

                holderProf.profileName.setText(profile.mbti_profile);
                holderProf.subCategory.setText(profile.subcategory);
                // Trims mostCommonValue to the form of the user's targetValue. For "abcdefgh", an
                // eight-character target shows all of it, a four-character target shows "abcd" and
                // a three-character target shows "fgh", skipping index 4. Any other combination,
                // including a most-common value that is not eight characters, shows the value
                // unchanged.
                if(profile.targetValue.length() == 8) {
                    holderProf.mbtiType.setText((profile.mostCommonValue));
                } else if(profile.targetValue.length() == 4 && profile.mostCommonValue.length() == 8) {
                    holderProf.mbtiType.setText((profile.mostCommonValue.substring(0,4)));
                } else if(profile.targetValue.length() == 3 && profile.mostCommonValue.length() == 8) {
                    holderProf.mbtiType.setText((profile.mostCommonValue.substring(5, 8)));
                } else {
                    holderProf.mbtiType.setText((profile.mostCommonValue));
                }
                holderProf.userVoteType.setText(profile.targetValue);
                // Set on every bind, so a recycled row always gets the selector background.
                holderProf.container.setBackgroundResource(R.drawable.nav_selector);


                // Loads asynchronously into the recycled ImageView and passes the bitmap through
                // CircularTransform. The launcher icon shows while loading and when the load
                // fails.
                Picasso.get()
                        .load(profile.profile_image_url)
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                        .transform(new CircularTransform())
                        .into(holderProf.profilePic);

    }
    /**
     * Looks up the row's views once, when the holder is created, so binding a recycled row does no
     * findViewById calls.
     */
    public class ViewHolderProfile extends RecyclerView.ViewHolder  {
        private ImageView profilePic;

        private TextView profileName, mbtiType, userVoteType, subCategory;
        private ConstraintLayout container;

        ViewHolderProfile(final View itemView) {
            super(itemView);

            profileName = itemView.findViewById(R.id.tvProf);
            subCategory = itemView.findViewById(R.id.tvSub);
            mbtiType = itemView.findViewById(R.id.tvConsensusValue);
            userVoteType = itemView.findViewById(R.id.tvUserValue);
            profilePic = itemView.findViewById(R.id.ivProf);
            container = itemView.findViewById(R.id.rlHome);

            // Attached once per holder rather than on each bind. The profile is fetched at tap
            // time, so it matches whatever the row currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not at bind time, so it follows later
                    // inserts or removals. It is NO_POSITION (-1) while the adapter is mid-update,
                    // and such a tap is ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    MbtiProfile profile = getItem(position);

                    mProfileCallback.onProfileSelected(position, profile);

                }
            });
        }

    }

    /**
     * List.get throws IndexOutOfBoundsException outside 0 to size-1, so callers pass positions
     * within the current list.
     */
    public MbtiProfile getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_PROFILE;
    }
    }
