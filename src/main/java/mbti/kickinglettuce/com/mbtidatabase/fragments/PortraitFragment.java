/*
 * Shows one personality profile taken from the launching activity's intent. A signed-in user can
 * vote on two type systems, watch the profile and read, sort, flag and reply to its comments, all
 * through asynchronous RestClient calls. Setup runs in onActivityCreated, where
 * populateIntentValues must fill p and the cached counts first, because every setUp method and
 * later callback reads them. Each successful change is written into the one result Intent held in
 * intent and handed back with setResult(RESULT_OK), so the launching activity sees the latest
 * name, counts, votes and watch state whenever this screen closes. Dialogs and CommentAdapter rows
 * call back through the listener interfaces implemented here, which reload the comment list or the
 * reply panel.
 */
package mbti.kickinglettuce.com.mbtidatabase.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.Constants;
import mbti.kickinglettuce.com.mbtidatabase.PERSONALITYdatabase;
import mbti.kickinglettuce.com.mbtidatabase.PortraitActivity;
import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.adapters.CommentAdapter;
import mbti.kickinglettuce.com.mbtidatabase.adapters.SpinnerProfileAdapter;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.CommentDialog;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.EditProfileNameDialog;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.EditProfileWikiDialog;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.PortraitCreditsDialog;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.PortraitPictureDialog;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.ReportChoiceDialog;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.VoteBreakdownDialog;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnCommentActionsListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnCommentDialogListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnProfileUpdateListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnSnackBarShowListener;
import mbti.kickinglettuce.com.mbtidatabase.model.Comment;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.model.UserProfile;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;
import mbti.kickinglettuce.com.mbtidatabase.utility.MenuHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the comment, profile-edit and comment-dialog callbacks so adapters and dialogs can
 * report back, plus the pull-to-refresh listener.
 */
