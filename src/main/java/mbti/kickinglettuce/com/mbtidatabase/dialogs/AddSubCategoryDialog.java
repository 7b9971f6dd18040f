/*
 * Lets a user create a subcategory under the given category from a name, up to four character
 * names (the first required) and an optional group. The group comes from a spinner, built only
 * when the supplied group list has more than two entries. A group can also be typed into a
 * grouping field, which is made visible for categories that allow adding groups or for moderators.
 * At submit time a typed group replaces the spinner choice. The name must be non-blank and not
 * already among the subcategories, and the first character must be filled, before the progress
 * layout is shown and the request posted. mGroupName is the state the spinner listener and the
 * submit handler share.
 */
package mbti.kickinglettuce.com.mbtidatabase.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.util.List;
import java.util.Locale;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.adapters.SpinnerTrendingAdapter;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnSubcategoryAddListener;
import mbti.kickinglettuce.com.mbtidatabase.model.Category;
import mbti.kickinglettuce.com.mbtidatabase.model.SubCategory;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddSubCategoryDialog extends AppCompatDialog {
    private final String TAG = AddSubCategoryDialog.class.getSimpleName();

    private final Context mContext;
    private final Category mCategory;
    private final OnSubcategoryAddListener mCallback;

    /**
     * Each entry becomes a spinner item, and position 0 is treated as the prompt.
     */
    private final List<String> mGroupList;
    private final List<SubCategory> mSubCatList;

    /**
     * Stays null until a group is picked in the spinner or typed, and is sent as it stands, so a
     * request can carry null, "" or a name.
     */
    private String mGroupName;
    /**
     * Progress layout, hidden at start and shown only while a request is running.
     */
    private LinearLayout pDialog;

    public AddSubCategoryDialog(Context context, Category category, List<SubCategory> subcatList, List<String> groupList, OnSubcategoryAddListener addListener) {
        super(context);
        mContext = context;
        mCategory = category;
        mCallback = addListener;
        mGroupList = groupList;
        mSubCatList = subcatList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(mContext.getResources().getString(R.string.add_a_subcategory));
        setContentView(R.layout.dialog_add_subcat);

        final TextInputEditText etChar1 = findViewById(R.id.etChar1);
        final TextInputEditText etChar2 = findViewById(R.id.etChar2);
        final TextInputEditText etChar3 = findViewById(R.id.etChar3);
        final TextInputEditText etChar4 = findViewById(R.id.etChar4);

        final TextInputEditText etSubCat = findViewById(R.id.etSubcat);
        pDialog = findViewById(R.id.progressLayout);
        pDialog.setVisibility(View.GONE);

        final EditText etGrouping = findViewById(R.id.etGrouping);
        // With a null list or two or fewer groups no spinner is set up here, and mGroupName can
        // only come from the grouping field.
        if (mGroupList != null && mGroupList.size() > 2) {
            String[] group_s = new String[mGroupList.size()];
            mGroupList.toArray(group_s);

            // The field is only ever made visible here, when add_groups equals 1 or the user is a
            // moderator. Otherwise its visibility is left as the layout sets it.
            if (mCategory.add_groups == 1 || PrefsActivity.getIsMod(mContext)) {
                etGrouping.setVisibility(View.VISIBLE);
            }

            final Spinner spGroup = findViewById(R.id.spGroup);
            final SpinnerTrendingAdapter sAdapter = new SpinnerTrendingAdapter(mContext, R.layout.support_simple_spinner_dropdown_item, group_s, 3);
            sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spGroup.setVisibility(View.VISIBLE);
            spGroup.setAdapter(sAdapter);
            spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String text = spGroup.getSelectedItem().toString();
                    // Reselects the chosen item through its adapter position, keeping the
                    // displayed selection in line with the text, without selecting it again.
                    spGroup.setSelection(sAdapter.getPosition(text), false);
                    // The prompt entry at position 0 is never stored as a group name. Choosing
                    // it afterwards leaves the earlier choice in place. The catch-all label stands
                    // for the empty group.
                    if (position > 0 && text != null && text.length() > 0) {
                        mGroupName = text.equals(mContext.getString(R.string.everything_else)) ? "" : text;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        final Button bClose = findViewById(R.id.bClose);
        bClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button bSubmit = findViewById(R.id.bSubmit);
        bSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is not trimmed, so leading or trailing spaces are kept and take part in
                // the duplicate check.
                final String text = etSubCat.getText().toString();
                if (text.length() > 0) {

                    boolean exists = false;
                    // Only the same name, in any case, is refused: "art" is accepted when
                    // "Martial arts" exists. The list is iterated directly, so it must not be null
                    // here.
                    for (SubCategory subCat : mSubCatList) {
                        if (subCat != null && subCat.subcategory != null) {
                            if (subCat.subcategory.toLowerCase(Locale.getDefault())
                                    .equals(text.toLowerCase(Locale.getDefault()))) {
                                exists = true;
                            }
                        }
                    }
                    if (!exists) {
                        // Each character value is the field's text, or "" when the field is empty,
                        // so the request never gets a null character.
                        String char1 = etChar1.getText().toString().length() > 0 ? etChar1.getText().toString() : "";
                        String char2 = etChar2.getText().toString().length() > 0 ? etChar2.getText().toString() : "";
                        String char3 = etChar3.getText().toString().length() > 0 ? etChar3.getText().toString() : "";
                        String char4 = etChar4.getText().toString().length() > 0 ? etChar4.getText().toString() : "";
                        // Only the first character is required; the second to fourth may be sent
                        // as empty strings.
                        if (char1.length() > 0) {
                            // A non-empty typed group overrides any spinner choice. An empty field
                            // keeps whatever the spinner set.
                            if (etGrouping != null && etGrouping.getText().toString().length() > 0) {
                                mGroupName = etGrouping.getText().toString();
                            }

                            // Shows the progress layout while the request runs; the response or
                            // the failure hides it again.
                            pDialog.setVisibility(View.VISIBLE);
                            // The request carries the name, the four characters, the category id,
                            // the group and the logged-in user id, and the server returns the new
                            // subcategory id.
                            RestClient.get(mContext)
                                    .setSubcategory(text, char1, char2, char3, char4, mCategory.id, mGroupName, PrefsActivity.getLoggedInUserId(mContext))
                                    .enqueue(new Callback<Integer>() {
                                @Override
                                public void onResponse(Call<Integer> call, Response<Integer> response) {
                                    if (response.isSuccessful()) {
                                        int subCatId = response.body();
                                        // The name field is cleared only on success, before the
                                        // listener receives the new id.
                                        etSubCat.setText("");

                                        mCallback.onSubcategoryAdded(subCatId);
                                    } else {
                                        ErrorUtils.handleError(response, mContext, TAG);
                                    }
                                    // Both a successful and an unsuccessful response hide the
                                    // progress layout and then dismiss. So a subcategory the
                                    // server rejects also closes the dialog, after ErrorUtils has
                                    // reported it.
                                    pDialog.setVisibility(View.GONE);

                                    if (mContext != null)
                                        dismiss();
                                }

                                @Override
                                public void onFailure(Call<Integer> call, Throwable t) {
                                    // On failure the progress layout is hidden and the dialog
                                    // stays open.
                                    ErrorUtils.handleFailure(t, mContext, pDialog, TAG);
                                }
                            });
                        } else {
                            // Shown when the first character field is blank, even if later
                            // character fields are filled.
                            Toast.makeText(mContext, R.string.add_one_person_to_subcategory, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.can_not_leave_blank), Toast.LENGTH_SHORT).show();
                }
            }

        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());

        // Set the width and height
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Full width with content height, so the optional spinner and grouping field can grow the
        // dialog.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Apply these changes to the dialog window
        getWindow().setAttributes(lp);
    }
}
