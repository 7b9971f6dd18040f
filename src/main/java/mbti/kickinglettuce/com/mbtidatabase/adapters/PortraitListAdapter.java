/*
 * Shows a list of profiles in a RecyclerView as three kinds of row: a divider title, a category
 * description, and a profile card. getItemViewType picks the kind from each item's fields,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it in. Tapping a
 * profile row goes to the selection callback. Its three-dots button opens a menu of report, edit,
 * pin, favorite and credits actions, and the favorite and pin calls write their results into the
 * same MbtiProfile objects held in mList. Rename and wiki edits come back through this adapter's
 * own OnProfileUpdateListener methods, which find their row by the position saved when the menu
 * was last opened.
 */
package mbti.kickinglettuce.com.mbtidatabase.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.EditProfileNameDialog;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.EditProfileWikiDialog;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.PortraitCreditsDialog;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.ReportChoiceDialog;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnProfileSelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnProfileUpdateListener;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;
import mbti.kickinglettuce.com.mbtidatabase.utility.CircularTransform;
import mbti.kickinglettuce.com.mbtidatabase.utility.MenuHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnProfileUpdateListener so the rename and wiki dialogs can be handed this adapter and
 * report their changes back to it.
 */
public class PortraitListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnProfileUpdateListener {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; the three values must stay distinct.
     */
    private static final int TYPE_DESCRIPTION = 0;
    private static final int TYPE_TITLE = 1;
    private static final int TYPE_PROFILE = 2;
    /**
     * The caller's own list reference, since assignment does not copy it. The adapter reads rows
     * from it and edits its items in place, so changes the owner makes need a notify call before
     * they show.
     */
    public List<MbtiProfile> mList;
    private Context mContext;
    /**
     * Position of the row whose pop-up menu was opened most recently; updateProfileName and
     * updateProfileWiki edit the item at this index.
     */
    private int mLastPosition = 0;
    /**
     * mProfileCallback receives taps on public profiles; mProfileUpdateCallback receives the new
     * display order after a pin change.
     */
    private final OnProfileSelectedListener mProfileCallback;
    private final OnProfileUpdateListener mProfileUpdateCallback;
    private final String TAG = PortraitListAdapter.class.getSimpleName();

    public PortraitListAdapter(Context context, List<MbtiProfile> list, OnProfileSelectedListener profileCallback, OnProfileUpdateListener profileUpdateCallback) {
        mContext = context;
        mList = list;
        mProfileUpdateCallback = profileUpdateCallback;
        mProfileCallback = profileCallback;
    }

    /**
     * A non-empty divider_title wins over everything else. Otherwise a description longer than one
     * character marks a description row, but only when sub_cat_id is 0. Example: divider_title "",
     * description "Intro" and sub_cat_id 0 give TYPE_DESCRIPTION, while the same item with
     * sub_cat_id 3 gives TYPE_PROFILE.
     */
    public int getItemViewType(int position) {
        MbtiProfile profile = getItem(position);

        if (profile.divider_title != null && profile.divider_title.length() > 0) {
            return TYPE_TITLE;
        }
        if (profile.description != null && profile.description.length() > 1 && profile.sub_cat_id == 0) {
            return TYPE_DESCRIPTION;
        }

        return TYPE_PROFILE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type gets its own layout and holder; TYPE_PROFILE is handled by the default
        // branch.
        switch (viewType) {
            case TYPE_DESCRIPTION:
                View descriptionView = LayoutInflater.from(mContext).inflate(R.layout.row_subcategory_list_description, parent, false);
                return new ViewHolderDescription(descriptionView);
            case TYPE_TITLE:
                View titleView = LayoutInflater.from(mContext).inflate(R.layout.row_subcategory_list_divider, parent, false);
                return new ViewHolderTitle(titleView);
            default:
                View profileView = LayoutInflater.from(mContext).inflate(R.layout.row_profile_list, parent, false);
                return new ViewHolderProfile(profileView);
        }

    }

