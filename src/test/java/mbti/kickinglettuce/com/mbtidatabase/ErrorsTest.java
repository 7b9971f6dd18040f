/*
 * Checks how the settings screen handles a username change the server refuses. Signed in as bruno,
 * the test asks for the name alice and expects three results: the refusal text as a toast, the
 * username in the store still bruno, and the same text logged in store.errors under the
 * SettingsFragment tag.
 */
package mbti.kickinglettuce.com.mbtidatabase;

import android.app.Dialog;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ErrorsTest extends AppTestBase {

    @Test
    public void refusedRequestToastsServerMessageAndReportsIt() {
        signIn("bruno@example.com");
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        // The settings fragment is found by its tag, so the click below goes through the real
        // preference screen.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag(Constants.FRAG_SETTINGS);
        settings.findPreference("Username").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etUsername)).setText("alice");
        dialog.findViewById(R.id.bChangeUsername).performClick();
        waitFor();

        assertEquals("That username is already taken.", ShadowToast.getTextOfLatestToast());
        assertEquals("bruno", store.user(3).username);
        assertTrue(store.errors.contains("ERROR SettingsFragment: That username is already taken."));
    }
}
