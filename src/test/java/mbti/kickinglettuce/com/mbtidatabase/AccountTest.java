/*
 * Robolectric tests of account flows against AppTestBase's in-process stub server: signing in from
 * the main menu, disconnecting through settings and handing that result back to MainActivity,
 * changing the type and username in settings, clearing recent searches, and the About screen's
 * link and contact intents. Each test drives real activities and calls waitFor, so REST callbacks
 * finish before the assertions check both the app's preferences and the stub store.
 */
package mbti.kickinglettuce.com.mbtidatabase;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;
import stubserver.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    @Test
    public void signInShowsServersUnreadCountAtOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor();
        // The account is set only after MainActivity has loaded, so the menu click does the
        // sign-in; the badge must already show the server's unread count.
        System.setProperty("signin.account", "alice@example.com");
        shadowOf(main).clickMenuItem(R.id.action_sign_in);
        waitFor();
        assertEquals(1, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getBadge(R.id.nav_notifications).getNumber());
    }

    /**
     * Settings and About host their preference screens as fragments found by tag.
     */
    private static PreferenceFragmentCompat fragment(androidx.fragment.app.FragmentActivity a, String tag) {
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void signInThenDisconnectThroughSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor();
        // With no signin.account set, no token is found, so the only result is the problem toast
        // and the user stays signed out.
        shadowOf(main).clickMenuItem(R.id.action_sign_in);
        assertEquals(Constants.MESSAGE_PROBLEM_WITH_GOOGLE_ACCOUNT, ShadowToast.getTextOfLatestToast());
        assertFalse(PrefsActivity.getUserLoggedInStatus(main));

        System.setProperty("signin.account", "carol@example.com");
        shadowOf(main).clickMenuItem(R.id.action_sign_in);
        waitFor();
        // An account outside the seed is created by the server on its first sign-in, and the test
        // then finds it by username.
        Store.User u = store.userNamed("carol");
        assertEquals(u.id, PrefsActivity.getLoggedInUserId(main));
        assertEquals(u.secure_token, PrefsActivity.getSecureToken(main));
        // The new account sees the first-open dialog, and the push token saved in preferences is
        // the first one the server recorded.
        assertEquals(Constants.PREF_FIRST_OPEN_NEW_ACCOUNT_MESSAGE,
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(PrefsActivity.getFCMToken(main), u.push_tokens.get(0));
        assertFalse(signInShown(main));
        assertTrue(RestClient.get(main).setUserProfile(0, 3, "Tobias Wren", "INTJ", u.id).execute().isSuccessful());
        assertNotNull(store.vote(u.id, 3, false));

        // A non-zero count makes the later null badge show that disconnect cleared it.
        PrefsActivity.setUnreadNotify(main, 2);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Settings is the drawer's second-to-last row; it is started for a result, which is later
        // replayed into MainActivity.
        drawer.performItemClick(null, drawer.getCount() - 2, 0);
        ShadowActivity.IntentForResult settingsIntent = shadowOf(main).getNextStartedActivityForResult();
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, settingsIntent.intent).setup().get();
        // Disconnect opens a confirm dialog; its positive button and one idle pass finish
        // PrefsActivity.
        fragment(prefs, Constants.FRAG_SETTINGS).findPreference("disconnect").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.isFinishing());
        // receiveResult delivers the settings result, and the assertions below check that sign-out
        // ran: toast, user id 0, no server push token, sign-in shown again and no badge.
        shadowOf(main).receiveResult(settingsIntent.intent, shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
        waitFor();
        assertEquals(Constants.MESSAGE_DISCONNECT_GOOGLE_ACCOUNT, ShadowToast.getTextOfLatestToast());
        assertFalse(PrefsActivity.getUserLoggedInStatus(main));
        assertEquals(0, PrefsActivity.getLoggedInUserId(main));
        assertTrue(u.push_tokens.isEmpty());
        assertTrue(signInShown(main));
        assertNull(((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getBadge(R.id.nav_notifications));
    }

    private static boolean signInShown(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.action_sign_in).isVisible();
    }

    @Test
    public void settingsChangeTypeAndUsernameOnServer() {
        signIn("bruno@example.com");
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PreferenceFragmentCompat settings = fragment(prefs, Constants.FRAG_SETTINGS);
        ListPreference type = settings.findPreference("mbti_type");
        assertEquals("ISTP", type.getSummary());
        // callChangeListener is run by hand before setValue, as the framework does, so the
        // listener's server update runs and can veto the change.
        if (type.callChangeListener("INTJ")) type.setValue("INTJ");
        waitFor();
        assertEquals("INTJ", type.getSummary());
        assertEquals("INTJ", store.user(3).user_mbti);

        settings.findPreference("Username").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.etUsername);
        // An empty name is refused with a toast before any request; a valid one updates the server
        // and the stored name and closes the dialog.
        name.setText("");
        dialog.findViewById(R.id.bChangeUsername).performClick();
        assertEquals(prefs.getString(R.string.can_not_leave_blank), ShadowToast.getTextOfLatestToast());
        name.setText("bruno_b");
        dialog.findViewById(R.id.bChangeUsername).performClick();
        waitFor();
        assertEquals("bruno_b", store.user(3).username);
        assertEquals("bruno_b", PrefsActivity.getLoggedInUserName(prefs));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void clearingSearchHistoryEmptiesRecentQueries() throws Exception {
        new SearchRecentSuggestions(context(), MyCustomSuggestionProvider.AUTHORITY, MyCustomSuggestionProvider.MODE)
                .saveRecentQuery("ho", null);
        Uri uri = Uri.parse("content://" + MyCustomSuggestionProvider.AUTHORITY + "/search_suggest_query");
        // Saving a recent query finishes on another thread, so the test polls up to 100 times, 20
        // ms apart (about 2 s), until the provider returns a row.
        for (int i = 0; i < 100 && recent(uri) == 0; i++) Thread.sleep(20);
        assertEquals(1, recent(uri));

        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        fragment(prefs, Constants.FRAG_SETTINGS).findPreference("search_history").performClick();
        assertEquals(0, recent(uri));
    }

    private int recent(Uri uri) {
        // Counts the suggestion rows the provider returns for this URI, closing the cursor
        // afterwards.
        Cursor c = context().getContentResolver().query(uri, null, " ?", new String[]{""}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aboutEntriesStartTheirIntents() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        PreferenceFragmentCompat entries = fragment(about, Constants.FRAG_ABOUT);
        // Privacy opens a view intent on the privacy link; contact is wrapped in a chooser, so the
        // send intent is read from EXTRA_INTENT.
        entries.findPreference(Constants.ABOUT_PREF_PRIVACY).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Constants.PRIVACY_LINK, view.getDataString());

        entries.findPreference(Constants.ABOUT_PREF_CONTACT).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{Constants.CONTACT_EMAIL_ADDRESS}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
