/*
 * Signs in by sending the device name and an ID token to the server's login call, then stores the
 * returned user in preferences, shows a dialog guarded by a first-open flag, makes sure a push
 * token is saved, registers it with the server and finally runs the caller's callback. Sign-out
 * runs the other way: it asks the server to drop this device's push registration, then clears the
 * stored user. Everything is static and keyed on the passed Activity, which also hosts the toasts
 * and dialogs.
 */
package mbti.kickinglettuce.com.mbtidatabase.utility;

import android.app.Activity;
import android.os.Build;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import mbti.kickinglettuce.com.mbtidatabase.Constants;
import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.model.User;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import standin.PushTokenStandIn;
import standin.SignInStandIn;

/**
 * Signs the user in with the account's ID token (token_auth) and out again, keeping the
 * signed-in user and the push registration in step.
 */
public class SignInHelper {
    private static final String TAG = SignInHelper.class.getSimpleName();

    /**
     * onSignedIn, when not null, runs once the user is stored.
     */
    public static void signIn(final Activity activity, final Runnable onSignedIn) {
        // Without a token nothing is sent: the user sees a toast, stays signed out, and the
        // callback never runs.
        String idToken = SignInStandIn.getIdToken();
        if (idToken == null) {
            Toast.makeText(activity, Constants.MESSAGE_PROBLEM_WITH_GOOGLE_ACCOUNT, Toast.LENGTH_LONG).show();
            return;
        }
        // The device label is the manufacturer and the model joined by a space; enqueue delivers
        // the result later, so signIn returns before the user is stored.
        RestClient.get(activity).getUserLogin(Build.MANUFACTURER + " " + Build.MODEL, idToken)
                .enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        // A success status with an empty body is treated like a failed status and
                        // goes to ErrorUtils.
                        if (response.isSuccessful() && response.body() != null) {
                            // Stored first, so registration and the callback run with the
                            // signed-in state already saved.
                            storeUser(activity, response.body());
                            if (PrefsActivity.getFirstOpen(activity, Constants.PREF_FIRST_OPEN_NEW_ACCOUNT)) {
                                PrefsActivity.setFirstOpen(activity, Constants.PREF_FIRST_OPEN_NEW_ACCOUNT);
                                new MaterialAlertDialogBuilder(activity, R.style.CustomMaterialDialog)
                                        .setMessage(Constants.PREF_FIRST_OPEN_NEW_ACCOUNT_MESSAGE)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                            // An empty saved push token is filled from the token source, so
                            // registration has a token to send.
                            if (PrefsActivity.getFCMToken(activity).length() == 0) {
                                PrefsActivity.setFCMToken(activity, PushTokenStandIn.getToken());
                            }
                            User.sendRegistrationToServer(activity, Constants.FCM_TOKEN_ADD);
                            if (onSignedIn != null) {
                                onSignedIn.run();
                            }
                        } else {
                            ErrorUtils.handleError(response, activity, TAG);
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        ErrorUtils.handleFailure(t, activity, null, TAG);
                    }
                });
    }

    /**
     * Copies the server's user into preferences; is_mod arrives as an integer and only 1 makes the
     * user a moderator.
     */
    private static void storeUser(Activity activity, User user) {
        PrefsActivity.setLoggedInUserId(activity, user.id);
        PrefsActivity.setLoggedInUserName(activity, user.username);
        PrefsActivity.setLoggedInUserPicPath(activity, user.pic_path);
        PrefsActivity.setUserType(activity, user.user_mbti);
        PrefsActivity.setIsMod(activity, user.is_mod == 1);
        PrefsActivity.setToken(activity, user.secure_token);
        PrefsActivity.setUserLoggedInStatus(activity, true);
        PrefsActivity.setUnreadNotify(activity, user.unread_notifications);
    }

    /**
     * Removes this device's push registration and forgets the signed-in user.
     */
    public static void signOut(Activity activity) {
        // Placed before the stored user is cleared, while the signed-in data is still present for
        // the removal request.
        User.sendRegistrationToServer(activity, Constants.FCM_TOKEN_REMOVE);
        PrefsActivity.clearLoggedInUser(activity);
        Toast.makeText(activity, Constants.MESSAGE_DISCONNECT_GOOGLE_ACCOUNT, Toast.LENGTH_LONG).show();
    }
}
