/*
 * Runs a profile search for the "query" argument and lists the results. onActivityCreated finds
 * the views, shows progress and calls performSearch, which sends the query and the logged-in user
 * id through RestClient. A successful response builds a HomeAdapter, or shows the empty view when
 * there are no results. Tapping a result opens PortraitActivity for a result; onActivityResult
 * then updates the tapped row and may pass a subcategory to the host activity through mCallback.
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
import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.adapters.HomeAdapter;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnProfileSelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnSubcategorySelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.model.SubCategory;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchableFragment extends Fragment implements OnProfileSelectedListener {
    private String query;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private LinearLayout pDialog;
    private HomeAdapter adapter;
    private OnSubcategorySelectedListener mCallback;
    private static final String TAG = SearchableFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of this fragment; it is reset to 0 after a result
     * has been handled.
     */
    public static int lastPosition =0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // The cast throws ClassCastException if the host activity does not implement
            // OnSubcategorySelectedListener.
            this.mCallback = (OnSubcategorySelectedListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must hold the search text under "query".
        query = getArguments().getString("query");
        // getView() returns the view inflated in onCreateView, which has already run at this
        // point.
        pDialog = getView().findViewById(R.id.progressLayout);
        pDialog.setVisibility(View.VISIBLE);

        recyclerView = getView().findViewById(R.id.searchRecyclerView);
        emptyView = getView().findViewById(R.id.emptyView);

        performSearch();
    }

    public void performSearch() {
        // The logged-in user's id is sent along with the query.
        Call<List<MbtiProfile>> call = RestClient.get(getActivity()).getSearch(query, PrefsActivity.getLoggedInUserId(getActivity()));
        call.enqueue(new Callback<List<MbtiProfile>>() {
            @Override
            public void onResponse(Call<List<MbtiProfile>> call, Response<List<MbtiProfile>> response) {
                if (response.isSuccessful()) {
                    if (getActivity() != null) {
                        // A new adapter is made for every response, and only while an activity is
                        // present.
                        adapter = new HomeAdapter(getActivity(), response.body(), SearchableFragment.this, false);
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
                // Progress is hidden on both success and error responses; onFailure leaves it to
                // ErrorUtils.handleFailure.
                pDialog.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<MbtiProfile>> call, Throwable t) {
                ErrorUtils.handleFailure(t, getActivity(), pDialog, TAG);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && requestCode == Constants.REQUEST_VOTE) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if(extras != null && adapter != null) {
                    // The row object at lastPosition and the extras are passed to
                    // MbtiProfile.handleProfileResults, then the list is redrawn.
                    MbtiProfile mbti = adapter.getItem(lastPosition);
                    MbtiProfile.handleProfileResults(extras,mbti,lastPosition);
                    adapter.notifyDataSetChanged();

                    // Any non-zero subcat_id opens that subcategory; unlike PortraitListFragment,
                    // there is no current subcategory to compare against.
                    if (extras.getInt("subcat_id",0) > 0) {
                        SubCategory subCategory = new SubCategory();
                        subCategory.id = mbti.sub_cat_id;
                        subCategory.subcategory = mbti.subcategory;
                        subCategory.is_fixed = mbti.is_fixed;
                        subCategory.cat_id = mbti.cat_id;
                        mCallback.onSubcategorySelected(lastPosition,subCategory);
                    }
                    // Reset so that the next result starts from 0 unless a new row is tapped
                    // first.
                    lastPosition = 0;
                }
            }
        }
    }

    @Override
    public void onProfileSelected(int position, MbtiProfile mbti) {
        // Written to the static field, so it is visible to every instance of this fragment.
        lastPosition = position;

        Intent myIntent = new Intent(getActivity(), PortraitActivity.class);
        myIntent.putExtra("profileObj", mbti);
        // Request code REQUEST_VOTE must match the check in onActivityResult.
        startActivityForResult(myIntent, Constants.REQUEST_VOTE);
    }
}
