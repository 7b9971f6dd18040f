package mbti.kickinglettuce.com.mbtidatabase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import mbti.kickinglettuce.com.mbtidatabase.fragments.SettingsFragment;

/**
 * The settings screen, hosting SettingsFragment; its static helpers read and write the app's
 * stored preferences (signed-in user, cached server values, first-run flags).
 */
public class PrefsActivity extends AppCompatActivity {
    private static final String TAG = PrefsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new SettingsFragment(), Constants.FRAG_SETTINGS)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getLoggedInUserId(Context context) {
        return prefs(context).getInt(Constants.PREF_LOGGEDIN_USER_USERID, 0);
    }

    public static void setLoggedInUserId(Context context, int id) {
        prefs(context).edit().putInt(Constants.PREF_LOGGEDIN_USER_USERID, id).apply();
    }

    public static boolean getUserLoggedInStatus(Context context) {
        return prefs(context).getBoolean(Constants.PREF_USER_LOGGEDIN_STATUS, false);
    }

    public static void setUserLoggedInStatus(Context context, boolean status) {
        prefs(context).edit().putBoolean(Constants.PREF_USER_LOGGEDIN_STATUS, status).apply();
    }

    public static String getLoggedInUserName(Context context) {
        return prefs(context).getString(Constants.PREF_LOGGEDIN_USER_USERNAME, "");
    }

    public static void setLoggedInUserName(Context context, String name) {
        prefs(context).edit().putString(Constants.PREF_LOGGEDIN_USER_USERNAME, name).apply();
    }

    public static void setLoggedInUserPicPath(Context context, String path) {
        prefs(context).edit().putString(Constants.PREF_LOGGEDIN_USER_PICPATH, path).apply();
    }

    /**
     * The user's own type, kept under the settings screen's key so the type list shows it.
     */
    public static void setUserType(Context context, String type) {
        prefs(context).edit().putString(Constants.SETTINGS_PREF_MBTI_TYPE, type).apply();
    }

    /**
     * The session token RestClient sends. Not named getToken: Context has a static getToken
     * (a hidden API that the build's android-all exposes) that javac will not let it hide.
     */
    public static String getSecureToken(Context context) {
        return prefs(context).getString(Constants.KEY_SECURE_TOKEN, "PLACEHOLDER");
    }

    public static void setToken(Context context, String token) {
        prefs(context).edit().putString(Constants.KEY_SECURE_TOKEN, token).apply();
    }

    public static boolean getInEU(Context context) {
        return prefs(context).getBoolean(Constants.PREF_USER_IN_EU, false);
    }

    public static String getFCMToken(Context context) {
        return prefs(context).getString(Constants.FCM_REG_PREF, "");
    }

    public static void setFCMToken(Context context, String token) {
        prefs(context).edit().putString(Constants.FCM_REG_PREF, token).apply();
    }

    public static boolean getIsMod(Context context) {
        return prefs(context).getBoolean(Constants.PREF_USER_IS_MOD, false);
    }

    public static void setIsMod(Context context, boolean isMod) {
        prefs(context).edit().putBoolean(Constants.PREF_USER_IS_MOD, isMod).apply();
    }

    public static boolean getShowUpgrade(Context context) {
        return prefs(context).getBoolean(Constants.PREF_SHOW_UPGRADE, true);
    }

    public static void setShowUpgrade(Context context, boolean show) {
        prefs(context).edit().putBoolean(Constants.PREF_SHOW_UPGRADE, show).apply();
    }

    public static boolean getShowVoteIndicators(Context context) {
        return prefs(context).getBoolean(Constants.PREF_SHOW_VOTE_INDICATOR, true);
    }

    public static String getDiscordInvite(Context context) {
        return prefs(context).getString(Constants.PREF_DISCORD_INVITE, "");
    }

    public static void setDiscordInvite(Context context, String invite) {
        prefs(context).edit().putString(Constants.PREF_DISCORD_INVITE, invite == null ? "" : invite).apply();
    }

    public static String getEvent(Context context) {
        return prefs(context).getString(Constants.PREF_EVENT_DATA, "");
    }

    public static void setEvent(Context context, String event) {
        prefs(context).edit().putString(Constants.PREF_EVENT_DATA, event).apply();
    }

    public static void setPDBSubCatId(Context context, int id) {
        prefs(context).edit().putInt(Constants.PREF_GET_PDB_SUB_CAT_ID, id).apply();
    }

    public static int getUnreadNotify(Context context) {
        return prefs(context).getInt(Constants.PREF_UNREAD_NOTIFY, 0);
    }

    public static void setUnreadNotify(Context context, int count) {
        prefs(context).edit().putInt(Constants.PREF_UNREAD_NOTIFY, count).apply();
    }

    public static void setContactEmail(Context context, String email) {
        prefs(context).edit().putString(Constants.PREF_USER_CONTACT_EMAIL, email).apply();
    }

    public static void setContentCount(Context context, int count) {
        prefs(context).edit().putInt(Constants.PREF_USER_CONTENT_COUNT, count).apply();
    }

    /**
     * True while the first-run notice stored under key (a PREF_FIRST_OPEN_* key) is still to be
     * shown; setFirstOpen marks it as shown.
     */
    public static boolean getFirstOpen(Context context, String key) {
        return prefs(context).getBoolean(key, true);
    }

    public static void setFirstOpen(Context context, String key) {
        prefs(context).edit().putBoolean(key, false).apply();
    }

    public static String getCachePurchase(Context context) {
        return prefs(context).getString(Constants.PREF_CACHE_PURCHASE, "");
    }

    public static void setCachePurchase(Context context, String purchase) {
        prefs(context).edit().putString(Constants.PREF_CACHE_PURCHASE, purchase).apply();
    }

    /**
     * Forgets the signed-in user; the app then acts as signed out.
     */
    public static void clearLoggedInUser(Context context) {
        prefs(context).edit()
                .remove(Constants.PREF_USER_LOGGEDIN_STATUS)
                .remove(Constants.PREF_LOGGEDIN_USER_USERID)
                .remove(Constants.PREF_LOGGEDIN_USER_USERNAME)
                .remove(Constants.PREF_LOGGEDIN_USER_PICPATH)
                .remove(Constants.PREF_USER_IS_MOD)
                .remove(Constants.KEY_SECURE_TOKEN)
                .remove(Constants.SETTINGS_PREF_MBTI_TYPE)
                .remove(Constants.PREF_UNREAD_NOTIFY)
                .apply();
    }
}
