/*
 * Shows the about preferences from R.xml.about and turns a tap on a known key into an intent
 * handled outside the app. Contact becomes an e-mail chooser; the apps, privacy, change log and
 * developer site entries become view intents for their URLs. The change log entry shows the app's
 * version name as its summary and opens the app's store page. Any other key falls through to the
 * default preference handling.
 */
package mbti.kickinglettuce.com.mbtidatabase.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import mbti.kickinglettuce.com.mbtidatabase.BuildConfig;
import mbti.kickinglettuce.com.mbtidatabase.Constants;
import mbti.kickinglettuce.com.mbtidatabase.R;

/**
 * The about entries: contact by e-mail, the developer's apps, privacy policy, change log,
 * developer site and the open source libraries; each link opens outside the app.
 */
public class AboutFragment extends PreferenceFragmentCompat {
    private static final String TAG = AboutFragment.class.getSimpleName();

    public AboutFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.about, rootKey);
        // The about XML must contain the change log key, since the summary is set on the found
        // preference without a null check.
        findPreference(Constants.ABOUT_PREF_CHANGE_LOG).setSummary(BuildConfig.VERSION_NAME);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Intent intent;
        switch (preference.getKey()) {
            case Constants.ABOUT_PREF_CONTACT:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType(Constants.CONTACT_EMAIL_TYPE);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{Constants.CONTACT_EMAIL_ADDRESS});
                intent.putExtra(Intent.EXTRA_SUBJECT, Constants.CONTACT_EMAIL_SUBJECT);
                // The chooser lets the user pick a mail app and takes its title from the tapped
                // preference.
                intent = Intent.createChooser(intent, preference.getTitle());
                break;
            case Constants.ABOUT_PREF_APPS:
                intent = view(Constants.URL_PLAY_STORE_LINK);
                break;
            case Constants.ABOUT_PREF_PRIVACY:
                intent = view(Constants.PRIVACY_LINK);
                break;
            case Constants.ABOUT_PREF_CHANGE_LOG:
                // The store page is built from this build's application id, so each build flavour
                // links to its own listing.
                intent = view("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID);
                break;
            case Constants.ABOUT_PREF_DEV_SITE:
                intent = view(Constants.URL_KL_APPS);
                break;
            default:
                return super.onPreferenceTreeClick(preference);
        }
        startActivity(intent);
        // Returning true marks the tap as handled, so no further preference handling runs.
        return true;
    }

    /**
     * Builds an ACTION_VIEW intent for the parsed URL, which the system routes to whatever app
     * handles it.
     */
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
