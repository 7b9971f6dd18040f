/*
 * Account model holding a user's profile, standing and contribution details, plus a static helper
 * that registers the device's push token for the logged-in user. toString returns the username, so
 * the object can be shown directly by widgets that render items through toString.
 */
package mbti.kickinglettuce.com.mbtidatabase.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A user account with its profile and standing details.
 */
public class User {
    private static final String TAG = User.class.getSimpleName();
    public int id = 0;
    public String pic_path = "https://api.typesite.example/profile_images/0.png";
    public String username = "";
    public String hashed_password = "";
    public String email = "";
    public String device = "";
    public String create_date = "";
    public String g_plus_id = "";
    public String user_mbti = "XXXX";
    public String last_login = "";
    public int vote_count = 0;
    public int profile_count = 0;
    public String favorite_cat = "";
    public int user_like_count = 0;
    public int favorites_count = 0;
    public String bio = "";
    public String hometown = "";
    public int favorited = 0;
    public int unread_notifications;
    public int back_favorited;
    public int is_mod = 0;
    /**
     * notifications starts as an empty list, while friends starts as null and needs a check before
     * use.
     */
    public List<Notification> notifications = new ArrayList<>();
    public List<User> friends;
    public String user_enneatype = "";
    public String discord_tag = "0000";
    public int reputation = 0;
    public int is_ignored = 0;
    public int discord_reputation_minimum = 0;
    public String secure_token = "PLACEHOLDER";
    public String standing_title;
    public String standing_details;
    public int standing_progress = 0;
    public String contribution_title;
    public String contribution_details;
    public int contribution_progress = 0;
    public int pdb_subcategory = 0;
    public boolean pdb_subcategory_is_active = false;
    public int pdb_allow_voting = 1;
    public int pdb_comment_access = 1;
    public int pdb_public_access = 1;

    public User() {

    }

    @Override
    public String toString() {
        // Returns an empty string for a user whose name was never set, because username defaults
        // to "".
        return username;
    }

    /**
     * action is passed unchanged to the setGCM call along with the logged-in user id and the
     * stored token.
     */
    public static void sendRegistrationToServer(final Context context, String action) {
        String fcmToken = PrefsActivity.getFCMToken(context);
        // The token is sent only when both conditions hold. Example: with a logged-in id of 0 or
        // an empty stored token, nothing is sent.
        if (PrefsActivity.getLoggedInUserId(context) > 0 && fcmToken.length() > 0) {
            //Update user gcm token from their user id
            RestClient.get(context)
                    .setGCM(action, PrefsActivity.getLoggedInUserId(context), fcmToken)
                    .enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    if (!response.isSuccessful()) {
                        // Unsuccessful responses are only logged with their code and message.
                        // Nothing is retried or shown to the user.
                        Log.e(TAG, response.code() + " " + response.message());
                    }
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    // The message can be null even when t is not; Log.e is given "null" then.
                    if (t != null) {
                        Log.e(TAG, String.valueOf(t.getMessage()));
                    }
                }
            });
        }
    }
}
