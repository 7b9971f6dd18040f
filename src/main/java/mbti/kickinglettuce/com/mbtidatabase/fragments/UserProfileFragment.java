/*
 * Shows one community member's profile, filled in from a single getUserInfo request, and lets the
 * viewer act on it. onActivityCreated reads the user id and name from the activity's intent, hides
 * every section, shows a loading layout and then fills the views when the request returns. The
 * host activity must implement the three listener interfaces; through them it receives the toolbar
 * text, the tab labels and the friend list. When the profile belongs to the logged-in user,
 * setPDBLayout builds a settings area with toggles that each send one request. The options menu
 * opens an edit dialog for one's own profile or toggles ignoring another user. Changes to the
 * favorite or PDB state are reported back through a shared result Intent.
 */
package mbti.kickinglettuce.com.mbtidatabase.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnFriendListReady;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.model.User;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;
import mbti.kickinglettuce.com.mbtidatabase.utility.CircularTransform;
import mbti.kickinglettuce.com.mbtidatabase.utility.DateConvert;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserProfileFragment extends Fragment {
    /**
     * Log tag passed to ErrorUtils with every failed response or call.
     */
    private final String TAG = UserProfileFragment.class.getSimpleName();

    /**
     * Profile owner, read from the "user_id" extra; comparing it with the logged-in id decides
     * which controls exist.
     */
    private int            userId;
    private String         userName;
    /**
     * One result Intent shared by every handler that calls setResult, so extras such as
     * "favorite_status" added earlier are still present when a later result is set.
     */
    private Intent         intent;
    /**
     * Holds the dialog returned by MbtiProfile.getSingleProfile so onDetach can dismiss it; stays
     * null until the PDB link is tapped.
     */
    private ProgressDialog progressDialog = null;

    private UserProfileToolbarListener mToolbarCallback;
    private TabUpdateListener          mTabNameCallback;
    private OnFriendListReady          mFriendsCallback;

    /**
     * Last known profile text, cached from getUserInfo and overwritten on each submit, so the edit
     * dialog opens already filled in.
     */
    private String          mBio, mHometown, mDiscordTag, mEnneatype;
    /**
     * True once the loaded reputation meets the server's minimum and a Discord invite is stored;
     * decides whether the dialog shows the Discord fields.
     */
    private boolean         showDiscord = false;
    /**
     * Local copy of the ignore state, flipped after each successful toggle so the menu icon
     * alternates.
     */
    private boolean         isIgnored   = false;
    /**
     * Stored by onPrepareOptionsMenu; stays null until the menu has been prepared.
     */
    private MenuItem        ignore;
    private ProgressBar     contributionProgress, standingProgress;
    private TextView        tvStandingTitle, tvContributionTitle, tvStandingDetails, tvContributionDetails;
    private TextView        tvBio;
    private LinearLayout    llBioContainer;
    private Button          bPDB, bPDBLink;
    private LinearLayout    llPDBContainer, llPDBCreate, llPDBActivate, llPDBDeactivate, llPDBSettings;

    /**
     * setHasOptionsMenu must be called or the menu callbacks below never run for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_user_profile, parent, false);
    }

    /**
     * The casts throw ClassCastException unless the activity implements all three interfaces; a
     * non-Activity context leaves the callbacks null.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mToolbarCallback = (UserProfileToolbarListener) context;
            mTabNameCallback = (TabUpdateListener) context;
            mFriendsCallback = (OnFriendListReady) context;
        }
    }

    /**
     * Clearing the callbacks lets late network responses see null instead of a detached activity;
     * the profile dialog is dismissed so it does not outlive the host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mToolbarCallback = null;
        mFriendsCallback = null;
        mTabNameCallback = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Looks up every view through the activity, hides each section, then wires the click handlers
     * that depend on whose profile this is, and finally starts the profile request whose callback
     * reveals the sections that have data.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        intent = new Intent();
        // Assumes the launching intent carries extras; with no extras, getExtras returns null and
        // the next line throws.
        Bundle extras = getActivity().getIntent().getExtras();
        userId = extras.getInt("user_id");
        userName = extras.getString("username");

        llPDBContainer = getActivity().findViewById(R.id.pdbSubcategoryContainer);
        llPDBCreate = getActivity().findViewById(R.id.pdbSubcategoryContainerCreate);
        llPDBActivate = getActivity().findViewById(R.id.pdbSubcategoryContainerReactivate);
        llPDBDeactivate = getActivity().findViewById(R.id.pdbSubcategoryContainerDeactivate);
        llBioContainer = getActivity().findViewById(R.id.bioContainer);
        llPDBSettings = getActivity().findViewById(R.id.pdbSubcategoryContainerSettings);

        standingProgress = getActivity().findViewById(R.id.progressBarLevel);
        tvStandingTitle = getActivity().findViewById(R.id.tvProgress_layout);
        contributionProgress = getActivity().findViewById(R.id.progressBarContribution);
        tvContributionTitle = getActivity().findViewById(R.id.tvContribution_layout);
        tvStandingDetails = getActivity().findViewById(R.id.tvStandingDetails);
        tvContributionDetails = getActivity().findViewById(R.id.tvContributionsDetails);

        // All sections begin hidden so that only those the server returns usable data for become
        // visible.
        llPDBContainer.setVisibility(View.GONE);
        llPDBCreate.setVisibility(View.GONE);
        llPDBActivate.setVisibility(View.GONE);
        llBioContainer.setVisibility(View.GONE);
        llPDBDeactivate.setVisibility(View.GONE);
        llPDBSettings.setVisibility(View.GONE);
        standingProgress.setVisibility(View.GONE);
        tvStandingTitle.setVisibility(View.GONE);
        contributionProgress.setVisibility(View.GONE);
        tvContributionTitle.setVisibility(View.GONE);
        tvStandingDetails.setVisibility(View.GONE);
        tvContributionDetails.setVisibility(View.GONE);

        // Loading layout stays visible until getUserInfo returns or the PDB request succeeds.
        final LinearLayout pDialog = getActivity().findViewById(R.id.userProfileProgressLayout);
        pDialog.setVisibility(View.VISIBLE);

        bPDBLink = getActivity().findViewById(R.id.bPDBLink);
        bPDB = getActivity().findViewById(R.id.bPDB);
        bPDB.setVisibility(View.GONE);
        // Sends setPDBStatus for the profile owner; on success it hides the loader, marks the
        // result OK and rebuilds the PDB area from the User in the response body.
        bPDB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                pDialog.setVisibility(View.VISIBLE);
                RestClient.get(getActivity()).setPDBStatus(userId, 1).enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                        if (response.isSuccessful() && getActivity() != null) {
                            pDialog.setVisibility(View.GONE);
                            // Setting RESULT_OK tells the calling screen that the profile changed.
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            setPDBLayout(response.body());
                        } else {
                            ErrorUtils.handleError(response, getActivity(), TAG);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                        ErrorUtils.handleFailure(t, getActivity(), null, TAG);
                    }
                });
            }
        });

        tvBio = getActivity().findViewById(R.id.tvBio);
        tvBio.setVisibility(View.GONE);

        final ImageView ivProfile = getActivity().findViewById(R.id.ivProfile);
        ivProfile.setVisibility(View.INVISIBLE);
        // Only on one's own profile does tapping the picture show the notice; others get no
        // listener.
        if (userId == PrefsActivity.getLoggedInUserId(getActivity())) {
            ivProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(), "Sorry, we do not yet have the ability to change profile pictures!  Currently, it is tied into your Google account.", Toast.LENGTH_LONG).show();
                }
            });
        }
        final ImageView ivCat = getActivity().findViewById(R.id.ivCategory);
        ivCat.setVisibility(View.INVISIBLE);
        final TextView tvJoined = getActivity().findViewById(R.id.tvJoined);
        tvJoined.setVisibility(View.INVISIBLE);
        final TextView tvType = getActivity().findViewById(R.id.tvType);
        tvType.setVisibility(View.INVISIBLE);
        final TextView tvUserContributionTitle = getActivity().findViewById(R.id.tvContribution);
        tvUserContributionTitle.setVisibility(View.INVISIBLE);
        final TextView tvUserStandingTitle = getActivity().findViewById(R.id.tvStanding);
        tvUserStandingTitle.setVisibility(View.INVISIBLE);

        final TextView tvUsername = getActivity().findViewById(R.id.tvUsername);
        tvUsername.setText(userName);
        tvUsername.setVisibility(View.INVISIBLE);
        final TextView tvLogin = getActivity().findViewById(R.id.tvLogin);
        tvLogin.setVisibility(View.GONE);
        final TextView tvLikeCount = getActivity().findViewById(R.id.tvLikeCount);
        tvLikeCount.setVisibility(View.INVISIBLE);
        final ImageView ivHeart = getActivity().findViewById(R.id.ivHeart);
        ivHeart.setVisibility(View.INVISIBLE);
        // The heart is tappable only for a logged-in viewer looking at someone else's profile.
        if (PrefsActivity.getLoggedInUserId(getActivity()) != userId && PrefsActivity.getUserLoggedInStatus(getActivity())) {
            ivHeart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the count currently on screen so the server's new count shows which
                    // way the toggle went.
                    final int currentCount = Integer.parseInt(tvLikeCount.getText().toString());
                    RestClient.get(getActivity()).favoriteUser(userId).enqueue(new Callback<Integer>() {
                        @Override
                        public void onResponse(@NonNull Call<Integer> call, @NonNull Response<Integer> response) {
                            if (response.isSuccessful()) {
                                tvLikeCount.setText(response.body().toString());
                                // A drop means the favorite was removed: for example, showing 5
                                // and receiving 4 gives the outline icon and favorite_status 0,
                                // while receiving 6, or an equal count, gives the filled heart and
                                // 1.
                                if (currentCount > response.body()) {
                                    ivHeart.setImageResource(R.drawable.ic_heart_outline);
                                    intent.putExtra("favorite_status", 0);
                                } else {
                                    ivHeart.setImageResource(R.drawable.ic_heart);
                                    intent.putExtra("favorite_status", 1);
                                }

                                // The activity may be gone by the time the response arrives, so
                                // setResult is guarded.
                                if (getActivity() != null) {
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                }
                            } else {
                                ErrorUtils.handleError(response, getActivity(), TAG);
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<Integer> call, @NonNull Throwable t) {
                            ErrorUtils.handleFailure(t, getActivity(), null, TAG);
                        }
                    });
                }
            });
        }

        // Main load; everything that depends on the user's data is shown from this callback.
        RestClient.get(getActivity()).getUserInfo(userId, userId).enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                // The null checks skip all view work when the fragment was detached while the
                // request was in flight.
                if (getActivity() != null) {
                    pDialog.setVisibility(View.GONE);
                }
                if (response.isSuccessful()) {
                    if (getActivity() != null) {
                        llBioContainer.setVisibility(View.VISIBLE);
                        tvLikeCount.setVisibility(View.VISIBLE);
                        ivHeart.setVisibility(View.VISIBLE);
                        ivProfile.setVisibility(View.VISIBLE);
                        tvUsername.setVisibility(View.VISIBLE);

                        final User user = response.body();
                        // A bar is shown only for a value within 0 to 100; for example -1 leaves
                        // the standing bar, title and details hidden.
                        if (user.standing_progress >= 0 && user.standing_progress <= 100) {
                            standingProgress.setProgress(user.standing_progress);
                            standingProgress.setVisibility(View.VISIBLE);
                            tvStandingTitle.setVisibility(View.VISIBLE);
                            tvStandingDetails.setVisibility(View.VISIBLE);
                            tvStandingDetails.setText(user.standing_details);
                        }
                        if (user.contribution_progress >= 0 && user.contribution_progress <= 100) {
                            contributionProgress.setProgress(user.contribution_progress);
                            contributionProgress.setVisibility(View.VISIBLE);
                            tvContributionTitle.setVisibility(View.VISIBLE);
                            tvContributionDetails.setVisibility(View.VISIBLE);
                            tvContributionDetails.setText(user.contribution_details);
                        }

                        if (mToolbarCallback != null) {
                            mToolbarCallback.onUpdateToolbar(user.username, user.hometown);
                        }

                        // Builds the PDB area only after the bars so that the owner-only sections
                        // reflect the fetched flags.
                        setPDBLayout(user);

                        // The ignored state is applied only if onPrepareOptionsMenu has already
                        // stored the menu item; otherwise the icon and isIgnored keep their
                        // defaults.
                        if (ignore != null) {
                            if (user.is_ignored > 0) {
                                ignore.setIcon(R.drawable.ic_do_not_red);
                                isIgnored = true;
                            }
                        }
                        // Any positive pdb_subcategory shows a link that opens that profile in a
                        // dialog, kept in progressDialog for onDetach.
                        if (user.pdb_subcategory > 0) {
                            bPDBLink.setVisibility(View.VISIBLE);
                            bPDBLink.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    progressDialog = MbtiProfile.getSingleProfile(user.pdb_subcategory, getActivity(), getActivity());
                                }
                            });
                        }

                        // For example reputation 50 against a minimum of 100 hides Discord editing
                        // even when an invite is stored; an empty invite hides it at any
                        // reputation.
                        showDiscord = user.reputation >= user.discord_reputation_minimum && PrefsActivity.getDiscordInvite(getActivity()).length() > 0;
                        // Cached so the edit dialog can prefill these fields without another
                        // request.
                        mBio = user.bio;
                        mHometown = user.hometown;
                        mDiscordTag = user.discord_tag;
                        mEnneatype = user.user_enneatype;

                        if (user.friends != null && user.friends.size() > 0) {
                            mFriendsCallback.updateFriendList(user.friends);
                        }
                        // The category image address is built from the category name; the launcher
                        // icon serves as both placeholder and error image, and tapping it shows
                        // the name in a short message.
                        if (user.favorite_cat != null && user.favorite_cat.length() > 0) {
                            Picasso.get().load("https://www.appserver.example/category_images/" + user.favorite_cat + ".png").error(R.mipmap.ic_launcher).placeholder(R.mipmap.ic_launcher).into(ivCat);
                            ivCat.setVisibility(View.VISIBLE);

                            ivCat.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.favorite_cat_to_vote) + " " + user.favorite_cat, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        // DateConvert.format turns the raw creation date into the text on the
                        // second line under the joined label.
                        if (user.create_date != null && user.create_date.length() > 0) {
                            String formattedDate = DateConvert.format(getActivity(), user.create_date);
                            tvJoined.setText(String.format("%s\n%s", getResources().getString(R.string.joined_community), formattedDate));
                            tvJoined.setVisibility(View.VISIBLE);
                        }
                        // Empty values and the literal "0000-00-00" leave the last-activity line
                        // hidden.
                        if (user.last_login != null && user.last_login.length() > 0 && !user.last_login.equals("0000-00-00")) {
                            try {
                                // The stored time is read as UTC so that getTime gives the correct
                                // instant for DateConvert.dateConvert to format.
                                SimpleDateFormat dbDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                dbDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date parsed = dbDate.parse(user.last_login);
                                dbDate.setTimeZone(TimeZone.getDefault());
                                String formattedDate = DateConvert.dateConvert(parsed.getTime());
                                String activityDate = getResources().getString(R.string.last_activity) + "\n" + formattedDate;
                                tvLogin.setText(activityDate);
                            } catch (ParseException e) {
                                String activityDate = getResources().getString(R.string.last_activity) + "\n" + user.last_login;
                                tvLogin.setText(activityDate);
                            }
                            tvLogin.setVisibility(View.VISIBLE);
                        }
                        // The literal "XXXX" is treated like an empty type and keeps the type
                        // label hidden.
                        if (user.user_mbti != null && user.user_mbti.length() > 0 && !user.user_mbti.equals("XXXX")) {
                            tvType.setText(user.user_mbti);
                            tvType.setVisibility(View.VISIBLE);
                        }
                        if (user.standing_title != null && user.standing_title.length() > 0) {
                            String title = user.standing_title;
                            tvUserStandingTitle.setText(title);
                            tvUserStandingTitle.setVisibility(View.VISIBLE);
                        }
                        if (user.contribution_title != null && user.contribution_title.length() > 0) {
                            String title = user.contribution_title;
                            tvUserContributionTitle.setText(title);
                            tvUserContributionTitle.setVisibility(View.VISIBLE);
                        }
                        // The bio view is always shown after a successful load; an empty bio gets
                        // a prompt only on one's own profile and is otherwise left with the
                        // layout's text.
                        tvBio.setVisibility(View.VISIBLE);
                        if (user.bio != null && user.bio.length() > 0) {
                            tvBio.setText(user.bio);
                        } else {
                            if (userId == PrefsActivity.getLoggedInUserId(getActivity())) {
                                tvBio.setText("Click EDIT to Add a Bio and Hometown and More");
                            }
                        }
                        // This count is what the heart handler later parses with Integer.parseInt,
                        // so it must stay a plain integer string.
                        tvLikeCount.setText(String.valueOf(user.user_like_count));
                        // The filled heart reflects the server's favorited flag only for a
                        // logged-in viewer; otherwise the layout's default image stays.
                        if (PrefsActivity.getUserLoggedInStatus(getActivity())) {
                            if (user.favorited > 0) ivHeart.setImageResource(R.drawable.ic_heart);
                        }
                        // Picasso throws IllegalArgumentException for an empty path, so the catch
                        // loads a default server image into the same circular frame.
                        try {
                            Picasso.get().load(user.pic_path).error(R.drawable.ic_nav_profile).placeholder(R.drawable.ic_nav_profile).transform(new CircularTransform()).into(ivProfile);
                        } catch (IllegalArgumentException iae) {
                            //default image
                            Picasso.get().load("https://api.appserver.example/profile_images/0.png").error(R.drawable.ic_nav_profile).placeholder(R.drawable.ic_nav_profile).transform(new CircularTransform()).into(ivProfile);
                        }

                        //Update the Tabs' Text with the appropriate counts
                        mTabNameCallback.onUpdateTabNames(1, getResources().getString(R.string.tab_favorites) + "\n" + "(" + user.favorites_count + ")");
                        // Tab indexes 1 to 3 each get the resource label, a newline and the count
                        // in parentheses; for example a profile_count of 7 gives the second tab a
                        // second line of (7).
                        mTabNameCallback.onUpdateTabNames(2, getResources().getString(R.string.tab_added) + "\n" + "(" + user.profile_count + ")");
                        mTabNameCallback.onUpdateTabNames(3, getResources().getString(R.string.tab_votes) + "\n" + "(" + user.vote_count + ")");
                    }
                } else {
                    ErrorUtils.handleError(response, getActivity(), TAG);
                }
            }

            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                // The loading layout is passed along so the failure handler can deal with it.
                ErrorUtils.handleFailure(t, getActivity(), pDialog, TAG);
            }
        });
    }

    /**
     * Rebuilds the owner-only PDB area from a User; called after the initial load and again after
     * the status button's request, so it hides all five sections first and shows only the ones
     * that match the current state.
     */
    private void setPDBLayout(User user) {
        llPDBContainer.setVisibility(View.GONE);
        llPDBCreate.setVisibility(View.GONE);
        llPDBActivate.setVisibility(View.GONE);
        llPDBDeactivate.setVisibility(View.GONE);
        llPDBSettings.setVisibility(View.GONE);

        // Another user's profile leaves every PDB section hidden and the status button hidden.
        if (userId == PrefsActivity.getLoggedInUserId(getActivity())) {
            bPDB.setVisibility(View.VISIBLE);

            // A positive pdb_subcategory means the owner already has one: settings are shown, and
            // whether it is active picks the activate or deactivate section.
            if (user.pdb_subcategory > 0) {
                llPDBSettings.setVisibility(View.VISIBLE);

                CheckBox cbVote = getActivity().findViewById(R.id.cbVote);
                // Each box is checked from the server flag, where only the value 1 counts as on,
                // before its listener is attached in this call, so restoring the state does not
                // send a request.
                if (user.pdb_allow_voting == 1) cbVote.setChecked(true);
                // Each toggle sends its new state as 1 or 0 at once; a failure is only reported
                // and the box keeps the user's choice.
                cbVote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (getActivity() != null) {
                            RestClient.get(getActivity()).setPDBSubcategoryVoting(userId, isChecked ? 1 : 0).enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                                    if (!response.isSuccessful()) {
                                        ErrorUtils.handleError(response, getActivity(), TAG);
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                                    ErrorUtils.handleFailure(t, getActivity(), null, TAG);
                                }
                            });
                        }
                    }
                });
                CheckBox cbVisible = getActivity().findViewById(R.id.cbVisible);
                if (user.pdb_public_access == 1) cbVisible.setChecked(true);
                cbVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (getActivity() != null) {
                            RestClient.get(getActivity()).setPDBSubcategoryVisibility(userId, isChecked ? 1 : 0).enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                                    if (!response.isSuccessful()) {
                                        ErrorUtils.handleError(response, getActivity(), TAG);
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                                    ErrorUtils.handleFailure(t, getActivity(), null, TAG);
                                }
                            });
                        }
                    }
                });
                CheckBox cbContributors = getActivity().findViewById(R.id.cbContributors);
                if (user.pdb_comment_access == 1) cbContributors.setChecked(true);
                cbContributors.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (getActivity() != null) {
                            RestClient.get(getActivity()).setPDBSubcategoryContributors(userId, isChecked ? 1 : 0).enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                                    if (!response.isSuccessful()) {
                                        ErrorUtils.handleError(response, getActivity(), TAG);
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                                    ErrorUtils.handleFailure(t, getActivity(), null, TAG);
                                }
                            });
                        }
                    }
                });

                llPDBContainer.setVisibility(View.VISIBLE);

                // The stored subcategory id is the active one only while active; inactive or
                // missing subcategories store 0.
                if (user.pdb_subcategory_is_active) {
                    llPDBDeactivate.setVisibility(View.VISIBLE);
                    bPDB.setText("Deactivate");
                    PrefsActivity.setPDBSubCatId(getActivity(), user.pdb_subcategory);
                } else {
                    llPDBActivate.setVisibility(View.VISIBLE);
                    bPDB.setText("Activate");
                    PrefsActivity.setPDBSubCatId(getActivity(), 0);
                }
            } else {
                // With no subcategory the owner sees only the create section, and the stored id is
                // reset to 0.
                PrefsActivity.setPDBSubCatId(getActivity(), 0);
                llPDBCreate.setVisibility(View.VISIBLE);
                llPDBContainer.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Edit appears only when the viewer is logged in and owns this profile.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Pass the menu resource to the menu inflater
        inflater.inflate(R.menu.user_profile, menu);

        final MenuItem edit = menu.findItem(R.id.edit);
        if (PrefsActivity.getUserLoggedInStatus(getActivity()) && userId == PrefsActivity.getLoggedInUserId(getActivity())) {
            edit.setVisible(true);
        } else {
            edit.setVisible(false);
        }
    }

    /**
     * Hides ignore on one's own profile and when logged out; the stored item is what the load and
     * toggle callbacks update.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        if (getActivity() != null) {
            ignore = menu.findItem(R.id.ignore);
            if (ignore != null) {
                if (PrefsActivity.getLoggedInUserId(getActivity()) == userId || !PrefsActivity.getUserLoggedInStatus(getActivity())) {
                    ignore.setVisible(false);
                }
            }
        }
    }

    /**
     * Edit opens a dialog that validates and saves the profile text; ignore toggles the
     * server-side ignore state and flips the local icon.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                // Dialog fields are filled from the cached values, so they show the last loaded or
                // last submitted text.
                final AppCompatDialog dialog = new AppCompatDialog(getActivity());
                dialog.setTitle(getResources().getString(R.string.edit_profile));
                dialog.setContentView(R.layout.dialog_profile_info);

                final TextInputEditText etHometown = dialog.findViewById(R.id.etHometown);
                final TextInputEditText etBio = dialog.findViewById(R.id.etBio);
                final TextInputEditText etDiscordTag = dialog.findViewById(R.id.etDiscord);
                final TextInputEditText etType = dialog.findViewById(R.id.etEnneatype);

                final TextView discordTitle = dialog.findViewById(R.id.discordTitle);
                final TextView discordLink = dialog.findViewById(R.id.discordLink);

                etType.setText(mEnneatype);
                // Without Discord permission the tag field, title and invite text are hidden, so
                // the submitted tag stays empty.
                if (getActivity() != null && showDiscord) {
                    etDiscordTag.setText(mDiscordTag);
                    discordLink.setText(PrefsActivity.getDiscordInvite(getActivity()));
                } else {
                    etDiscordTag.setVisibility(View.GONE);
                    discordLink.setText("");
                    discordTitle.setVisibility(View.GONE);
                }
                etHometown.setText(mHometown);
                etBio.setText(mBio);

                Button bClose = dialog.findViewById(R.id.bClose);
                bClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                Button bSubmit = dialog.findViewById(R.id.bSubmit);
                bSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads every field before validating; the cached values are overwritten
                        // even if validation then rejects them, so a reopened dialog shows what
                        // was typed.
                        final String hometown = etHometown.getText().toString();
                        final String bio = etBio.getText().toString();
                        String discordTag = "";
                        if (showDiscord) {
                            discordTag = etDiscordTag.getText().toString();
                        } else {
                            discordTitle.setVisibility(View.GONE);
                            discordLink.setVisibility(View.GONE);
                        }
                        final String enneatype = etType.getText().toString();

                        mHometown = hometown;
                        mBio = bio;
                        mDiscordTag = discordTag;
                        mEnneatype = enneatype;

                        // Checks positions only: length 3 with 'w' second, such as "5w4", or
                        // length 7 with 'w' second and a space fourth, such as "1w9 123"; empty
                        // clears the value.
                        boolean regexEnneatype = false;
                        if (mEnneatype.length() == 3 && mEnneatype.charAt(1) == 'w') {
                            regexEnneatype = true;
                        } else if (mEnneatype.length() == 7 && mEnneatype.charAt(1) == 'w' && mEnneatype.charAt(3) == ' ') {
                            regexEnneatype = true;
                        } else if (mEnneatype.length() == 0) {
                            regexEnneatype = true;
                        }
                        boolean regexDiscordTag = false;
                        // Only the length is checked: empty or exactly four characters passes, so
                        // "1234" is accepted and "123" is rejected.
                        if (mDiscordTag.length() == 0 || mDiscordTag.length() == 4) {
                            regexDiscordTag = true;
                        }

                        if (!regexEnneatype) {
                            Toast.makeText(getActivity(), "Not a valid Enneatype. (e.g. \"1w9 123\" or \"5w7 521\")", Toast.LENGTH_LONG).show();
                        } else if (!regexDiscordTag) {
                            Toast.makeText(getActivity(), "Not a valid Discord Tag.  Must be 4 digits long.", Toast.LENGTH_LONG).show();
                        } else if (getActivity() != null) {
                            // The save always targets the logged-in user's id, which matches
                            // userId because edit is shown only on one's own profile.
                            RestClient.get(getActivity()).setUserInfo(PrefsActivity.getLoggedInUserId(getActivity()), hometown, bio, enneatype, discordTag).enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                                    if (response.isSuccessful()) {
                                        // The toolbar and bio are refreshed and the dialog closed
                                        // only while the activity listener is attached; otherwise
                                        // a generic message is shown.
                                        if (mToolbarCallback != null) {
                                            mToolbarCallback.onUpdateToolbar(userName, hometown);
                                            tvBio.setText(bio);
                                            dialog.dismiss();
                                        } else if (getActivity() != null) {
                                            Toast.makeText(getActivity(), R.string.generic_problem_setting_ui, Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        ErrorUtils.handleError(response, getActivity(), TAG);
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                                    ErrorUtils.handleFailure(t, getActivity(), null, TAG);
                                }
                            });
                        }
                    }
                });
                // Copies the window's current attributes before widening to full width, so the
                // other window settings are kept.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(lp);
                dialog.show();
                return true;
            case R.id.ignore:
                // The server decides the new state and returns a message; the icon is flipped
                // locally because the response carries only that text.
                RestClient.get(getActivity()).setIgnoreUserToggle(PrefsActivity.getLoggedInUserId(getActivity()),userId).enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        if (response.isSuccessful()) {
                            if (getActivity() != null && response.body() != null) {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.CustomMaterialDialog);
                                builder.setTitle("User Ignore Status");
                                if (response.isSuccessful()) {
                                    builder.setMessage(response.body());
                                    // Assumes the ignore item was stored by onPrepareOptionsMenu
                                    // before the menu could be tapped.
                                    if (isIgnored) {
                                        isIgnored = false;
                                        ignore.setIcon(R.drawable.ic_do_not_white);
                                    } else {
                                        isIgnored = true;
                                        ignore.setIcon(R.drawable.ic_do_not_red);
                                    }
                                }
                                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                                builder.show();
                            }
                        } else {
                            ErrorUtils.handleError(response, getActivity(), TAG);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        ErrorUtils.handleFailure(t, getActivity(), null, TAG);
                    }
                });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Implemented by the host activity; receives the username and hometown after the profile loads
     * and after a successful edit.
     */
    public interface UserProfileToolbarListener {
        void onUpdateToolbar(String username, String hometown);
    }

    /**
     * Implemented by the host activity; called with indexes 1 to 3 and a two-line label holding
     * the count.
     */
    public interface TabUpdateListener {
        void onUpdateTabNames(int index, String s);
    }
}
