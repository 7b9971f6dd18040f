/*
 * Shows a dialog listing the profiles voted for one profile under one vote system, loaded through
 * the REST client. onCreate adds a header that cannot be selected, shows a progress layout and
 * starts the breakdown request. That request's callback fills the list through
 * ProfileBreakdownAdapter and hides the progress layout. Only when the system is "mbti" does it
 * also request letter statistics and write each letter and its percentage into the header's four
 * pairs of text views. For any other system it hides the header's breakdown container. Last, the
 * window is widened to its parent's width.
 */
package mbti.kickinglettuce.com.mbtidatabase.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.adapters.ProfileBreakdownAdapter;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiTypeMatch;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoteBreakdownDialog extends AppCompatDialog {

    private Context mContext;
    private MbtiProfile mProfile;
    /**
     * Compared against "mbti" to choose both the title and whether the statistics request is made;
     * any other value gets the enneatype title and no statistics.
     */
    private String voteSystem;
    public final String TAG = VoteBreakdownDialog.class.getSimpleName();

    /**
     * The profile gives both the id sent with each request and the name shown in the title.
     */
    public VoteBreakdownDialog(Context context, MbtiProfile profile, String system) {
        super(context);
        mContext = context;
        mProfile = profile;
        voteSystem = system;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_profiles_breakdown);
        if (voteSystem.equals("mbti")) {
            setTitle("Four Letter Types: " + mProfile.mbti_profile);
        } else {
            setTitle("Enneatypes: " + mProfile.mbti_profile);
        }
        ListView lvProfiles = findViewById(R.id.lvProfiles);

        LinearLayout headerView = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.header_profile_breakdown, lvProfiles, false);
        // Passing false for isSelectable stops the header from reacting to taps; as a header it
        // takes list position 0, so adapter rows start at position 1.
        lvProfiles.addHeaderView(headerView, null, false);
        lvProfiles.setDivider(null);
        lvProfiles.setOnItemClickListener(null);
        final LinearLayout pDialogBreakdown = findViewById(R.id.progressLayout);
        // The spinner is shown before any request; it is hidden by the breakdown callback on
        // either response outcome, or handed to the failure handler if the call fails.
        pDialogBreakdown.setVisibility(View.VISIBLE);

        if (mContext != null) {
            // Retrofit runs these callbacks later on the main thread, after onCreate has returned,
            // so they capture the list and progress layout as effectively final locals.
            RestClient.get(mContext).getProfileBreakdown(mProfile.id, voteSystem).enqueue(new Callback<List<MbtiProfile>>() {
                @Override
                public void onResponse(Call<List<MbtiProfile>> call, Response<List<MbtiProfile>> response) {
                    if (mContext != null && response.isSuccessful()) {
                        ProfileBreakdownAdapter adapterBD = new ProfileBreakdownAdapter(mContext, response.body());
                        // The spinner is hidden on success and on an error response alike.
                        pDialogBreakdown.setVisibility(View.GONE);
                        lvProfiles.setAdapter(adapterBD);
                    } else {
                        ErrorUtils.handleError(response, mContext, TAG);
                        pDialogBreakdown.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<List<MbtiProfile>> call, Throwable e) {
                    // The progress layout goes to the shared failure handler together with the
                    // context and tag.
                    ErrorUtils.handleFailure(e, mContext, pDialogBreakdown, TAG);
                }
            });

            if (voteSystem.equals("mbti")) {
                RestClient.get(mContext).getProfileBreakdownStats(mProfile.id).enqueue(new Callback<List<MbtiTypeMatch>>() {
                    @Override
                    public void onResponse(Call<List<MbtiTypeMatch>> call, Response<List<MbtiTypeMatch>> response) {
                        if (response.isSuccessful()) {
                            if (mContext != null && response.body() != null) {
                                // Each match names a single letter or a pair code ending in X; the
                                // switch picks the header row for that pair, and for any other
                                // type continue moves on to the next match rather than leaving
                                // only the switch.
                                for (MbtiTypeMatch match : response.body()) {
                                    TextView tv;
                                    TextView perTv;
                                    switch (match.type) {
                                        case "E":
                                        case "I":
                                        case "EIX":
                                            tv = findViewById(R.id.IorE);
                                            perTv = findViewById(R.id.perIorE);
                                            break;
                                        case "S":
                                        case "N":
                                        case "NSX":
                                            tv = findViewById(R.id.SorN);
                                            perTv = findViewById(R.id.perSorN);
                                            break;
                                        case "T":
                                        case "F":
                                        case "TFX":
                                            tv = findViewById(R.id.TorF);
                                            perTv = findViewById(R.id.perTorF);
                                            break;
                                        case "J":
                                        case "P":
                                        case "JPX":
                                            tv = findViewById(R.id.JorP);
                                            perTv = findViewById(R.id.perJorP);
                                            // This pair alone sets the text here, but the "X"
                                            // check below always overwrites it, so it has no
                                            // visible effect.
                                            tv.setText(match.type);
                                            break;
                                        default:
                                            continue;
                                    }

                                    // Example: a "TFX" match writes "X" into the T/F row, while
                                    // "T" writes "T"; either way the percentage goes into that
                                    // row's paired view, and if two matches land on one row the
                                    // later one wins.
                                    if (match.type.equals("EIX") || match.type.equals("NSX")
                                            || match.type.equals("TFX") || match.type.equals("JPX")) {
                                        //X=both
                                        tv.setText("X");
                                    } else {
                                        tv.setText(match.type);
                                    }

                                    perTv.setText(match.percentage);
                                }
                            }
                        } else {
                            ErrorUtils.handleError(response, mContext, TAG);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<MbtiTypeMatch>> call, Throwable e) {
                        // This failure path is handed the same progress layout as the breakdown
                        // request, which may already be hidden by then.
                        ErrorUtils.handleFailure(e, mContext, pDialogBreakdown, TAG);
                    }
                });
            } else {
                // No statistics request is made for other systems, so the letter rows of the
                // header are hidden.
                findViewById(R.id.llBreakdownContainer).setVisibility(View.GONE);
            }
        }

        // Copies the current window attributes and changes only the width, so every other
        // attribute keeps its value; getWindow() is used after setContentView, once the window
        // exists.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }
}
