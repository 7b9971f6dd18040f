/*
 * Shows a home screen list where each MbtiProfile row is drawn as one of four row kinds: a
 * trending header, a featured section header, a plain profile, or a featured profile with a wiki
 * description. getItemViewType picks the kind from the item's is_featured value, its position and
 * the hasFeaturedProfile flag. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it from the same item. Profile rows load their pictures with Picasso and
 * report taps through OnProfileSelectedListener with the tapped row's current position.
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

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnProfileSelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.utility.CircularTransform;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row kinds returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder, so the three must agree on these values.
     */
    private final static int TYPE_TRENDING = 0;
    private final static int TYPE_FEATURED = 1;
    private final static int TYPE_PROFILE = 2;
    private final static int TYPE_FEATURED_PROFILE = 3;
    /**
     * The context is used to inflate rows and to read the vote indicator preference on every bind.
     */
    private Context mContext;
    /**
     * The adapter reads this list directly and does not copy it, so any change to it must be
     * followed by a matching notify call.
     */
    private List<MbtiProfile> mList;
    /**
     * When true, the item at position 0 is drawn as the featured profile, unless its is_featured
     * value marks it as a header.
     */
    private boolean hasFeaturedProfile;
    /**
     * Receives the position and profile of each tapped profile row, whether plain or featured.
     */
    private final OnProfileSelectedListener mProfileCallback;

    public HomeAdapter(Context mContext, List<MbtiProfile> mList, OnProfileSelectedListener profileCallback, boolean hasFeaturedProfile) {
        this.mContext = mContext;
        this.mList = mList;
        this.mProfileCallback = profileCallback;
        this.hasFeaturedProfile = hasFeaturedProfile;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A featured profile uses the same ViewHolderProfile as a plain one, only with a different
        // layout, so its holder fields may be null where that layout lacks a view. Any unknown
        // type falls back to a plain profile row.
        RecyclerView.ViewHolder holder = null;
        View view = null;
        switch (viewType) {
            case TYPE_TRENDING:
                view = LayoutInflater.from(mContext).inflate(R.layout.row_home_list_trending, parent, false);
                holder = new ViewHolderTrending(view);
                break;
            case TYPE_FEATURED:
                view = LayoutInflater.from(mContext).inflate(R.layout.row_home_list_featured, parent, false);
                holder = new ViewHolderFeatured(view);
                break;
            case TYPE_PROFILE:
                view = LayoutInflater.from(mContext).inflate(R.layout.row_home_list, parent, false);
                holder = new ViewHolderProfile(view);
                break;
            case TYPE_FEATURED_PROFILE:
                view = LayoutInflater.from(mContext).inflate(R.layout.row_home_list_featured_profile, parent, false);
                holder = new ViewHolderProfile(view);
                break;
            default:
                view = LayoutInflater.from(mContext).inflate(R.layout.row_home_list, parent, false);
                holder = new ViewHolderProfile(view);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is computed again here instead of being read from the holder, so it must match
        // the type the holder was created with; both come from getItemViewType for the same
        // position.
        int type = getItemViewType(position);
        MbtiProfile model = getItem(position); // gets profile for that position
        switch (type) {
            case TYPE_TRENDING:
                ViewHolderTrending trendingHolder = (ViewHolderTrending) holder;
                trendingHolder.title.setText(R.string.trending_profiles);
                break;
            case TYPE_FEATURED:
                ViewHolderFeatured featuredHolder = (ViewHolderFeatured) holder;
                // Header rows reuse MbtiProfile items, and the featured header takes its text from
                // featured_title.
                featuredHolder.title.setText(model.featured_title);
                break;
            case TYPE_PROFILE:
            case TYPE_FEATURED_PROFILE:
                ViewHolderProfile profileHolder = (ViewHolderProfile) holder;
                // profile name
                profileHolder.profileName.setText(model.mbti_profile);

                // profile sub category
                profileHolder.subCategory.setText(model.subcategory);

                // Only plain profile rows show vote checkmarks; the featured profile row leaves
                // them as its layout sets them.
                if (type != TYPE_FEATURED_PROFILE) {
                    // if the "show vote indicators" settings is toggled to no
                    // then don't show any kind of vote
                    if (!PrefsActivity.getShowVoteIndicators(mContext)) {
                        // The MBTI checkmark is set INVISIBLE so it keeps its space, while the
                        // enneagram checkmark is set GONE so it collapses.
                        profileHolder.checkmarkMBTI.setVisibility(View.INVISIBLE);
                        profileHolder.checkmarkEnneagram.setVisibility(View.GONE);
                    } else {
                        // A non-empty myValue other than XXXX counts as an MBTI vote. Any
                        // non-empty enneagram_vote counts as an enneagram vote.
                        if (model.myValue.length() > 0 && !model.myValue.equals("XXXX")) {
                            profileHolder.checkmarkMBTI.setVisibility(View.VISIBLE);
                        } else {
                            profileHolder.checkmarkMBTI.setVisibility(View.INVISIBLE);
                        }
                        if (model.enneagram_vote.length() > 0) {
                            profileHolder.checkmarkEnneagram.setVisibility(View.VISIBLE);
                        } else {
                            profileHolder.checkmarkEnneagram.setVisibility(View.GONE);
                        }
                    }
                }

                if (type == TYPE_FEATURED_PROFILE) {
                    // wiki description
                    profileHolder.wikiDescription.setText(model.wiki_description);
                }

                // profile type
                if (model.mostCommonValue.length() > 4) {
                    // A value longer than four characters always puts its first four characters in
                    // the MBTI view.
                    profileHolder.mbtiType.setText(model.mostCommonValue.substring(0,4));
                    profileHolder.mbtiType.setVisibility(View.VISIBLE);
                    // Only a value of exactly eight characters also has an enneagram part, taken
                    // from index 5 to 7 so index 4 is skipped; for example "INTJ 5w4" shows INTJ
                    // and 5w4. A value of five to seven characters shows only its first four
                    // characters.
                    if (model.mostCommonValue.length() == 8) {
                        profileHolder.enneagramType.setText(model.mostCommonValue.substring(5,8));
                        profileHolder.enneagramType.setVisibility(View.VISIBLE);
                    } else {
                        profileHolder.mbtiType.setText(model.mostCommonValue.substring(0,4));
                        profileHolder.enneagramType.setVisibility(View.GONE);
                    }
                } else if (model.mostCommonValue.length() == 4) {
                    // Exactly four characters means an MBTI type with no enneagram.
                    profileHolder.mbtiType.setText(model.mostCommonValue.substring(0,4));
                    profileHolder.mbtiType.setVisibility(View.VISIBLE);
                    profileHolder.enneagramType.setVisibility(View.GONE);
                } else if (model.mostCommonValue.length() == 3) {
                    // Exactly three characters means only an enneagram. The MBTI view stays
                    // INVISIBLE so it keeps its place in the layout.
                    profileHolder.mbtiType.setVisibility(View.INVISIBLE);
                    profileHolder.enneagramType.setText(model.mostCommonValue);
                    profileHolder.enneagramType.setVisibility(View.VISIBLE);
                } else {
                    // An empty value, or one of one or two characters, shows neither type.
                    profileHolder.mbtiType.setVisibility(View.INVISIBLE);
                    profileHolder.enneagramType.setVisibility(View.GONE);
                }

                // profile pic
                if (type == TYPE_FEATURED_PROFILE) {
                    // For the featured row, an empty URL starts no load, so the picture already in
                    // the view stays as it is.
                    if (model.profile_image_url.length() > 0) {
                        Picasso.get().load(model.profile_image_url)
                                .placeholder(R.drawable.ic_nav_profile)
                                .transform(new CircularTransform())
                                .error(R.drawable.ic_nav_profile)
                                .transform(new CircularTransform())
                                .into(profileHolder.profilePic);
                    }
                } else {
                    // Plain profiles always start a load; an empty URL loads nothing, so the
                    // launcher icon placeholder shows.
                    Picasso.get().load(model.profile_image_url.length() > 0 ? model.profile_image_url : null)
                            .placeholder(R.mipmap.ic_launcher)
                            .transform(new CircularTransform())
                            .error(R.mipmap.ic_launcher)
                            .transform(new CircularTransform())
                            .into(profileHolder.profilePic);
                }

                // category pic
                // on every profile set a image for the category
                if (model.category.length() > 0) {
                    // The category image address is built from the category string plus ".png".
                    Picasso.get().load("https://www.personality-database.com/category_images/" + model.category + ".png").into(profileHolder.categoryPic);
                } else {
                    // Loading nothing clears the picture a recycled row had.
                    Picasso.get().load((String) null).into(profileHolder.categoryPic);
                }
                break;
        }
    }

    /**
     * On a featured-home list, a profile at position 0 is the featured profile; -1 marks a featured
     * section header, -2 the trending header, and anything else a profile.
     */
    @Override
    public int getItemViewType(int position) {
        MbtiProfile myObject = getItem(position); // get the current object
        // The featured profile check comes first, but it needs is_featured >= 0, so a header
        // placed at position 0 is still drawn as a header.
        if (hasFeaturedProfile && position == 0 && myObject.is_featured >= 0) {
            return TYPE_FEATURED_PROFILE;
        } else if (myObject.is_featured == -1) {
            return TYPE_FEATURED;
        } else if (myObject.is_featured == -2) {
            return TYPE_TRENDING;
        } else {
            return TYPE_PROFILE;
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, just as List.get does.
     */
    public MbtiProfile getItem(int location) {
        return mList.get(location);
    }

    public class ViewHolderTrending extends RecyclerView.ViewHolder {
        private TextView title;

        ViewHolderTrending(View view) {
            super(view);
            title = view.findViewById(R.id.tvTitle);
            // Header rows are given no click listener, so tapping them does nothing.
            view.setOnClickListener(null);
        }
    }

    public class ViewHolderFeatured extends RecyclerView.ViewHolder {
        private TextView title;

        ViewHolderFeatured(View view) {
            super(view);
            title = view.findViewById(R.id.tvTitle);
            view.setOnClickListener(null);
        }
    }

    public class ViewHolderProfile extends RecyclerView.ViewHolder {
        private TextView wikiDescription;
        private TextView profileName;
        private TextView subCategory;
        private TextView mbtiType;
        private TextView enneagramType;
        private ImageView profilePic;
        private ImageView categoryPic;
        private ConstraintLayout container;
        private ImageView checkmarkMBTI;
        private ImageView checkmarkEnneagram;

        ViewHolderProfile(View view) {
            super(view);
            wikiDescription = view.findViewById(R.id.tvWiki);
            profileName = view.findViewById(R.id.tvProf);
            subCategory = view.findViewById(R.id.tvSub);
            mbtiType = view.findViewById(R.id.tvProfileType);
            enneagramType = view.findViewById(R.id.tvProfileTypeSecondary);
            profilePic = view.findViewById(R.id.ivProf);
            categoryPic = view.findViewById(R.id.ivCategory);
            container = view.findViewById(R.id.rlHome);
            checkmarkEnneagram = view.findViewById(R.id.ivCheckVoteEnneagram);
            checkmarkMBTI = view.findViewById(R.id.ivCheckVoteMBTI);


            // The listener is set once for each holder, and it reads the position when the tap
            // happens. A recycled holder therefore reports the row it shows at that moment.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is NO_POSITION while a row is being removed or relaid
                    // out; such a tap is ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    MbtiProfile item = getItem(position);
                    mProfileCallback.onProfileSelected(position, item);
                }
            });
        }
    }
}
