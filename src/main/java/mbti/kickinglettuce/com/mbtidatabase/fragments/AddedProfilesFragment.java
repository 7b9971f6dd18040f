/*
 * Shows in a RecyclerView the profiles a user has added, loading them through the REST client and
 * keeping the list in a field. A view recreated on the same fragment instance reuses that list
 * without a new request. After loading and on each resume, either the list or an empty view is
 * shown, depending on whether the list is empty. Selecting a row records its position and opens
 * PortraitActivity for a result. When that returns OK, the profile at that position is updated
 * from the result extras and, if a subcategory id came back, the host activity is sent that
 * profile's subcategory.
 */
package mbti.kickinglettuce.com.mbtidatabase.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.Constants;
import mbti.kickinglettuce.com.mbtidatabase.PortraitActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.adapters.HomeAdapter;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnProfileSelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnReturnHomeFromBackStack;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnSubcategorySelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.model.SubCategory;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the profiles added by the user whose id comes in the host activity's "user_id" extra.
 * Opening a profile starts PortraitActivity with request code REQUEST_VOTE so that edits made
 * there return to this list.
 */
public class AddedProfilesFragment extends Fragment implements OnProfileSelectedListener {
    private static final String TAG = "AddedProfilesFragment";
    private RecyclerView recyclerView;
    private HomeAdapter adapter;
    private LinearLayout pDialog;
    /**
     * Position of the last opened row, set in onProfileSelected and read in onActivityResult to
     * find the profile to update.
     */
    private int lastPosition;
    private LinearLayout emptyView;
    /**
     * Null until the first successful response; once set, onActivityCreated skips the request and
     * onResume uses its size to choose between the list and the empty view.
     */
    private List<MbtiProfile> profiles;
    private OnSubcategorySelectedListener mCallback;
    private OnReturnHomeFromBackStack navCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException if the activity does not implement the interface.
        if (context instanceof Activity) {
            mCallback = (OnSubcategorySelectedListener) context;
            navCallback = (OnReturnHomeFromBackStack) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so no reference to the departed activity is kept.
        mCallback = null;
        navCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_added_profiles, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here, so each new fragment instance makes its own request; a view rebuilt on the
        // same instance keeps the list.
        profiles = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the user id from the activity's launch intent; an absent "user_id" key reads as 0.
        int userId = getActivity().getIntent().getExtras().getInt("user_id");

        // Views are looked up through the activity rather than through the fragment's own inflated
        // view.
        recyclerView = getActivity().findViewById(R.id.addedRecyclerView);
        emptyView = getActivity().findViewById(R.id.addedEmptyView);
        pDialog = getActivity().findViewById(R.id.addedProgressLayout);

        // Both branches below hide this again: the cached branch at once, the request branch only
        // once a response arrives.
        pDialog.setVisibility(View.VISIBLE);

        if (profiles == null) {
            RestClient.get(getActivity()).getAddedProfiles(userId).enqueue(new Callback<List<MbtiProfile>>() {
                @Override
                public void onResponse(Call<List<MbtiProfile>> call, Response<List<MbtiProfile>> response) {
                    if (response.isSuccessful()) {
                        // Stored even when the activity is gone, so a later onActivityCreated on
                        // this instance finds the list.
                        profiles = response.body();
                        //done this way cuz if fragment is destructed before getting response
                        if (getActivity() != null) {
                            adapter = new HomeAdapter(getActivity(), profiles, AddedProfilesFragment.this, false);
                            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                            recyclerView.setAdapter(adapter);
                            if (response.body().isEmpty()) {
                                recyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        ErrorUtils.handleError(response, getActivity(), TAG);
                    }
                    // Hides the spinner after success or an HTTP error, but only while still
                    // attached.
                    if (getActivity() != null) {
                        pDialog.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<List<MbtiProfile>> call, Throwable e) {
                    ErrorUtils.handleFailure(e, getActivity(), pDialog, TAG);
                }
            });
        } else if (getActivity() != null) {
            // The cached branch sets no list or empty-view visibility here; onResume, which runs
            // afterwards, does that.
            pDialog.setVisibility(View.GONE);
            adapter = new HomeAdapter(getActivity(), profiles, AddedProfilesFragment.this, false);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        navCallback.showBottomNavigation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the vote request code with RESULT_OK and non-null data is handled; every other
        // result is ignored.
        if (data != null && requestCode == Constants.REQUEST_VOTE && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null && adapter != null) {
                // handleProfileResults updates the profile at the stored position from the extras,
                // and notifyDataSetChanged then redraws all rows.
                MbtiProfile profile = adapter.getItem(lastPosition);
                MbtiProfile.handleProfileResults(extras, profile, lastPosition);
                adapter.notifyDataSetChanged();
                // A missing "subcat_id" defaults to 0, so only a positive id forwards a
                // subcategory, built from the profile's fields after the update above.
                int subcategoryId = extras.getInt("subcat_id", 0);
                if (subcategoryId > 0) {
                    SubCategory subCategory = new SubCategory();
                    subCategory.id = profile.sub_cat_id;
                    subCategory.subcategory = profile.subcategory;
                    subCategory.is_fixed = profile.is_fixed;
                    mCallback.onSubcategorySelected(lastPosition, subCategory);
                }
            }
        }
    }

    @Override
    public void onProfileSelected(int lastPosition, MbtiProfile profile) {
        this.lastPosition = lastPosition;
        Intent intent = new Intent(getActivity(), PortraitActivity.class);
        intent.putExtra("profileObj", profile);
        // Starting from the fragment sends the result back to this fragment's onActivityResult.
        startActivityForResult(intent, Constants.REQUEST_VOTE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the first response profiles is null and nothing changes; afterwards a zero-size
        // list swaps in the empty view on every resume.
        if (profiles != null) {
            if (profiles.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }
}
