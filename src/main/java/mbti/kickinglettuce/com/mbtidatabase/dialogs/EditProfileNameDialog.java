/*
 * Edits one line of text and saves it through a server call. onCreate takes the title and starting
 * text from overridable methods. On submit, the input is trimmed, refused when blank unless
 * canBeBlank allows it, and then sent with the call from send. Only a successful response closes
 * the dialog and passes the trimmed text to onSaved; errors and failures go through ErrorUtils and
 * leave the dialog open. By default it renames mProfile and reports to mCallback, so both must be
 * non-null unless a subclass overrides getText, send and onSaved.
 */
package mbti.kickinglettuce.com.mbtidatabase.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.textfield.TextInputEditText;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnProfileUpdateListener;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dialog for renaming a profile. A blank name is refused; the new name goes back through the
 * listener once the server accepts it. Subclasses edit other texts the same way by overriding the
 * protected steps (title, starting text, request, result).
 */
public class EditProfileNameDialog extends AppCompatDialog {
    /**
     * Not final, so a subclass can log under its own tag by assigning it in an initializer.
     */
    protected String TAG = EditProfileNameDialog.class.getSimpleName();

    protected final Context mContext;
    protected final MbtiProfile mProfile;
    protected final OnProfileUpdateListener mCallback;

    public EditProfileNameDialog(Context context, MbtiProfile profile, OnProfileUpdateListener updateListener) {
        super(context);
        mContext = context;
        mProfile = profile;
        mCallback = updateListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_text);
        // getTitleId and getText are called in onCreate, after construction, so an override may
        // use fields its subclass set up.
        setTitle(mContext.getString(getTitleId()));

        final TextInputEditText etEdit = findViewById(R.id.etEdit);
        etEdit.setText(getText());

        Button bSubmit = findViewById(R.id.bSubmit);
        bSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is both what is sent and what onSaved gets; for example, "  Bob
                // " becomes "Bob".
                final String text = etEdit.getText().toString().trim();
                if (text.length() == 0 && !canBeBlank()) {
                    Toast.makeText(mContext, R.string.can_not_leave_blank, Toast.LENGTH_SHORT).show();
                    return;
                }
                send(text).enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                        if (response.isSuccessful()) {
                            // The dialog is dismissed before onSaved runs, and neither happens for
                            // an error response.
                            dismiss();
                            onSaved(text);
                        } else {
                            ErrorUtils.handleError(response, mContext, TAG);
                        }
                    }

                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t) {
                        ErrorUtils.handleFailure(t, mContext, null, TAG);
                    }
                });
            }
        });

        Button bClose = findViewById(R.id.bClose);
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Attributes are copied first so that only the width changes.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());

        // Set the width
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    /**
     * Override to change the title; it must be a string resource id.
     */
    protected int getTitleId() {
        return R.string.edit_name;
    }

    /**
     * The text the field starts with; by default the profile's current name.
     */
    protected String getText() {
        return mProfile.mbti_profile;
    }

    /**
     * Return true to let an empty (after trimming) text be sent.
     */
    protected boolean canBeBlank() {
        return false;
    }

    /**
     * Builds the save request for the trimmed text; by default it renames mProfile as the
     * logged-in user.
     */
    protected Call<Boolean> send(String name) {
        return RestClient.get(mContext).updateProfile(mProfile.id, name, PrefsActivity.getLoggedInUserId(mContext));
    }

    /**
     * Runs only after a successful response, with the trimmed text.
     */
    protected void onSaved(String name) {
        mCallback.updateProfileName(name);
    }
}
