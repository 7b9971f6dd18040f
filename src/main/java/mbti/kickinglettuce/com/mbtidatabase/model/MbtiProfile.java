/*
 * Serializable model of a single profile, with two static helpers. handleProfileResults copies the
 * vote, watch and chat values from a result Bundle onto an existing profile in place.
 * getSingleProfile fetches one profile by id and opens PortraitActivity with request code
 * REQUEST_VOTE, so the result reaches the given activity's onActivityResult, where that activity
 * handles it. UserVotesFragment uses the same result pattern.
 */
package mbti.kickinglettuce.com.mbtidatabase.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import mbti.kickinglettuce.com.mbtidatabase.Constants;
import mbti.kickinglettuce.com.mbtidatabase.PortraitActivity;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A mbti profile belonging to a subcategory.
 */
public class MbtiProfile implements Serializable {
    private static final String TAG = MbtiProfile.class.getSimpleName();
    public int is_featured = 0;
    public String personality_type;
    public String description;
    public String divider_title;
    public String featured_title = "";
    public String category = "";
    public String subcategory = "";
    /**
     * mostCommonValue, myValue and theCount are overwritten by handleProfileResults when a vote
     * result arrives.
     */
    public String mostCommonValue = "";
    public String myValue = "";
    public int theCount = 0;
    public int vote_count_enneagram = 0;
    public int user_id = 0;
    public int user_profile_id = 0;
    public int enneagram_vote_id = 0;
    public int id;
    public int is_fixed;
    public int sub_cat_id = 0;
    public int subcategory_edit_lock = 0;
    public int subcategory_user_id = 0;
    public int display_order;
    public int edit_lock;
    public String mbti_profile = "";
    public int is_watching = 0;     //Used as a boolean: whether the user is watching this profile.
    public int watch_count = 0;
    public String wiki_description = "";
    public String create_date;
    public String contributor = "Admin";
    public String contributor_create_date;
    public String contributor_pic_path = "";
    public int cat_id = 0;
    public int chatCount = 0;
    public String profile_image_url = "";
    public String targetValue = "";
    public int allow_voting = 1;
    public int allow_commenting;
    public String alt_subcategory;
    public String enneagram_vote = "";
    public int pdb_public_access = 1;
    public int pdb_comment_access = 1;

    public MbtiProfile() {
    }

    /**
     * Every key is read up front. Missing int keys become 0 and missing string keys become null.
     */
    public static void handleProfileResults(Bundle extras, MbtiProfile target, int position) {
        int user_profile_id = extras.getInt("user_profile_id", 0);
        int user_profile_enneagram_id = extras.getInt("user_profile_enneagram_id", 0);
        String value = extras.getString("value");
        String enneagram_vote = extras.getString("enneagram_vote");
        String winner = extras.getString("profile");
        String profile_name = extras.getString("profile_name");
        String wiki_description = extras.getString("wiki_description");
        int vote_count = extras.getInt("vote_count", 0);
        int vote_count_enneagram = extras.getInt("vote_count_enneagram", 0);
        int is_watching = extras.getInt("is_watching", 0);
        int watch_count = extras.getInt("watch_count", 0);
        int chat_count = extras.getInt("chat_count", 0);

        // Each block runs only when its key is present. Example: if "value" is present but
        // "enneagram_vote" is absent, the type vote fields and mostCommonValue are updated and the
        // enneagram fields keep their previous values. If both keys are present, mostCommonValue
        // is set twice from the same "profile" string.
        if (value != null) {
            target.user_profile_id = user_profile_id;
            target.myValue = value;
            target.mostCommonValue = winner;
            target.theCount = vote_count;
        }
        if(enneagram_vote != null) {
            target.enneagram_vote_id = user_profile_enneagram_id;
            target.enneagram_vote = enneagram_vote;
            target.mostCommonValue = winner;
            target.vote_count_enneagram = vote_count_enneagram;
        }
        // These five fields are overwritten unconditionally. A result Bundle that lacks these keys
        // resets the watch and chat counts to 0 and the name and wiki text to null.
        target.is_watching = is_watching;
        target.watch_count = watch_count;
        target.chatCount = chat_count;
        target.wiki_description = wiki_description;
        target.mbti_profile = profile_name;

    }

    /**
     * Shows a progress dialog, fetches one profile, then opens it in PortraitActivity with request
     * code REQUEST_VOTE on the given activity. The dialog is returned so the caller can dismiss it.
     */
    public static ProgressDialog getSingleProfile(int profile_id, final Activity activity, final Context context) {
        final ProgressDialog mProgress = new ProgressDialog(context);
        if (context != null) {
            // The dialog is shown and the method returns straight away, while the request
            // continues in the background.
            mProgress.show();
            mProgress.setMessage("Loading...");
            RestClient.get(context).getSingleProfile(profile_id).enqueue(new Callback<MbtiProfile>() {
                @Override
                public void onResponse(Call<MbtiProfile> call, Response<MbtiProfile> response) {
                    if (response.isSuccessful()) {
                        MbtiProfile aProfile = response.body();
                        Intent i = new Intent(context, PortraitActivity.class);
                        i.putExtra("profileObj", aProfile);
                        // Launched on the activity rather than a fragment, so the result is
                        // delivered to that activity's onActivityResult.
                        activity.startActivityForResult(i, Constants.REQUEST_VOTE);
                    } else {
                        ErrorUtils.handleError(response, context, TAG);
                    }
                    // hide keeps the dialog object usable, so the caller can still dismiss it
                    // through the returned reference. The failure path dismisses it directly.
                    mProgress.hide();
                }

                @Override
                public void onFailure(Call<MbtiProfile> call, Throwable t) {
                    mProgress.dismiss();
                    // null is passed because no progress layout is involved here; the dialog was
                    // already dismissed on the line above.
                    ErrorUtils.handleFailure(t, context, null, TAG);
                }
            });
        }
        // Returned even when context is null. In that case the dialog was never shown and no
        // request was sent.
        return mProgress;
    }
}
