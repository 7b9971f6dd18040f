/*
 * Shows the profiles that one user has voted on, fetched from the server using the user id in the
 * host activity's intent extras. onAttach takes two callback interfaces from the host activity.
 * onActivityCreated finds the views and shows the progress layout, then either fetches the list
 * asynchronously or binds an already loaded list to a new UserVotesAdapter. The adapter reports
 * taps through onProfileSelected, which stores the row position in lastPosition and opens
 * PortraitActivity for a result. onActivityResult uses that same position to copy the returned
 * vote data into the row's profile. onResume switches between the list and the empty view
 * depending on whether the loaded list has items.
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
import mbti.kickinglettuce.com.mbtidatabase.adapters.UserVotesAdapter;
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

public class UserVotesFragment extends Fragment implements OnProfileSelectedListener {
    private static final String TAG = UserVotesFragment.class.getSimpleName();
    private OnSubcategorySelectedListener mCallback;
    private OnReturnHomeFromBackStack navCallback;

    private RecyclerView recyclerView;
    /**
     * Null until the first successful response. When the view is recreated for the same fragment
     * instance, the non-null branch in onActivityCreated reuses this list instead of sending
     * another request.
     */
    private List<MbtiProfile> profiles;
    private UserVotesAdapter adapter;
    /**
     * Index of the row most recently opened in PortraitActivity. Only one pending selection is
     * tracked, so each result is applied to whatever row was tapped last.
     */
    private int lastPosition;

    private LinearLayout pDialog;
    private LinearLayout emptyView;

    public UserVotesFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            mCallback = (OnSubcategorySelectedListener) context;
            navCallback = (OnReturnHomeFromBackStack) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing these drops the references to the detached activity. Any code that runs after
        // this point sees null callbacks.
        mCallback = null;
        navCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_user_votes, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting from null makes a newly created instance fetch the list instead of reusing
        // stale data.
        profiles = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle theBundle = getActivity().getIntent().getExtras();
        // Bundle.getInt returns 0 when the "user_id" key is absent, so the request then asks for
        // user id 0.
        final int userId = theBundle.getInt("user_id");

        // The views are looked up through the activity rather than the fragment's own view, so
        // these ids must be unique within the activity's whole layout.
        recyclerView = getActivity().findViewById(R.id.userVotesRecyclerView);
        emptyView = getActivity().findViewById(R.id.userVotesEmptyView);
        pDialog = getActivity().findViewById(R.id.userVotesProgressLayout);
        // Shown before both branches. It is hidden after the response arrives, or immediately in
        // the cached branch.
        pDialog.setVisibility(View.VISIBLE);

        if (profiles == null) {
            Call<List<MbtiProfile>> profilesCall = RestClient.get(getActivity()).getUserProfileVotes(userId);
            // The callbacks run later on the main thread and may arrive after the fragment has
            // detached, which is why getActivity() is checked before the views are touched.
            profilesCall.enqueue(new Callback<List<MbtiProfile>>() {
                @Override
                public void onResponse(Call<List<MbtiProfile>> call, Response<List<MbtiProfile>> response) {
                    if (response.isSuccessful()) {
                        profiles = response.body();
                        if (getActivity() != null) {
                            adapter = new UserVotesAdapter(getActivity(), profiles, UserVotesFragment.this);
                            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                            recyclerView.setAdapter(adapter);
                            // response.body() is the same list just stored in profiles. An empty
                            // list hides the RecyclerView and shows the empty view instead.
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
                    // Runs on both the success path and the error path, so the progress layout
                    // goes away whether or not the status code was successful.
                    if (getActivity() != null) {
                        pDialog.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<List<MbtiProfile>> call, Throwable t) {
                    // Network and conversion failures go to ErrorUtils along with the progress
                    // layout. This callback does not hide that layout itself.
                    ErrorUtils.handleFailure(t, getActivity(), pDialog, TAG);
                }
            });
        } else {
            if (getActivity() != null) {
                pDialog.setVisibility(View.GONE);
                // The cached branch only rebinds the adapter. Choosing between the list and the
                // empty view is left to onResume, which runs after this.
                adapter = new UserVotesAdapter(getActivity(), profiles, this);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the bottom navigation every time the fragment becomes visible, including when it
        // returns from PortraitActivity.
        navCallback.showBottomNavigation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code REQUEST_VOTE matches the one used in onProfileSelected.
        if (data != null && requestCode == Constants.REQUEST_VOTE && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null && adapter != null) {
                // Example: if row 3 was tapped, lastPosition is 3. The extras are written into
                // adapter.getItem(3) in place, and notifyDataSetChanged then redraws every row.
                MbtiProfile target = adapter.getItem(lastPosition);
                MbtiProfile.handleProfileResults(extras, target, lastPosition);
                adapter.notifyDataSetChanged();
                int subcategoryId = extras.getInt("subcat_id", 0);
                // Only the positive check reads "subcat_id" from the extras. The SubCategory
                // passed on is built from the target profile's sub_cat_id, subcategory and
                // is_fixed.
                if (subcategoryId > 0) {
                    SubCategory subCategory = new SubCategory();
                    subCategory.id = target.sub_cat_id;
                    subCategory.subcategory = target.subcategory;
                    subCategory.is_fixed = target.is_fixed;
                    mCallback.onSubcategorySelected(lastPosition, subCategory);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the request is still pending, profiles is null and the views keep the visibility
        // set in onActivityCreated.
        if (profiles != null) {
            if (profiles.size() != 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onProfileSelected(int position, MbtiProfile profile) {
        // Saved before launching, so the result handler knows which row to update.
        this.lastPosition = position;

        Intent i = new Intent(getActivity(), PortraitActivity.class);

        i.putExtra("profileObj", profile);
        // Started from the fragment rather than the activity, so the result comes back to this
        // fragment's onActivityResult.
        startActivityForResult(i, Constants.REQUEST_VOTE);
    }
}