public class PortraitFragment extends Fragment implements OnCommentActionsListener,
        OnProfileUpdateListener, OnCommentDialogListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Passed to ErrorUtils as the log tag for every failed request.
     */
    private final String TAG = PortraitFragment.class.getSimpleName();

    /**
     * The hosting activity's snackbar sink: set in onAttach, cleared in onDetach, and used by
     * network callbacks to report results.
     */
    private OnSnackBarShowListener mSnackBarCallback;

    /**
     * Comment count for the profile; onCommentAdded raises it and sends it back as chat_count.
     */
    private int chatCount;
    /**
     * 1 while the signed-in user watches the profile and 0 otherwise; the heart handler acts only
     * on 0 or above.
     */
    private int isWatching;
    private int watchCount;
    private int profileId;
    private int voteCountMBTI;
    private int voteCountEnneagram;
    /**
     * Server ids of the user's existing votes, 0 when there is none; they decide between the
     * vote-added and vote-updated messages and go with each vote request.
     */
    private int userMBTIVoteId, userEnneagramVoteId;
    private String profileName;
    private String personalityType;
    private String allPersonalities;
    /**
     * Comment sort key sent to getComments; the sort popup sets it.
     */
    private String sortType;
    private String userMBTIVote;
    private String userEnneagramVote;
    /**
     * Result Intent built once in populateIntentValues and reused, so extras from every earlier
     * change stay in place when a later one calls setResult.
     */
    private Intent intent;
    /**
     * Profile read from the profileObj extra; most setup methods and every CommentAdapter
     * dereference it.
     */
    private MbtiProfile p;
    private SwipeRefreshLayout swipeLayout;
    private ListView lv, lvReplies;
    private CommentAdapter adapter, adapterReplies;
    private ImageView ivProf, ivHeart, ivHeaderCategory;
    private LinearLayout llProgressDialogComments, llProgressDialogHeader, llVoteDivider, llVoteActionText,
            llProfileMBTIVoteContainer, llProfileEnneagramVoteContainer;
    private Button bBreakdown, bBreakdownEnneagram;
    private Spinner spMBTI, spEnneagram;
    private ImageButton ibSort;
    private String wikiDescription;
    /**
     * True only when both of the profile's comment flags equal 1; it controls the add-comment
     * button and is passed to every CommentAdapter.
     */
    private boolean mCommentAccess;
    /**
     * Skip flags for the first onItemSelected call of each spinner; each listener clears its flag
     * after every call.
     */
    private boolean firstLoad;
    private boolean firstLoadEnneagram;
    private FloatingActionButton fabButton;
    private TextView tvProfile, tvHeart, tvWiki, tvType, tvCastText, tvSort, tvCommentHeader;
    private CardView llWiki;

    /**
     * Defaults describe a profile with no votes and no watching; "NEW" matches the sortNew popup
     * item, so the first load and the menu label agree.
     */
    public PortraitFragment() {
        personalityType = "";
        allPersonalities = "";
        sortType = "NEW";
        userMBTIVote = "";
        userEnneagramVote = "";
        mCommentAccess = true;
        firstLoad = true;
        firstLoadEnneagram = true;
        profileId = 0;
        userMBTIVoteId = 0;
        userEnneagramVoteId = 0;
        isWatching = 0;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        if (ctx instanceof Activity) {
            mSnackBarCallback = (OnSnackBarShowListener) ctx;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSnackBarCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and caches every view the fragment touches; with no activity
        // attached the fields stay null and only the inflated view is returned.
        View v = inflater.inflate(R.layout.fragment_portrait, container, false);
        Activity activity = getActivity();
        if (activity != null) {
            swipeLayout = v.findViewById(R.id.swipe_refresh_layout);
            // The fragment itself handles the pull gesture through onRefresh.
            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.primary));
            setUpListView(v, inflater);

            bBreakdown = v.findViewById(R.id.bCount);
            bBreakdownEnneagram = v.findViewById(R.id.bCountEnneagram);
            ibSort = v.findViewById(R.id.ibSortComments);
            ivHeart = v.findViewById(R.id.ivHeart);
            ivProf = v.findViewById(R.id.ivProf);
            llProgressDialogComments = v.findViewById(R.id.progressLayout);
            llProgressDialogHeader = v.findViewById(R.id.progressLayoutHeader);
            llWiki = v.findViewById(R.id.llProfileDesc);
            fabButton = v.findViewById(R.id.myFAB);
            llVoteDivider = v.findViewById(R.id.llVoteDivider);
            llVoteActionText = v.findViewById(R.id.llVoteActionText);
            llProfileMBTIVoteContainer = v.findViewById(R.id.llProfileMBTIVoteContainer);
            llProfileEnneagramVoteContainer = v.findViewById(R.id.llProfileEnneagramVoteContainer);
            spMBTI = v.findViewById(R.id.spProfileMBTI);
            spEnneagram = v.findViewById(R.id.spProfileEnneagram);
            tvHeart = v.findViewById(R.id.tvHeart);
            tvType = v.findViewById(R.id.tvType);
            tvProfile = v.findViewById(R.id.tvProfileName);
            tvWiki = v.findViewById(R.id.tvProfileDesc);
            tvCastText = v.findViewById(R.id.tvMakeSelection);
            tvSort = v.findViewById(R.id.tvSortType);
            tvCommentHeader = v.findViewById(R.id.tvCommentHeader);
            ivHeaderCategory = v.findViewById(R.id.ivHeaderCategory);
        }
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingHeader();
        populateIntentValues();
        setUpPortraitPicture();
        setUpHeaderCategoryImage();
        setProfileNameTextView();
        setUpPersonalityLetters();
        setProfileDescriptionTextView();
        setUpUserWatching();
        setUpVoteTitleTextView();

        // Voting widgets are wired only when the profile allows voting; otherwise the vote
        // containers, the call-to-action text and the divider leave the layout.
        if (p.allow_voting == 1) {
            setBreakdownButton();
            setUpVotingSpinnerMBTI();
            setUpVotingSpinnerEnneagram();
        } else {
            llProfileMBTIVoteContainer.setVisibility(View.GONE);
            llProfileEnneagramVoteContainer.setVisibility(View.GONE);
            llVoteActionText.setVisibility(View.GONE);
            llVoteDivider.setVisibility(View.GONE);
        }

        // The hint appears only above three four-letter votes: 4 votes shows it, 3 does not.
        if (voteCountMBTI > 3) {
            showFirstRunBreakdownHint();
        }

        // The add-comment button is wired only for signed-in users; setUpCommentFAB checks sign-in
        // again and also needs mCommentAccess.
        if (getActivity() != null && PrefsActivity.getUserLoggedInStatus(getActivity())) {
            setUpCommentFAB();
        }
        setUpCommentSort();

        // 0 means there is no new comment to scroll to.
        loadComments(0);
        setHasOptionsMenu(true);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem report = menu.findItem(R.id.action_report);
        MenuItem credits = menu.findItem(R.id.action_credits);
        MenuItem editWiki = menu.findItem(R.id.addWiki);
        MenuItem editName = menu.findItem(R.id.editItem);
        MenuHelper mh = new MenuHelper(getActivity());
        mh.setProfile(p);

        report.setVisible(mh.canShowReport());
        credits.setVisible(mh.canShowCredits());
        editWiki.setVisible(mh.canShowModification());
        editName.setVisible(mh.canShowModification());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation and the similar-profiles item both return to the caller with the
            // profile's category and subcategory added to the result, then finish the activity.
            case android.R.id.home:
            case R.id.action_similar:
                // Get the SubCategory id and name for the parent activity
                intent.putExtra("cat_id", p.cat_id);
                intent.putExtra("subcategory", p.subcategory);
                intent.putExtra("is_fixed", p.is_fixed);
                intent.putExtra("subcat_id", p.sub_cat_id);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return true;
            case R.id.action_credits:
                // Credits and report dialogs are built from the profile; reporting uses the kind
                // "profile" and the profile id.
                new PortraitCreditsDialog(getActivity(), p).show();
                return true;
            case R.id.action_report:
                new ReportChoiceDialog(getActivity(), "profile", p.id).show();
                return true;
            case R.id.action_web_view:
                // Opens the profile's web page, built from the profile id, in whatever app handles
                // ACTION_VIEW.
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.typeprofiles.example/profile/" + p.id + "/"));
                startActivity(webIntent);
                return true;
            case R.id.addWiki:
                // Both edit dialogs report back through updateProfileWiki and updateProfileName.
                new EditProfileWikiDialog(getActivity(), p, this)
                        .show();
                return true;
            case R.id.editItem:
                new EditProfileNameDialog(getActivity(), p, this).show();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRefresh() {
        Activity activity = getActivity();
        if (activity != null) {
            loadFields(true);
            loadComments(0);
        }
    }


    @Override
    public void flag(Comment c) {
        RestClient.get(getActivity())
                .setFlaggedComment(c.id, PrefsActivity.getLoggedInUserId(getActivity()))
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(@NonNull Call<Boolean> call, @NonNull Response<Boolean> response) {
                        if (response.isSuccessful()) {
                            if (getActivity() != null) {
                                if (response.body()) {
                                    mSnackBarCallback.showSnackbar(getResources().getString(R.string.comment_reported), false);
                                } else {
                                    mSnackBarCallback.showSnackbar(getResources().getString(R.string.already_reported), false);
                                }
                            }
                        } else {
                            // Non-2xx responses go to ErrorUtils; transport failures go to
                            // handleFailure below.
                            ErrorUtils.handleError(response, getActivity(), TAG);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Boolean> call, @NonNull Throwable t) {
                        ErrorUtils.handleFailure(t, getActivity(), null, TAG);
                    }
                });
    }


    @Override
    public void comment(Comment c) {
        new CommentDialog(getContext(), c, this, false).show();
    }


    @Override
    public void panel(Context context, Comment c, boolean commenting) {
        Activity a = getActivity();
        if (a != null) {
            loadCommentReplies(c, commenting);
        }
    }


    @Override
    public void ignore(Comment c) {
        RestClient.get(getActivity())
                .setIgnoreUser(PrefsActivity.getLoggedInUserId(getActivity()), c.user_id)
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(@NonNull Call<Boolean> call, @NonNull Response<Boolean> response) {
                        if (response.isSuccessful()) {
                            if (getActivity() != null) {
                                if (response.body()) {
                                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getActivity(), R.style.CustomMaterialDialog);
                                    dialogBuilder.setTitle("User Ignored");
                                    dialogBuilder.setMessage(getResources().getString(R.string.user_ignore_dialog_message));
                                    // The OK button only closes the dialog.
                                    dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    dialogBuilder.show();
                                }
                            }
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


    @Override
    public void updateProfileDisplayOrder(int profileId, int displayOrder) {
        // Not used here
    }


    @Override
    public void onCommentPinStateChanged(int position) {
        if (getActivity() != null) {
            loadComments(position);
        }
    }

    @Override
    public void onCommentAdded(Comment comment) {
        if (getActivity() != null) {
            chatCount++;
            intent.putExtra("chat_count", chatCount);
            getActivity().setResult(Activity.RESULT_OK, intent);
            if (comment.id > 0) {
                loadCommentReplies(comment, false);
            } else {
                loadComments(comment.new_id);
            }
        }
    }


    @Override
    public void onCommentChange(String name) {
        // Do nothing here
    }


    @Override
    public void updateProfileName(String pn) {
        if (getActivity() != null) {
            tvProfile.setText(pn);
            p.mbti_profile = pn;
            intent.putExtra("profile_name", pn);
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
    }


    @Override
    public void updateProfileWiki(String wiki) {
        if (getActivity() != null) {
            p.wiki_description = wiki;

            if (wiki.length() == 0) {
                llWiki.setVisibility(View.GONE);
            } else {
                llWiki.setVisibility(View.VISIBLE);
                tvWiki.setText(wiki);
            }

            intent.putExtra("wiki_description", wiki);
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
    }


    /**
     * Builds the result Intent and fills the cached fields from the profileObj extra. The result
     * is set at once with the starting values, so the caller receives them even if the user
     * changes nothing.
     */
    private void populateIntentValues() {
        intent = new Intent();

        Bundle extras = getActivity().getIntent().getExtras();

        if (getActivity() != null && extras != null) {

            p = (MbtiProfile) getActivity().getIntent().getSerializableExtra("profileObj");
            if (p != null) {
                profileName = p.mbti_profile;
                profileId = p.id;
                // Negative ids are clamped to 0 (for example -1 becomes 0), so later prior-vote
                // checks only need > 0.
                userMBTIVoteId = Math.max(p.user_profile_id, 0);
                userEnneagramVoteId = Math.max(p.enneagram_vote_id, 0);
                userMBTIVote = p.myValue;
                userEnneagramVote = p.enneagram_vote;
                isWatching = p.is_watching;
                watchCount = p.watch_count;
                allPersonalities = p.personality_type;
                // A null or empty most common type falls back to "XXXX".
                personalityType = (p.mostCommonValue == null || p.mostCommonValue.isEmpty()) ? "XXXX" : p.mostCommonValue;
                voteCountMBTI = p.theCount;
                voteCountEnneagram = p.vote_count_enneagram;
                wikiDescription = p.wiki_description;
                chatCount = p.chatCount;
                mCommentAccess = p.pdb_comment_access == 1 && p.allow_commenting == 1;

                // These extras seed the result with the values the screen opened with; later
                // changes overwrite single keys.
                intent.putExtra("profile_name", profileName);
                intent.putExtra("wiki_description", wikiDescription);
                intent.putExtra("vote_count", voteCountMBTI);
                intent.putExtra("vote_count_enneagram", voteCountEnneagram);
                intent.putExtra("watch_count", watchCount);
                intent.putExtra("is_watching", isWatching);
                intent.putExtra("chat_count", chatCount);

                // Pass the type back too
                intent.putExtra("profile", personalityType);

                // Get the SubCategory id and name for the parent activity
                intent.putExtra("cat_id", p.cat_id);
                intent.putExtra("subcategory", p.subcategory);
                intent.putExtra("is_fixed", p.is_fixed);
            } else {
                // Without a profile object the user gets a toast, and the result is still set with
                // an Intent that has no extras.
                Toast.makeText(getActivity(), "There was a problem loading this profile", Toast.LENGTH_SHORT).show();
            }

            getActivity().setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * Fills the four-letter spinner from a string array, preselects the user's current vote, and
     * sends a vote request on each later selection.
     */
    private void setUpVotingSpinnerMBTI() {
        // Get the array in the string-array.xml
        String[] profileTypeArray = getResources().getStringArray(R.array.profile_types);

        // Fill the spinner with that array
        SpinnerProfileAdapter typeAdapter = new SpinnerProfileAdapter(getActivity(), R.layout.spinner_textview, profileTypeArray, 2);

        // Apply the adapter to the spinner
        spMBTI.setAdapter(typeAdapter);

        // If the user has already voted, set which one they voted for
        if (userMBTIVoteId > 0) {
            // getPosition finds the stored vote text among the adapter's entries.
            int spinnerPosition = typeAdapter.getPosition(userMBTIVote);
            spMBTI.setSelection(spinnerPosition);
        }

        // setSelection above runs before the listener is attached.
        spMBTI.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // HOWEVER: For some reason, this method runs when opening a new page even though
                // the spinner did not change.  So, we kind of have it where the first run doesn't count
                if (!firstLoad) {

                    // Signed-out users get a snackbar with an action flag set, and no request is
                    // sent.
                    if (PrefsActivity.getUserLoggedInStatus(getActivity())) {

                        // Hides the portrait behind the header progress layout until the response
                        // arrives.
                        showLoadingHeader();

                        // Send it off to the database
                        RestClient.get(getActivity())
                                .setUserProfile(userMBTIVoteId, profileId, profileName, spMBTI.getSelectedItem().toString(),
                                        PrefsActivity.getLoggedInUserId(getActivity()))
                                .enqueue(new Callback<UserProfile>() {
                                    @Override
                                    public void onResponse(@NonNull Call<UserProfile> call, @NonNull Response<UserProfile> response) {
                                        stopLoadingHeader();
                                        // A successful response carries the stored vote; its id
                                        // becomes userMBTIVoteId unless the vote was withdrawn.
                                        if (response.isSuccessful() && response.body() != null) {
                                            int tempUserProfileId = response.body().id;
                                            // Choosing "XXXX" counts as withdrawing the vote: the
                                            // id resets to 0, the value is cleared in the result,
                                            // and the count drops, e.g. 4 becomes 3.
                                            if (spMBTI.getSelectedItem().toString().equals("XXXX")) {
                                                userMBTIVoteId = 0;
                                                intent.putExtra("user_profile_id", 0);
                                                if (isAdded()) {
                                                    mSnackBarCallback.showSnackbar(getResources().getString(R.string.vote_removed), false);
                                                }
                                                intent.putExtra("value", "");
                                                voteCountMBTI = voteCountMBTI - 1;
                                            } else {
                                                // A first vote raises the count, e.g. 4 becomes 5;
                                                // changing an existing vote leaves the count alone.
                                                if (userMBTIVoteId == 0) {
                                                    voteCountMBTI = voteCountMBTI + 1;
                                                    if (isAdded()) {
                                                        mSnackBarCallback.showSnackbar(getResources().getString(R.string.vote_added), false);
                                                    }
                                                } else if (isAdded()) {
                                                    mSnackBarCallback.showSnackbar(getResources().getString(R.string.vote_updated), false);
                                                }
                                                userMBTIVoteId = tempUserProfileId;
                                                intent.putExtra("value", spMBTI.getSelectedItem().toString());
                                                intent.putExtra("user_profile_id", userMBTIVoteId);
                                            }
                                            if (getActivity() != null) {
                                                // loadFields(false) fetches the new most common type
                                                // and switches the title to the update prompt.
                                                loadFields(false);
                                                // Update the vote count on the breakdown button
                                                String btnText = (voteCountMBTI == 1) ? voteCountMBTI + " " + getResources().getString(R.string.vote) :
                                                        voteCountMBTI + " " + getResources().getString(R.string.votes);
                                                // The singular string is used only at exactly one
                                                // vote: 1 gives "1 " plus vote, and 5 gives "5 "
                                                // plus votes.
                                                bBreakdown.setText(btnText);
                                                intent.putExtra("vote_count", voteCountMBTI);
                                                getActivity().setResult(Activity.RESULT_OK, intent);
                                            }
                                        } else {
                                            ErrorUtils.handleError(response, getActivity(), TAG);
                                            if (getActivity() != null) {
                                                // A rejected vote resets the spinner to its first
                                                // entry.
                                                spMBTI.setSelection(0);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(@NonNull Call<UserProfile> call, @NonNull Throwable t) {
                                        // The progress layout is passed to ErrorUtils, and the
                                        // portrait is shown again.
                                        ErrorUtils.handleFailure(t, getActivity(), llProgressDialogHeader, TAG);
                                        if (getActivity() != null) {
                                            ivProf.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                    } else {
                        // Runs for a signed-out user on any selection after the first.
                        mSnackBarCallback.showSnackbar(getResources().getString(R.string.sign_in_to_vote), true);
                    }
                }
                // Cleared after every call, so only the first callback after wiring is skipped.
                firstLoad = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Follows the same flow as setUpVotingSpinnerMBTI for enneagram votes, using "XwX" as the
     * withdraw entry and setEnneagramVote as the request.
     */
    private void setUpVotingSpinnerEnneagram() {
        // Get the array in the string-array.xml
        String[] items = getResources().getStringArray(R.array.enneagram_types);

        // Fill the spinner with that array
        SpinnerProfileAdapter typeAdapter = new SpinnerProfileAdapter(getActivity(), R.layout.spinner_textview, items, 1);

        // Apply the adapter to the spinner
        spEnneagram.setAdapter(typeAdapter);

        // If the user has already voted, set which one they voted for
        if ((userEnneagramVoteId > 0)) {
            int spinnerPosition = typeAdapter.getPosition(userEnneagramVote);
            spEnneagram.setSelection(spinnerPosition);
        }

        spEnneagram.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // HOWEVER: For some reason, this method runs when opening a new page even though
                // the spinner did not change.  So, we kind of have it where the first run doesn't count
                if (!firstLoadEnneagram) {

                    if (PrefsActivity.getUserLoggedInStatus(getActivity())) {

                        showLoadingHeader();

                        // Send it off to the database
                        RestClient.get(getActivity())
                                .setEnneagramVote(userEnneagramVoteId, profileId, profileName, spEnneagram.getSelectedItem().toString(),
                                        PrefsActivity.getLoggedInUserId(getActivity()))
                                .enqueue(new Callback<UserProfile>() {
                                    @Override
                                    public void onResponse(@NonNull Call<UserProfile> call, @NonNull Response<UserProfile> response) {
                                        stopLoadingHeader();
                                        if (response.isSuccessful()) {
                                            String btnText;
                                            // Withdrawing resets the id, clears the stored vote in
                                            // the result and lowers voteCountEnneagram by one.
                                            if (spEnneagram.getSelectedItem().toString().equals("XwX")) {
                                                userEnneagramVoteId = 0;
                                                intent.putExtra("user_profile_enneagram_id", 0);
                                                if (isAdded()) {
                                                    mSnackBarCallback.showSnackbar(getResources().getString(R.string.vote_removed), false);
                                                }
                                                intent.putExtra("enneagram_vote", "");
                                                voteCountEnneagram = voteCountEnneagram - 1;
                                            } else {
                                                if (userEnneagramVoteId == 0) {
                                                    voteCountEnneagram = voteCountEnneagram + 1;
                                                    if (isAdded()) {
                                                        mSnackBarCallback.showSnackbar(getResources().getString(R.string.vote_added), false);
                                                    }
                                                } else if (isAdded()) {
                                                    mSnackBarCallback.showSnackbar(getResources().getString(R.string.vote_updated), false);
                                                }
                                                // The server's id for the stored vote is kept, so
                                                // the next change counts as an update.
                                                userEnneagramVoteId = response.body().id;
                                                intent.putExtra("enneagram_vote", spEnneagram.getSelectedItem().toString());
                                                intent.putExtra("user_profile_enneagram_id", userEnneagramVoteId);
                                            }
                                            if (getActivity() != null) {
                                                loadFields(false);
                                                // Update the vote count on the breakdown button
                                                btnText = (userEnneagramVoteId == 1) ? voteCountEnneagram + " " + getResources().getString(R.string.vote) :
                                                        voteCountEnneagram + " " + getResources().getString(R.string.votes);
                                                bBreakdownEnneagram.setText(btnText);

                                                // Final label for the enneagram count, singular only
                                                // at exactly one vote.
                                                btnText = (voteCountEnneagram == 1) ? voteCountEnneagram + " " + getResources().getString(R.string.vote) :
                                                        voteCountEnneagram + " " + getResources().getString(R.string.votes);
                                                bBreakdownEnneagram.setText(btnText);
                                                intent.putExtra("vote_count_enneagram", voteCountEnneagram);
                                                getActivity().setResult(Activity.RESULT_OK, intent);
                                            }
                                        } else {
                                            ErrorUtils.handleError(response, getActivity(), TAG);
                                            if (getActivity() != null) {
                                                spEnneagram.setSelection(0);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(@NonNull Call<UserProfile> call, @NonNull Throwable t) {
                                        ErrorUtils.handleFailure(t, getActivity(), llProgressDialogHeader, TAG);
                                        if (getActivity() != null) {
                                            ivProf.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                    } else {
                        mSnackBarCallback.showSnackbar(getResources().getString(R.string.sign_in_to_vote), true);
                    }
                }
                // Cleared after every call, like firstLoad for the four-letter spinner.
                firstLoadEnneagram = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Runs at setup and again after every loadFields response; the text comes from
     * allPersonalities, which populateIntentValues sets.
     */
    private void setUpPersonalityLetters() {
        if (getActivity() != null) {
            // Profiles in this subcategory don't show the letters
            if (p.sub_cat_id == Constants.OFF_TOPIC_SUB_CAT_ID) {
                tvType.setVisibility(View.GONE);
            } else {
                tvType.setText(allPersonalities);
            }
        }
    }

    /**
     * Loads the category icon from a URL built from p.category plus ".png"; a failed load shows
     * the default profile icon, and any exception thrown while building the request is ignored.
     */
    private void setUpHeaderCategoryImage() {
        try {
            // Category Icon
            String categoryImageUrl = "https://www.typeprofiles.example/category_images/" + p.category + ".png";
            Picasso.get()
                    .load(categoryImageUrl)
                    .error(R.drawable.ic_nav_profile)
                    .into(ivHeaderCategory);
        } catch (Exception e) {
        }
    }


    /**
     * Loads the portrait into ivProf and shows the default icon while loading and on error;
     * tapping the image opens PortraitPictureDialog for the profile.
     */
    private void setUpPortraitPicture() {
        try {
            // Portrait
            Picasso.get()
                    .load(p.profile_image_url)
                    .placeholder(R.drawable.ic_nav_profile)
                    .error(R.drawable.ic_nav_profile)
                    .into(ivProf);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ivProf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PortraitPictureDialog(getContext(), p).show();
            }
        });
    }

    /**
     * The signed-out text is set last, so it wins even when a stored vote picked the update
     * prompt.
     */
    private void setUpVoteTitleTextView() {
        // Vote Title
        if (userMBTIVoteId > 0) {
            tvCastText.setText(R.string.update_your_votes);
        }

        // If they're not signed in, change "vote now" to "sign in to vote"
        if (!PrefsActivity.getUserLoggedInStatus(getActivity())) {
            tvCastText.setText(R.string.sign_in_to_vote);
        }
    }


    /**
     * Both sort controls start hidden; loadComments shows them after a successful load, so sorting
     * cannot start before comments arrive.
     */
    private void setUpCommentSort() {
        tvSort.setVisibility(View.GONE);
        tvSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCommentSortMenu(v);
            }
        });
        ibSort.setVisibility(View.GONE);
        ibSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCommentSortMenu(v);
            }
        });
    }

    /**
     * Each item stores its key in sortType, updates the label and reloads from the top. The
     * user-based sort is hidden for signed-out users.
     */
    private void openCommentSortMenu(View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.sortNew:
                        tvSort.setText(getResources().getString(R.string.sorting_by_new));
                        sortType = "NEW";
                        loadComments(0);
                        return true;
                    case R.id.sortTop:
                        tvSort.setText(getResources().getString(R.string.sorting_by_top));
                        sortType = "TOP";
                        loadComments(0);
                        return true;
                    case R.id.sortTopDay:
                        tvSort.setText(getResources().getString(R.string.sorting_by_top_day));
                        sortType = "TOP_DAY";
                        loadComments(0);
                        return true;
                    case R.id.sortTopHour:
                        tvSort.setText(getResources().getString(R.string.sorting_by_top_hour));
                        sortType = "TOP_HOUR";
                        loadComments(0);
                        return true;
                    case R.id.sortTopMonth:
                        tvSort.setText(getResources().getString(R.string.sorting_by_top_month));
                        sortType = "TOP_MONTH";
                        loadComments(0);
                        return true;
                    case R.id.sortTopWeek:
                        tvSort.setText(getResources().getString(R.string.sorting_by_top_week));
                        sortType = "TOP_WEEK";
                        loadComments(0);
                        return true;
                    case R.id.sortTopYear:
                        tvSort.setText(getResources().getString(R.string.sorting_by_top_year));
                        sortType = "TOP_YEAR";
                        loadComments(0);
                        return true;
                    case R.id.sortUser:
                        tvSort.setText(getResources().getString(R.string.sorting_by_user));
                        sortType = "USER";
                        loadComments(0);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.inflate(R.menu.popup_sorting_comments);
        popup.show();
        MenuItem item = popup.getMenu().findItem(R.id.sortUser);
        if (!PrefsActivity.getUserLoggedInStatus(getActivity())) {
            item.setVisible(false);
        }
    }

    /**
     * Sets the count labels and breakdown dialogs for both vote systems. With exactly one vote and
     * an empty type, the four-letter button is made invisible but keeps its space.
     */
    private void setBreakdownButton() {
        String btn;
        // If it's just one vote and there's no type, hide the button
        if ((voteCountMBTI == 1) && personalityType.equals("")) {
            bBreakdown.setVisibility(View.INVISIBLE);
        } else {
            // Otherwise show the vote count
            if (voteCountMBTI == 1) {
                btn = (voteCountMBTI) + " " + getResources().getString(R.string.vote);
                bBreakdown.setText(btn);
            } else {
                btn = voteCountMBTI + " " + getResources().getString(R.string.votes);
                bBreakdown.setText(btn);
            }
        }

        bBreakdown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only open the breakdown when there's a connection
                if (getActivity() != null && PERSONALITYdatabase.isNetworkAvailable(getActivity())) {
                    // Without a network connection the click does nothing.
                    new VoteBreakdownDialog(getActivity(), p, "mbti").show();
                }
            }
        });

        // Enneagram label: 0 gives "0 " plus votes, and 1 gives "1 " plus vote.
        btn = (voteCountEnneagram == 1) ? voteCountEnneagram + " " + getResources().getString(R.string.vote) :
                voteCountEnneagram + " " + getResources().getString(R.string.votes);
        bBreakdownEnneagram.setText(btn);
        bBreakdownEnneagram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only open the breakdown when there's a connection
                if (getActivity() != null && PERSONALITYdatabase.isNetworkAvailable(getActivity())) {
                    new VoteBreakdownDialog(getActivity(), p, "enneagram").show();
                }
            }
        });
    }

    /**
     * Shows the add-comment button only when commenting is allowed and the user is signed in. A
     * click opens the comment dialog with a fresh Comment whose id and parent_id are 0, which
     * onCommentAdded later reads as a top-level post.
     */
    private void setUpCommentFAB() {
        if (mCommentAccess && PrefsActivity.getUserLoggedInStatus(getActivity())) {
            fabButton.setVisibility(View.VISIBLE);
            fabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Comment c = new Comment();
                    c.id = 0;
                    c.parent_id = 0;
                    c.profile_id = profileId;
                    comment(c);
                }
            });
        } else {
            fabButton.setVisibility(View.GONE);
        }
    }


    /**
     * Shows a hint about the breakdown buttons. Only the got-it button writes false to
     * portrait_details_v3; closing the dialog any other way leaves the flag true, so the hint
     * returns next time.
     */
    private void showFirstRunBreakdownHint() {
        SharedPreferences prefs = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        if (prefs.getBoolean("portrait_details_v3", true)) {
            // Shown until the user dismisses it
            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(getActivity(), R.style.CustomMaterialDialog);
            b.setTitle(getResources().getString(R.string.for_your_info) + getResources().getString(R.string.ellipses));
            b.setMessage(
                    "For more details on the type of votes, click on the button with the count.\n\n" +
                            "One button is for the Four Letter Types, the other shows Enneatypes.\n\n" +
                            "NOTICE!!!\nWe now display ALL personality votes types.  However, the app does not yet support voting for " +
                            "these other personality systems outside of Four Letter and Enneagram.  This will eventually be enabled for " +
                            "the app.  In the meantime, you may vote from our website.");
            b.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() != null) {
                        SharedPreferences prefs = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                        prefs.edit().putBoolean("portrait_details_v3", false).apply();
                    }
                }
            });
            b.show();
        }
    }

    /**
     * Wires the heart toggle and draws its starting state from isWatching and watchCount.
     */
    private void setUpUserWatching() {
        ivHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrefsActivity.getUserLoggedInStatus(getActivity())) {
                    // The icon switches before the request so the tap shows at once. An error
                    // response or a failure switches it back; success updates isWatching,
                    // watchCount, the result and the count text.
                    if (isWatching > 0) {
                        ivHeart.setImageResource(R.drawable.ic_heart_outline);
                        RestClient.get(getActivity())
                                .setUserWatching(PrefsActivity.getLoggedInUserId(getActivity()), profileId)
                                .enqueue(new Callback<Boolean>() {
                                    @Override
                                    public void onResponse(@NonNull Call<Boolean> call, @NonNull Response<Boolean> response) {
                                        if (response.isSuccessful()) {
                                            if (getActivity() != null) {
                                                isWatching = 0;
                                                // e.g. 12 watchers become 11.
                                                watchCount--;
                                                intent.putExtra("is_watching", isWatching);
                                                intent.putExtra("watch_count", watchCount);
                                                getActivity().setResult(Activity.RESULT_OK, intent);
                                                mSnackBarCallback.showSnackbar(getResources().getString(R.string.favorites_removed), false);
                                                tvHeart.setText(String.valueOf(watchCount));
                                            }
                                        } else {
                                            ErrorUtils.handleError(response, getActivity(), TAG);
                                            if (getActivity() != null) {
                                                ivHeart.setImageResource(R.drawable.ic_heart);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(@NonNull Call<Boolean> call, @NonNull Throwable t) {
                                        ErrorUtils.handleFailure(t, getContext(), null, TAG);
                                        if (getActivity() != null) {
                                            ivHeart.setImageResource(R.drawable.ic_heart);
                                        }
                                    }
                                });
                    } else if (isWatching == 0) {
                        ivHeart.setImageResource(R.drawable.ic_heart);

                        // The same setUserWatching call serves both directions; isWatching decides
                        // which local update applies.
                        RestClient.get(getActivity())
                                .setUserWatching(PrefsActivity.getLoggedInUserId(getActivity()), profileId)
                                .enqueue(new Callback<Boolean>() {
                                    @Override
                                    public void onResponse(@NonNull Call<Boolean> call, @NonNull Response<Boolean> response) {
                                        if (response.isSuccessful()) {
                                            if (getActivity() != null) {
                                                isWatching = 1;
                                                watchCount++;
                                                intent.putExtra("is_watching", isWatching);
                                                intent.putExtra("watch_count", watchCount);
                                                getActivity().setResult(Activity.RESULT_OK, intent);
                                                mSnackBarCallback.showSnackbar(getResources().getString(R.string.favorites_added), false);
                                                tvHeart.setText(String.valueOf(watchCount));
                                            }
                                        } else {
                                            ErrorUtils.handleError(response, getActivity(), TAG);
                                            if (getActivity() != null) {
                                                ivHeart.setImageResource(R.drawable.ic_heart_outline);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(@NonNull Call<Boolean> call, @NonNull Throwable t) {
                                        ErrorUtils.handleFailure(t, getContext(), null, TAG);
                                        if (getActivity() != null) {
                                            ivHeart.setImageResource(R.drawable.ic_heart_outline);
                                        }
                                    }
                                });
                    }
                } else {
                    mSnackBarCallback.showSnackbar(getResources().getString(R.string.please_sign_in), false);
                }
            }
        });
        // Values below 0 match neither branch and leave the icon as laid out.
        if (isWatching > 0) {
            ivHeart.setImageResource(R.drawable.ic_heart);
        } else if (isWatching == 0) {
            ivHeart.setImageResource(R.drawable.ic_heart_outline);
        }
        tvHeart.setText(String.valueOf(watchCount));
    }

    private void setProfileDescriptionTextView() {
        // If it has a description, display it.  Otherwise hide the description card
        if (wikiDescription.length() > 0) {
            tvWiki.setText(wikiDescription);
            llWiki.setVisibility(View.VISIBLE);
        } else {
            llWiki.setVisibility(View.GONE);
        }
    }

    private void setProfileNameTextView() {
        tvProfile.setText(profileName);
    }

    /**
     * Empties the list and adds the profile header as a non-selectable header row, so comment rows
     * start at list position 1.
     */
    private void setUpListView(View v, LayoutInflater inflater) {
        lv = v.findViewById(R.id.list);
        lv.setDivider(null);
        lv.setAdapter(null);

        // Add the profile header layout to the header of the list view
        View header = inflater.inflate(R.layout.header_profile_main, lv, false);
        lv.addHeaderView(header, null, false);
    }

    /**
     * Fetches the profile's current type string into personalityType and returns it as the profile
     * extra. fromRefresh picks the follow-up: true stops the pull-to-refresh spinner, and false,
     * used after a vote, switches the title to the update prompt. An error or failure stops the
     * spinner too.
     */
    private void loadFields(final boolean fromRefresh) {
        showLoadingHeader();
        RestClient.get(getActivity())
                .getProfile(profileId)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        stopLoadingHeader();
                        if (response.isSuccessful()) {
                            personalityType = response.body();

                            // Display the letters
                            setUpPersonalityLetters();

                            if (getActivity() != null) {
                                if (intent != null) {
                                    // Pass the type back too
                                    intent.putExtra("profile", personalityType);
                                    getActivity().setResult(Activity.RESULT_OK, intent);

                                    // If we're loading from a refresh, we want to stop the refresh animation
                                    if (!fromRefresh && getActivity() != null) {
                                        // Change the title now that they've voted
                                        tvCastText.setText(getResources().getString(R.string.update_your_votes));
                                    } else {
                                        // This branch also runs when fromRefresh is false but the
                                        // activity check fails.
                                        swipeLayout.setRefreshing(false);
                                    }
                                }
                            }
                        } else {
                            ErrorUtils.handleError(response, getActivity(), TAG);
                            swipeLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        ErrorUtils.handleFailure(t, getActivity(), llProgressDialogHeader, TAG);
                        swipeLayout.setRefreshing(false);
                        if (getActivity() != null) {
                            ivProf.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }


    /**
     * Header and comment indicators each swap a progress layout with the portrait; both touch
     * ivProf, so the last call decides whether the portrait shows.
     */
    private void stopLoadingHeader() {
        if (getActivity() != null) {
            llProgressDialogHeader.setVisibility(View.GONE);
            ivProf.setVisibility(View.VISIBLE);
        }
    }

    private void showLoadingHeader() {
        if (getActivity() != null) {
            llProgressDialogHeader.setVisibility(View.VISIBLE);
            ivProf.setVisibility(View.GONE);
        }
    }

    private void stopLoadingComments() {
        if (getActivity() != null) {
            llProgressDialogComments.setVisibility(View.GONE);
            ivProf.setVisibility(View.VISIBLE);
        }
    }

    private void showLoadingComments() {
        if (getActivity() != null) {
            llProgressDialogComments.setVisibility(View.VISIBLE);
            ivProf.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads top-level comments for profileId with the current sortType. An empty adapter goes in
     * first so old rows disappear while loading, and the filled adapter replaces it on success.
     * Without a network nothing happens and the list keeps its rows.
     */
    public void loadComments(final int newId) {
        if (getActivity() != null && PERSONALITYdatabase.isNetworkAvailable(getActivity())) {
            adapter = new CommentAdapter(getActivity(), null, null, null, false,
                    p.sub_cat_id, p.user_id, mCommentAccess);
            lv.setAdapter(adapter);
            showLoadingComments();
            RestClient.get(getActivity())
                    .getComments(profileId, sortType)
                    .enqueue(new Callback<List<Comment>>() {
                        @Override
                        public void onResponse(@NonNull Call<List<Comment>> call, @NonNull Response<List<Comment>> response) {
                            stopLoadingComments();
                            if (response.isSuccessful()) {
                                if (getActivity() != null) {
                                    List<Comment> allComments = response.body();
                                    // The fragment serves as both adapter listeners, so row
                                    // actions return to flag, comment, panel and ignore.
                                    adapter = new CommentAdapter(getActivity(), allComments,
                                            PortraitFragment.this, PortraitFragment.this, false,
                                            p.sub_cat_id, p.user_id, mCommentAccess);
                                    lv.setAdapter(adapter);
                                    setCommentHeaderTextView(allComments);
                                    ibSort.setVisibility(View.VISIBLE);
                                    tvSort.setVisibility(View.VISIBLE);
                                    // A newId above 0 scrolls to position 1, the first row after
                                    // the header.
                                    if (newId > 0) {
                                        lv.setSelection(1);
                                    }
                                }
                            } else {
                                ErrorUtils.handleError(response, getActivity(), TAG);
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<List<Comment>> call, @NonNull Throwable t) {
                            ErrorUtils.handleFailure(t, getActivity(), llProgressDialogComments, TAG);
                            if (getActivity() != null) {
                                ivProf.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

    /**
     * Loads the replies to thisComment into the reply list found in the activity's layout, then
     * opens the reply panel through PortraitActivity.
     */
    private void loadCommentReplies(final Comment thisComment, final boolean commenting) {
        lvReplies = getActivity().findViewById(R.id.listReplies);
        lvReplies.setDivider(null);

        adapterReplies = new CommentAdapter(getActivity(), null, null, null, true,
                p.sub_cat_id, p.user_id, mCommentAccess);
        lvReplies.setAdapter(adapterReplies);

        showLoadingHeader();

        RestClient.get(getActivity())
                .getCommentReplies(thisComment.id)
                .enqueue(new Callback<List<Comment>>() {
                    @Override
                    public void onResponse(@NonNull Call<List<Comment>> call, @NonNull Response<List<Comment>> response) {
                        stopLoadingHeader();
                        if (response.isSuccessful() && getActivity() != null) {

                            // The parent is appended and the list reversed, so the parent comes
                            // first: server [r1, r2] becomes [r1, r2, parent], then [parent, r2,
                            // r1]. A null body leaves the list empty.
                            List<Comment> inputList = new ArrayList<Comment>();
                            if (response.body() != null) {
                                inputList = response.body();
                                inputList.add(thisComment);
                            }
                            List<Comment> flippedList = inputList.subList(0, inputList.size());
                            Collections.reverse(flippedList);

                            adapterReplies = new CommentAdapter(getActivity(), flippedList,
                                    PortraitFragment.this, PortraitFragment.this, true,
                                    p.sub_cat_id, p.user_id, mCommentAccess);
                            lvReplies.setAdapter(adapterReplies);

                            // new_id marks a reply to scroll to; getItemPositionByAdapterId maps
                            // it to a row, or 0 when no row matches.
                            if (thisComment.new_id > 0) {
                                lvReplies.setSelection(getItemPositionByAdapterId(thisComment.new_id));
                            }

                            PortraitActivity.openPanel();

                            // The reply dialog opens only after the panel is filled.
                            if (commenting) {
                                comment(thisComment);
                            }
                        } else {
                            ErrorUtils.handleError(response, getActivity(), TAG);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<List<Comment>> call, @NonNull Throwable t) {
                        ErrorUtils.handleFailure(t, getActivity(), llProgressDialogHeader, TAG);
                        if (getActivity() != null) {
                            ivProf.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * The text comes from chatCount, which onCommentAdded raises: 0 and 1 have their own strings,
     * and 7 gives "7 " plus the plural string.
     */
    private void setCommentHeaderTextView(List<Comment> commentList) {
        // Set the header for the comments from the profile's chat count
        if (chatCount == 0) {
            tvCommentHeader.setText(getResources().getString(R.string.comments_none));
        } else if (chatCount == 1) {
            tvCommentHeader.setText(getResources().getString(R.string.comment_one));
        } else {
            tvCommentHeader.setText(chatCount + " " + getResources().getString(R.string.comments));
        }
    }

    /**
     * Linear search over the reply adapter: a match at index i returns i + 1, so index 2 gives 3;
     * no match returns 0.
     */
    private int getItemPositionByAdapterId(int commentId) {
        for (int i = 0; i < adapterReplies.getCount(); i++) {
            if (adapterReplies.getCommentId(i) == commentId) {
                return i + 1;
            }
        }
        return 0;
    }

}