    // gets the data from the list objects and populates the recyclerview as needed
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the same item, so it matches the holder built in
        // onCreateViewHolder and the casts below hold.
        int type = getItemViewType(position);
        MbtiProfile profile = getItem(position);

        switch (type) {

            case TYPE_DESCRIPTION:
                ViewHolderDescription descriptionHolder = (ViewHolderDescription) holder;
                descriptionHolder.description.setText(profile.description);
                break;

            case TYPE_TITLE:
                ViewHolderTitle titleHolder = (ViewHolderTitle) holder;
                titleHolder.title.setText(profile.divider_title);
                break;

            // Holders are recycled between rows, so every check below sets each view's visibility
            // and content in both cases. Dropping an else would let values from a previously bound
            // profile show through.
            case TYPE_PROFILE:
                ViewHolderProfile profileHolder = (ViewHolderProfile) holder;

                profileHolder.profileName.setText(profile.mbti_profile);
                // With indicators turned off, the MBTI checkmark is INVISIBLE and keeps its space,
                // while the enneagram one is GONE and collapses. With them on, a non-empty myValue
                // or enneagram_vote shows the matching checkmark.
                if (!PrefsActivity.getShowVoteIndicators(mContext)){
                    profileHolder.checkmarkMBTI.setVisibility(View.INVISIBLE);
                    profileHolder.checkmarkEnneagram.setVisibility(View.GONE);
                } else {
                    if (profile.myValue.length() > 0) {
                        profileHolder.checkmarkMBTI.setVisibility(View.VISIBLE);
                    } else {
                        profileHolder.checkmarkMBTI.setVisibility(View.INVISIBLE);
                    }
                    if (profile.enneagram_vote.length() > 0) {
                        profileHolder.checkmarkEnneagram.setVisibility(View.VISIBLE);
                    } else {
                        profileHolder.checkmarkEnneagram.setVisibility(View.INVISIBLE);
                    }
                }
                // mostCommonValue is read by length. A value longer than 4 gives its first four
                // characters as the MBTI type. When the length is exactly 8, characters 5 to 7 are
                // the enneagram part, so "ABCD xyz" shows "ABCD" and "xyz". A length of 4 is MBTI
                // only. A length of 3 is the enneagram only. Any other length hides both.
                if (profile.mostCommonValue.length() > 4) {
                    profileHolder.mbtiType.setText(profile.mostCommonValue.substring(0, 4));
                    profileHolder.mbtiType.setVisibility(View.VISIBLE);
                    if (profile.mostCommonValue.length() == 8) {
                        profileHolder.enneagramType.setText(profile.mostCommonValue.substring(5, 8));
                        profileHolder.enneagramType.setVisibility(View.VISIBLE);
                    } else {
                        profileHolder.mbtiType.setText(profile.mostCommonValue.substring(0, 4));
                        profileHolder.enneagramType.setVisibility(View.GONE);
                    }
                } else if (profile.mostCommonValue.length() == 4) {
                    profileHolder.mbtiType.setText(profile.mostCommonValue.substring(0, 4));
                    profileHolder.mbtiType.setVisibility(View.VISIBLE);
                    profileHolder.enneagramType.setVisibility(View.INVISIBLE);
                } else if (profile.mostCommonValue.length()==3){
                    profileHolder.mbtiType.setVisibility(View.INVISIBLE);
                    profileHolder.enneagramType.setText(profile.mostCommonValue);
                    profileHolder.enneagramType.setVisibility(View.VISIBLE);
                } else {
                    profileHolder.mbtiType.setVisibility(View.INVISIBLE);
                    profileHolder.enneagramType.setVisibility(View.INVISIBLE);
                }
                // Either count being positive shows both numbers, so theCount 5 and
                // vote_count_enneagram 0 give the text "5 - 0".
                if (profile.theCount > 0 || profile.vote_count_enneagram > 0){
                    profileHolder.voteIcon.setVisibility(View.VISIBLE);
                    profileHolder.voteCount.setVisibility(View.VISIBLE);
                    String votes = profile.theCount + " - " + profile.vote_count_enneagram;
                    profileHolder.voteCount.setText(votes);
                } else {
                    profileHolder.voteCount.setVisibility(View.GONE);
                    profileHolder.voteIcon.setVisibility(View.GONE);
                }
                // Comments work like votes: the icon and the number show together only when
                // chatCount is positive.
                if (profile.chatCount > 0) {
                    profileHolder.commentIcon.setVisibility(View.VISIBLE);
                    profileHolder.commentCount.setVisibility(View.VISIBLE);
                    profileHolder.commentCount.setText(String.valueOf(profile.chatCount));
                } else {
                    profileHolder.commentCount.setVisibility(View.GONE);
                    profileHolder.commentIcon.setVisibility(View.GONE);
                }
                // The heart appears only when the profile has watchers. It is red when is_watching
                // is above 0 and black otherwise.
                if (profile.watch_count > 0) {
                    profileHolder.favoritesIcon.setVisibility(View.VISIBLE);
                    if (profile.is_watching > 0) {
                        profileHolder.favoritesIcon.setImageResource(R.drawable.ic_heart_red_small);
                    } else {
                        profileHolder.favoritesIcon.setImageResource(R.drawable.ic_heart_black_small);
                    }
                    profileHolder.favoritesCount.setVisibility(View.VISIBLE);
                    profileHolder.favoritesCount.setText(String.valueOf(profile.watch_count));
                } else {
                    profileHolder.favoritesCount.setVisibility(View.GONE);
                    profileHolder.favoritesIcon.setVisibility(View.GONE);
                }
                // Only public profiles (pdb_public_access 1) show their wiki text; other rows get
                // an empty string so that recycled text is cleared.
                if (profile.pdb_public_access == 1) {
                    profileHolder.profileDescription.setText(profile.wiki_description);
                } else {
                    profileHolder.profileDescription.setText("");
                }
                // set the photo in the view
                if (profile.profile_image_url != null && profile.profile_image_url.length()>0){
                    // Picasso shows the default icon while the image loads and if it fails, and
                    // crops the result into a circle. With no URL the icon is set directly, which
                    // replaces any picture left from the previous row.
                    Picasso.get().load(profile.profile_image_url)
                            .placeholder(R.drawable.ic_nav_profile)
                            .transform(new CircularTransform())
                            .error(R.drawable.ic_nav_profile)
                            .transform(new CircularTransform())
                            .into(profileHolder.profilePic);
                } else {
                    profileHolder.profilePic.setImageResource(R.drawable.ic_nav_profile);
                }

                // not logged in, hide 3 dots pop up menu
                if(!PrefsActivity.getUserLoggedInStatus(mContext)){
                    profileHolder.popUpButton.setVisibility(View.GONE);
                } else {
                    profileHolder.popUpButton.setVisibility(View.VISIBLE);
                }
        }
    }

    /**
     * Holds the profile row's views. It sends row taps to the selection callback and handles the
     * three-dots button itself through onClick.
     */
    public class ViewHolderProfile extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView profileName;
        private TextView mbtiType;
        private TextView enneagramType;
        private TextView commentCount;
        private TextView voteCount;
        private TextView favoritesCount;
        private TextView profileDescription;
        private ImageView commentIcon;
        private ImageView voteIcon;
        private ImageView favoritesIcon;
        private ImageView profilePic;
        private ImageView checkmarkMBTI;
        private ImageView checkmarkEnneagram;
        private ImageButton popUpButton;

        ViewHolderProfile(View v) {
            super(v);

            profileName = v.findViewById(R.id.tvProfile);
            mbtiType = v.findViewById(R.id.tvProfileType);
            enneagramType = v.findViewById(R.id.tvProfileTypeSecondary);
            commentCount = v.findViewById(R.id.tvComments);
            voteCount = v.findViewById(R.id.tvVotes);
            favoritesCount = v.findViewById(R.id.tvFavorites);
            profileDescription = v.findViewById(R.id.tvDesc);
            commentIcon = v.findViewById(R.id.ivComments);
            voteIcon = v.findViewById(R.id.ivVotes);
            favoritesIcon = v.findViewById(R.id.ivFavorites);
            profilePic = v.findViewById(R.id.ivProf);
            checkmarkEnneagram = v.findViewById(R.id.ivCheckVoteEnneagram);
            checkmarkMBTI = v.findViewById(R.id.ivCheckVoteMBTI);

            popUpButton = v.findViewById(R.id.ibPopUp);
            // The button uses the holder as its listener, so its clicks land in onClick below,
            // separate from the tap on the whole row.
            popUpButton.setOnClickListener(this);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is read at click time rather than stored at bind, so it
                    // stays correct after items move; a tap while the list is updated has none.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    MbtiProfile profile = getItem(pos);
                    Log.d(TAG, String.valueOf(profile.pdb_public_access));
                    Log.d(TAG, String.valueOf(profile.pdb_comment_access));
                    // don't open profiles restricted to friends only
                    if (profile.pdb_public_access == 1) {
                        // Passes the current adapter position together with the item, so the
                        // receiver gets both.
                        mProfileCallback.onProfileSelected(pos, profile);
                    } else
                        Toast.makeText(mContext, "This profile is restricted to friends only", Toast.LENGTH_SHORT).show();
                }
            });
    }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ibPopUp) {
                // As with the row tap, the position is read at the moment of the tap, and the
                // press is ignored if the row has none.
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Saved so that the rename and wiki dialogs, which get this adapter as their
                // listener, update this row when they call back.
                mLastPosition = pos;
                // p is final so that the menu handler and the network callbacks below act on this
                // exact profile object.
                final MbtiProfile p = getItem(pos);
                PopupMenu popup = new PopupMenu(mContext, v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.reportAs:
                                new ReportChoiceDialog(mContext, "profile", p.id).show();
                                return true;
                            case R.id.addWiki:
                                new EditProfileWikiDialog(mContext, p, PortraitListAdapter.this).show();
                                return true;
                            case R.id.editItem:
                                new EditProfileNameDialog(mContext, p, PortraitListAdapter.this).show();
                                return true;
                            // pinProfile with type 0 pins the profile to the top; type 1 clears
                            // the pin.
                            case R.id.pinToTop:
                                pinProfile(p, 0);
                                return true;
                            case R.id.clearPin:
                                pinProfile(p,1);
                                return true;
                            case R.id.addFavorite:
                                // remove from favorites
                                if (p.is_watching > 0) {
                                    RestClient.get(mContext).setUserWatching(PrefsActivity.getLoggedInUserId(mContext), p.id).enqueue(new Callback<Boolean>() {
                                        @Override
                                        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                                            // The local flag and count change only after the
                                            // server confirms, so a failed request leaves the row
                                            // as it was.
                                            if(response.isSuccessful()){
                                                p.is_watching = 0;
                                                p.watch_count--;
                                                notifyDataSetChanged();
                                            } else {
                                                ErrorUtils.handleError(response, mContext, TAG );
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Boolean> call, Throwable t) {
                                            ErrorUtils.handleFailure(t, mContext, null, TAG);

                                        }
                                    });
                                }
                                // add to favorites
                                if (p.is_watching == 0) {
                                    RestClient.get(mContext).setUserWatching(PrefsActivity.getLoggedInUserId(mContext), p.id).enqueue(new Callback<Boolean>() {
                                        @Override
                                        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                                            if(response.isSuccessful()){
                                                p.is_watching = 1;
                                                p.watch_count++;
                                                notifyDataSetChanged();
                                            } else {
                                                ErrorUtils.handleError(response, mContext, TAG);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Boolean> call, Throwable t) {
                                            ErrorUtils.handleFailure(t, mContext, null, TAG);
                                        }
                                    });
                                }
                                return true;
                            case R.id.action_credits:
                                new PortraitCreditsDialog(mContext, p).show();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                // The menu is inflated and shown first; the visibility and title changes below are
                // then made on the same Menu object.
                popup.inflate(R.menu.pop_up_edit);
                popup.show();
                // hide options if not allowed
                Menu menu = popup.getMenu();
                final MenuItem report = menu.findItem(R.id.reportAs);
                MenuItem addWiki = menu.findItem(R.id.addWiki);
                MenuItem editProfileName = menu.findItem(R.id.editItem);
                MenuItem pinToTopItem = menu.findItem(R.id.pinToTop);
                MenuItem clearPinItem = menu.findItem(R.id.clearPin);
                MenuItem addFavoriteItem = menu.findItem(R.id.addFavorite);
                MenuItem changeGroupItem = menu.findItem(R.id.changeGroup);
                MenuItem creditsItem = menu.findItem(R.id.action_credits);

                // MenuHelper decides each item's visibility from the chosen profile. Rename and
                // wiki share one check, and the change-group item is always hidden in this list.
                MenuHelper mh = new MenuHelper(mContext);
                mh.setProfile(p);
                clearPinItem.setVisible(mh.canShowClearPin());
                pinToTopItem.setVisible(mh.canShowPinToTop());
                addWiki.setVisible(mh.canShowModification());
                editProfileName.setVisible(mh.canShowModification());
                report.setVisible(mh.canShowReport());
                addFavoriteItem.setVisible(mh.canShowFavorites());
                creditsItem.setVisible(mh.canShowCredits());

                changeGroupItem.setVisible(false);

                // The favorite item reads "add" when is_watching is 0 and "remove" otherwise,
                // matching the branch its click takes.
                if (p.is_watching == 0) {
                    addFavoriteItem.setTitle(mContext.getString(R.string.favorites_add));
                } else {
                    addFavoriteItem.setTitle(mContext.getString(R.string.favorites_remove));
                }
            }
        }
    }

    @Override
    public void updateProfileName(String name) {
        MbtiProfile p = getItem(mLastPosition);
        p.mbti_profile = name;
        notifyDataSetChanged();
    }

    @Override
    public void updateProfileDisplayOrder(int profileId, int pinned) {
        // n/a here
    }

    @Override
    public void updateProfileWiki(String wiki) {
        MbtiProfile p = getItem(mLastPosition);
        p.wiki_description = wiki;
        notifyDataSetChanged();
    }

    // clears pin or pins to top
    private void pinProfile(final MbtiProfile profile, int type) {
        // The response body is the new display_order. It is written to the pinned profile and
        // then passed on to the owner of the list, which handles any reordering.
        RestClient.get(mContext).pinProfile(profile.id, type).enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                // A missing body is handled like an error response, so a null is never unboxed
                // into display_order.
                if (response.isSuccessful() && response.body() != null) {
                    profile.display_order = response.body();
                    mProfileUpdateCallback.updateProfileDisplayOrder(profile.id, profile.display_order);
                } else {
                    ErrorUtils.handleError(response, mContext, TAG);
                }
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                ErrorUtils.handleFailure(t, mContext, null, TAG);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView asks for no rows.
        return (null == mList ? 0 : mList.size());
    }

    /**
     * No bounds check is made here; an index outside 0 to size - 1 throws from List.get.
     */
    public MbtiProfile getItem(int position) {
        return mList.get(position);
    }

    /**
     * Description and divider rows each read their text from a view with id tvText in their own
     * layouts. No click listener is attached, so a tap on them never reaches the selection
     * callback.
     */
    public class ViewHolderDescription extends RecyclerView.ViewHolder {
        private TextView description;

        ViewHolderDescription(View v) {
            super(v);
            description = v.findViewById(R.id.tvText);
            v.setOnClickListener(null);
        }
    }

    /**
     * Same layout pattern as the description holder, with divider_title bound into tvText.
     */
    public class ViewHolderTitle extends RecyclerView.ViewHolder {
        private TextView title;

        ViewHolderTitle(View v) {
            super(v);
            title = v.findViewById(R.id.tvText);
            v.setOnClickListener(null);
        }
    }
}
