/*
 * Builds the app's settings screen from a preferences XML resource and wires listeners onto
 * individual entries. Every entry is looked up by its string key after the XML is loaded, so those
 * keys must match the resource. The screen has two layouts. A signed-in user gets a
 * personality-type picker that is synced to the server through RestClient, a confirmed disconnect
 * that is reported back through the activity result, and a dialog for changing the username.
 * Otherwise the user and notification categories are removed. Server errors and network failures
 * from both remote calls go to ErrorUtils with this class's tag.
 */
package mbti.kickinglettuce.com.mbtidatabase.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import mbti.kickinglettuce.com.mbtidatabase.MyCustomSuggestionProvider;
import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends PreferenceFragmentCompat
                            implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Log tag passed to every ErrorUtils call below so that error output can be traced to this
     * screen.
     */
    private final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Left empty because the preference hierarchy is inflated in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to follow super.onCreate, which sets up the preference manager this call inflates
        // into. Every findPreference lookup below returns an entry only if its key exists in this
        // XML.
        addPreferencesFromResource(R.xml.preferences);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Any later change to any key is delivered to onSharedPreferenceChanged, whose body is
        // empty.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        Preference search_history = findPreference("search_history");
        search_history.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The confirmation is shown before the history is cleared, and it is anchored to
                // the activity's R.id.content view.
                Snackbar.make(getActivity().findViewById(R.id.content), R.string.search_history_cleared,
                        Snackbar.LENGTH_SHORT).show();
                // The authority string must match the one the suggestion provider is registered
                // under, and the mode must match its configured mode, or clearHistory targets the
                // wrong store.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                        MyCustomSuggestionProvider.AUTHORITY, MyCustomSuggestionProvider.MODE);
                // Deletes every saved recent query for that provider, not just those from the
                // current session.
                suggestions.clearHistory();
                // Returning true marks the click as consumed.
                return true;
            }
        });
        // Applies only to API levels above N_MR1, that is 26 and later. On those versions the
        // sound checkbox is taken out of the notification category, so it is never shown there.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            PreferenceCategory notificationsPreference = findPreference("notifyCategory");
            CheckBoxPreference soundPref = findPreference("notify_sound");
            notificationsPreference.removePreference(soundPref);
        }
        // The full user section is set up when the activity is null or the user is logged in.
        // Otherwise the else branch strips the user and notification categories.
        if (getActivity() == null || PrefsActivity.getUserLoggedInStatus(getActivity())) {
            ListPreference mbtiType = findPreference("mbti_type");
            // "XXXX" is the fallback when no type has been stored yet.
            String current = sharedPreferences.getString("mbti_type", "XXXX");
            // A stored value matching one of the sixteen four-letter codes is shown as the
            // summary, and anything else shows "XXXX". For example, a stored "intj" matches no
            // case because the comparison is case sensitive, so it falls to the default.
            switch (current) {
                case "XXXX":
                    mbtiType.setSummary("XXXX");
                    break;
                case "ISTJ":
                    mbtiType.setSummary("ISTJ");
                    break;
                case "ISFJ":
                    mbtiType.setSummary("ISFJ");
                    break;
                case "ESTJ":
                    mbtiType.setSummary("ESTJ");
                    break;
                case "ESFJ":
                    mbtiType.setSummary("ESFJ");
                    break;
                case "ISTP":
                    mbtiType.setSummary("ISTP");
                    break;
                case "ISFP":
                    mbtiType.setSummary("ISFP");
                    break;
                case "ESTP":
                    mbtiType.setSummary("ESTP");
                    break;
                case "ESFP":
                    mbtiType.setSummary("ESFP");
                    break;
                case "INTJ":
                    mbtiType.setSummary("INTJ");
                    break;
                case "INTP":
                    mbtiType.setSummary("INTP");
                    break;
                case "ENTJ":
                    mbtiType.setSummary("ENTJ");
                    break;
                case "ENTP":
                    mbtiType.setSummary("ENTP");
                    break;
                case "INFJ":
                    mbtiType.setSummary("INFJ");
                    break;
                case "INFP":
                    mbtiType.setSummary("INFP");
                    break;
                case "ENFJ":
                    mbtiType.setSummary("ENFJ");
                    break;
                case "ENFP":
                    mbtiType.setSummary("ENFP");
                    break;
                default:
                    mbtiType.setSummary("XXXX");
                    break;
            }
            // Keeps the summary in step with the selection and pushes the new type to the server.
            mbtiType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Uses the same mapping as the switch above. Choosing "ENFP" sets the summary
                    // to "ENFP", and any value outside the list shows "XXXX".
                    if (newValue.equals("XXXX")) mbtiType.setSummary("XXXX");
                    else if (newValue.equals("ISTJ")) mbtiType.setSummary("ISTJ");
                    else if (newValue.equals("ISFJ")) mbtiType.setSummary("ISFJ");
                    else if (newValue.equals("ESTJ")) mbtiType.setSummary("ESTJ");
                    else if (newValue.equals("ESFJ")) mbtiType.setSummary("ESFJ");
                    else if (newValue.equals("ISTP")) mbtiType.setSummary("ISTP");
                    else if (newValue.equals("ISFP")) mbtiType.setSummary("ISFP");
                    else if (newValue.equals("ESTP")) mbtiType.setSummary("ESTP");
                    else if (newValue.equals("ESFP")) mbtiType.setSummary("ESFP");
                    else if (newValue.equals("INTJ")) mbtiType.setSummary("INTJ");
                    else if (newValue.equals("INTP")) mbtiType.setSummary("INTP");
                    else if (newValue.equals("ENTJ")) mbtiType.setSummary("ENTJ");
                    else if (newValue.equals("ENTP")) mbtiType.setSummary("ENTP");
                    else if (newValue.equals("INFJ")) mbtiType.setSummary("INFJ");
                    else if (newValue.equals("INFP")) mbtiType.setSummary("INFP");
                    else if (newValue.equals("ENFJ")) mbtiType.setSummary("ENFJ");
                    else if (newValue.equals("ENFP")) mbtiType.setSummary("ENFP");
                    else mbtiType.setSummary("XXXX");
                    // The request needs the activity for the client and the user id, so it is
                    // skipped when the fragment is detached. In that case the new value is still
                    // saved locally.
                    if (getActivity() != null) {
                        // The call is asynchronous, and true is returned before any response
                        // arrives. A failed request therefore leaves the local value and summary
                        // at the new type.
                        RestClient.get(getActivity()).setUserType(PrefsActivity.getLoggedInUserId(getActivity()),
                                newValue.toString()).enqueue(new Callback<Boolean>() {
                            @Override
                            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                                // Only a non-successful HTTP response is reported. The Boolean
                                // body of a successful one is not read.
                                if (!response.isSuccessful()) {
                                    ErrorUtils.handleError(response, getActivity(), TAG);
                                }
                            }

                            @Override
                            public void onFailure(Call<Boolean> call, Throwable t) {
                                // Covers transport failures such as having no network or a
                                // timeout, where no HTTP response exists.
                                ErrorUtils.handleFailure(t, getActivity(), null, TAG);
                            }
                        });
                    }
                    // Returning true lets the ListPreference save newValue under "mbti_type".
                    return true;
                }
            });
            Preference disconnect = findPreference("disconnect");
            disconnect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Asks for confirmation before disconnecting.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.CustomMaterialDialog);
                    builder.setMessage(R.string.are_you_sure);
                    // Does nothing beyond letting the dialog close itself, so the user stays
                    // connected.
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The fragment does not sign out by itself. It hands the choice to
                            // whoever started the activity, through a RESULT_OK intent carrying
                            // "disconnect" = true, and then closes the settings screen.
                            Intent intent = new Intent();
                            intent.putExtra("disconnect", true);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                    });
                    builder.show();
                    return true;
                }
            });
            Preference changeUserName = findPreference("Username");
            changeUserName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog is built on each click, so every open starts fresh with the
                    // current stored name.
                    final AppCompatDialog dialog = new AppCompatDialog(getActivity());
                    dialog.setContentView(R.layout.dialog_username);
                    dialog.setTitle(getString(R.string.change_username));
                    final EditText userName = dialog.findViewById(R.id.etUsername);
                    // Prefills the field with the locally stored name, so an unchanged submit
                    // sends the same name again.
                    userName.setText(PrefsActivity.getLoggedInUserName(getActivity()));
                    final Button bClose = dialog.findViewById(R.id.bClose);
                    bClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    final Button bChangeUserName = dialog.findViewById(R.id.bChangeUsername);
                    bChangeUserName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String newUserName = userName.getText().toString();
                            // Only an exactly empty string is rejected. A name made of spaces is
                            // still sent to the server.
                            if (!newUserName.equals("")) {
                                RestClient.get(getActivity()).setUsername(PrefsActivity.getLoggedInUserId(getActivity()),
                                        newUserName).enqueue(new Callback<Boolean>() {
                                    @Override
                                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                                        // Dismissing is skipped once the fragment has lost its
                                        // activity, which avoids touching a dialog whose window
                                        // may be gone.
                                        if (getActivity() != null) {
                                            dialog.dismiss();
                                        }
                                        if (response.isSuccessful()) {
                                            if (getActivity() != null) {
                                                // The local name is overwritten only after the
                                                // server accepts the change, so a rejected rename
                                                // leaves the old name in place.
                                                PrefsActivity.setLoggedInUserName(getActivity(), newUserName);
                                                Snackbar.make(getActivity().findViewById(R.id.content),
                                                        R.string.updated_successfully, Snackbar.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // On an error response the dialog is already closed,
                                            // so the user has to reopen it to try again.
                                            ErrorUtils.handleError(response, getActivity(), TAG);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Boolean> call, Throwable t) {
                                        // The dialog stays open on a network failure, so the user
                                        // can press the button again.
                                        ErrorUtils.handleFailure(t, getActivity(), null, TAG);
                                    }
                                });
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.can_not_leave_blank),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // Done after setContentView and before show. The existing window attributes
                    // are copied and only the size is changed, so the dialog spans the screen
                    // width and is as tall as its content.
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(dialog.getWindow().getAttributes());
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog.getWindow().setAttributes(layoutParams);
                    dialog.show();
                    return true;
                }
            });
        } else {
            // When nobody is signed in, the whole user category and the notification category are
            // removed from the root screen. This covers the sound checkbox, even on versions where
            // it was already removed above.
            PreferenceScreen generalPrefs = findPreference("generalPrefs");
            PreferenceCategory userCategory = findPreference("userCategory");
            PreferenceCategory notifCategory = findPreference("notifyCategory");
            generalPrefs.removePreference(userCategory);
            generalPrefs.removePreference(notifCategory);
        }
    }

    /**
     * Called for every preference change because of the registration in onCreate, but no key is
     * handled here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
