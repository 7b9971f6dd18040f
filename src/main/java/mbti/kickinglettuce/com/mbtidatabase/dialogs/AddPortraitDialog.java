/*
 * Collects a profile name and an optional wiki link, then posts a new profile under the given
 * subcategory for the logged-in user. Before anything is sent, the name is checked against the
 * names in the supplied profile list. A blank name or a case-insensitive duplicate only raises a
 * toast. When any server response arrives, the name field is cleared and the keyboard hidden. Only
 * a successful response dismisses the dialog and hands the new profile id to the listener. Errors
 * are passed to ErrorUtils and the dialog stays open.
 */
package mbti.kickinglettuce.com.mbtidatabase.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.util.List;
import java.util.Locale;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnPortraitAddListener;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.model.SubCategory;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddPortraitDialog extends AppCompatDialog {
    private final String TAG = AddPortraitDialog.class.getSimpleName();

    private final Context mContext;
    /**
     * Read only by the duplicate check when the add button is pressed. A null list blocks
     * submission with a toast, so no request is ever sent.
     */
    private final List<MbtiProfile> mList;
    private final SubCategory mSubCategory;
    private final OnPortraitAddListener mCallback;

    public AddPortraitDialog(Context context, SubCategory subCategory, List<MbtiProfile> profiles, OnPortraitAddListener itemAddListener) {
        super(context);
        mContext = context;
        mSubCategory = subCategory;
        mList = profiles;
        mCallback = itemAddListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_add_profiles);
        setTitle(mContext.getString(R.string.add_new_profile));

        final TextInputEditText etAdd = findViewById(R.id.etAddProfile);
        final TextInputEditText etWiki = findViewById(R.id.etWiki);

        Button bAdd = findViewById(R.id.bAddProfile);
        bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mList != null) {
                    String text = etAdd.getText().toString();
                    String wikiLink = etWiki.getText().toString();
                    // Only the length is tested, so a name made of spaces counts as non-blank.
                    if (text.length() > 0) {
                        boolean exists = false;
                        for (MbtiProfile mp : mList) {
                            if (mp.mbti_profile != null) {
                                // Both sides are lowercased with the default locale, so "Jane Doe"
                                // and "jane doe" match. Entries whose name is null are skipped.
                                if (mp.mbti_profile.toLowerCase(Locale.getDefault()).equals(text.toLowerCase(Locale.getDefault()))) {
                                    exists = true;
                                }
                            }
                        }
                        if (!exists) {
                            // The wiki link is sent as typed, including an empty string. The
                            // subcategory's id ties the new profile to it, so mSubCategory must
                            // not be null here.
                            RestClient.get(mContext)
                                    .setProfile(text, wikiLink, PrefsActivity.getLoggedInUserId(getContext()), mSubCategory.id)
                                    .enqueue(new Callback<Integer>() {
                                        @Override
                                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                                            // This runs before the status is checked, so the typed
                                            // name is also cleared when the server rejects it.
                                            closeKeyboard(etAdd);
                                            if (response.isSuccessful()) {
                                                // The dialog is dismissed first, so the listener
                                                // receives the id after the dialog is gone.
                                                dismiss();

                                                int profileId = response.body();
                                                mCallback.onPortraitAdd(profileId);
                                            } else {
                                                ErrorUtils.handleError(response, mContext, TAG);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Integer> call, Throwable t) {
                                            // No progress view exists in this dialog, hence the
                                            // null. On failure the dialog and the typed text stay
                                            // as they were.
                                            ErrorUtils.handleFailure(t, mContext, null, TAG);
                                        }
                                    });
                        } else {
                            Toast.makeText(mContext, R.string.already_exists, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.can_not_leave_blank), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.no_attached_list), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button bClose = findViewById(R.id.bClose);
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(etAdd);
                dismiss();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the current attributes first means only the width below is changed.
        lp.copyFrom(getWindow().getAttributes());

        // Set the width
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Apply these changes to the dialog window
        getWindow().setAttributes(lp);
    }

    /**
     * Clear text from EditText and close Soft Keyboard
     */
    private void closeKeyboard(EditText editText) {
        // The text is cleared and focus dropped before the keyboard is hidden through the field's
        // window token.
        editText.setText("");
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
