/*
 * Collects a user's report on a target given as a type and an id. The user picks a reason in a
 * spinner filled from browse_report_reasons and may type a message. Submit sends the logged-in
 * user id, the reason, the target and the message to setUserReport. Position 0 is refused with a
 * toast, so nothing is sent until a real reason is picked. The dialog closes only on a successful
 * HTTP response; HTTP errors and network failures go to ErrorUtils and leave it open for another
 * try.
 */
package mbti.kickinglettuce.com.mbtidatabase.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.textfield.TextInputEditText;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.adapters.SpinnerTrendingAdapter;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dialog for reporting a profile or a subcategory ("profile" / "subcat" with its id): the user
 * picks a reason (its position in the reason list is the report type id) and may add a message.
 */
public class ReportChoiceDialog extends AppCompatDialog {
    private final String TAG = ReportChoiceDialog.class.getSimpleName();

    private final Context mContext;
    private final String mTargetType;
    private final int mTargetId;

    public ReportChoiceDialog(Context context, String targetType, int targetId) {
        super(context);
        mContext = context;
        mTargetType = targetType;
        mTargetId = targetId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_report_choice);
        setTitle(mContext.getString(R.string.report));

        final Spinner spReason = findViewById(R.id.spReportType);
        SpinnerTrendingAdapter adapter = new SpinnerTrendingAdapter(mContext, R.layout.spinner_textview,
                mContext.getResources().getStringArray(R.array.browse_report_reasons), 3);
        // The closed spinner uses spinner_textview, while the open list uses the platform's
        // standard dropdown row.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spReason.setAdapter(adapter);
        final TextInputEditText etMessage = findViewById(R.id.etMessage);

        Button bSubmit = findViewById(R.id.bSubmit);
        bSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the "pick a reason" prompt.
                int reason = spReason.getSelectedItemPosition();
                if (reason <= 0) {
                    Toast.makeText(mContext, R.string.browse_report_pick_reason, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The spinner position is sent unchanged as the reason, so the order of
                // browse_report_reasons decides each entry's id; picking the entry at position 2
                // sends 2.
                RestClient.get(mContext)
                        .setUserReport(PrefsActivity.getLoggedInUserId(mContext), reason, mTargetType, mTargetId, etMessage.getText().toString())
                        .enqueue(new Callback<Boolean>() {
                            @Override
                            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                                if (response.isSuccessful()) {
                                    // The dialog is dismissed first, and the toast is built on the
                                    // stored context, so the toast still shows. A null body counts
                                    // like false and shows the already-reported text.
                                    dismiss();
                                    // false means this user already reported the target.
                                    Toast.makeText(mContext, Boolean.TRUE.equals(response.body())
                                            ? R.string.browse_report_sent : R.string.browse_report_already, Toast.LENGTH_SHORT).show();
                                } else {
                                    // On an HTTP error the dialog stays open, keeping the chosen
                                    // reason and the typed message.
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

        // Copying the current window attributes first keeps every other setting; only the width is
        // changed, so the dialog spans the parent's width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());

        // Set the width
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }
}
