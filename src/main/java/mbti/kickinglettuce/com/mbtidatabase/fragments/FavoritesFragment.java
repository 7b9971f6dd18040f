/*
 * Shows a user's list of watched profiles, fetched from the REST client and filtered by three
 * spinners for list type, filter type and category. When the activity is created it picks whose
 * list to show: a positive "user_id" in the host activity's intent extras marks a visit from a
 * profile page, and otherwise the logged-in user is used. It then wires the spinners and calls
 * loadProfiles, which fetches only while profiles is null; each spinner selection clears profiles
 * and reloads. Tapping a row opens PortraitActivity for a result, which updates that row and can
 * pass a subcategory on to the host. The host activity must implement both listener interfaces
 * cast in onAttach.
 */
package mbti.kickinglettuce.com.mbtidatabase.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.Constants;
import mbti.kickinglettuce.com.mbtidatabase.PortraitActivity;
import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.adapters.HomeAdapter;
import mbti.kickinglettuce.com.mbtidatabase.adapters.SpinnerTrendingAdapter;
import mbti.kickinglettuce.com.mbtidatabase.database.BackupDataSource;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnProfileSelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnReturnHomeFromBackStack;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnSubcategorySelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.model.Category;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.model.SubCategory;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * HomeAdapter receives this fragment as its OnProfileSelectedListener, so row taps come back
 * through onProfileSelected.
 */
public class FavoritesFragment extends Fragment implements OnProfileSelectedListener
{
    private static final String TAG = "FavoritesFragment";
    private RecyclerView recyclerView;
    private LinearLayout pDialog, emptyView;
    private HomeAdapter adapter;
    private List<MbtiProfile> profiles;
    private OnSubcategorySelectedListener mCallback;
    private OnReturnHomeFromBackStack navCallback;
    private Spinner spListType, spFilterType, spCategory;
    /**
     * filterCategoryId 0 stands for "All Categories", because index 0 of the category spinner maps
     * to id 0; lastPosition holds the row opened last.
     */
    private int userId, lastPosition, filterCategoryId = 0;
    /**
     * Set only when another user's list is shown from a profile page. It turns off result handling
     * in onActivityResult and turns on the empty-view check in onResume.
     */
    private boolean fromProfile = false;
    /**
     * These defaults are sent with the first request, before any spinner listener has changed
     * them.
     */
    private String listType = "ACTIVITY", filterType = "";

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Both casts throw ClassCastException if the activity lacks either interface, so the host
        // must implement OnSubcategorySelectedListener and OnReturnHomeFromBackStack.
        if (context instanceof Activity)
        {
            mCallback = (OnSubcategorySelectedListener) context;
            navCallback = (OnReturnHomeFromBackStack) context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that no callback reaches an activity the fragment has left.
        mCallback = null;
        navCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_favorites, container, false);

        if (getActivity() != null)
        {
            recyclerView = v.findViewById(R.id.recyclerView);
            emptyView = v.findViewById(R.id.emptyView);
            pDialog = v.findViewById(R.id.progressLayout);

            // spinner filters
            spListType = v.findViewById(R.id.spListType);
            spFilterType = v.findViewById(R.id.spFilterType);
            spCategory = v.findViewById(R.id.spCategory);
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Clearing the list makes the first loadProfiles call go to the network instead of reusing
        // a list.
        profiles = null;
        fromProfile = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // check whether this is from a profileDetail page
        Bundle profileBundle = getActivity().getIntent().getExtras();
        // getInt returns 0 when the key is absent, so the > 0 test tells a profile-page visit
        // apart from the user's own favorites.
        if (profileBundle != null && profileBundle.getInt("user_id") > 0)
        {
            userId = profileBundle.getInt("user_id");

            // hide the titlebar
            RelativeLayout rlFavTitle = getActivity().findViewById(R.id.rlFavTitle);
            TextView tvEmpty = getActivity().findViewById(R.id.favoritesTvEmpty);
            tvEmpty.setText(R.string.empty_favorites_notice);
            rlFavTitle.setVisibility(View.GONE);
            fromProfile = true;
        }
        else
        {
            userId = PrefsActivity.getLoggedInUserId(getActivity());
        }

        // The progress layout stays visible until loadProfiles hides it, either on the cached path
        // or when the response arrives.
        pDialog.setVisibility(View.VISIBLE);
        // The spinners must be set up before the load, since loadProfiles reads listType,
        // filterCategoryId and filterType, which the spinners control.
        setUpSpinnerFilters();
        loadProfiles();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, including a return from the back stack, so the bottom navigation
        // shows again.
        navCallback.showBottomNavigation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null && requestCode == Constants.REQUEST_VOTE && resultCode == Activity.RESULT_OK)
        {
            Bundle extras = data.getExtras();

            // Only the user's own list is updated in place; a list shown from a profile page
            // ignores vote results.
            if (extras != null && adapter != null && !fromProfile)
            {
                // lastPosition was recorded in onProfileSelected just before PortraitActivity was
                // started with request code REQUEST_VOTE, so it names the row the result belongs to.
                MbtiProfile profile = adapter.getItem(lastPosition);
                MbtiProfile.handleProfileResults(extras, profile, lastPosition);
                adapter.notifyDataSetChanged();

                // A positive subcat_id in the result means a subcategory was chosen. A SubCategory
                // is rebuilt from the profile fields that handleProfileResults has just updated
                // and is handed to the host with the same row position.
                if (extras.getInt("subcat_id", 0) > 0)
                {
                    SubCategory subCategory = new SubCategory();
                    subCategory.id = profile.sub_cat_id;
                    subCategory.subcategory = profile.subcategory;
                    subCategory.cat_id = profile.cat_id;
                    subCategory.is_fixed = profile.is_fixed;
                    mCallback.onSubcategorySelected(lastPosition, subCategory);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // check if loadProfiles() has run
        // if so, check if we need to show the emptyView or not
        if (fromProfile && profiles != null)
        {
            if (profiles.size() == 0)
            {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            else
            {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onProfileSelected(int position, MbtiProfile profile)
    {
        // Saved so that onActivityResult can find the row that the returned result belongs to.
        lastPosition = position;
        Intent portraitIntent = new Intent(getActivity(), PortraitActivity.class);
        portraitIntent.putExtra("profileObj", profile);
        startActivityForResult(portraitIntent, Constants.REQUEST_VOTE);
    }

    private void loadProfiles()
    {
        // A null list means a fetch is needed. A non-null list is reused, for example when the
        // view is rebuilt while the fragment instance and its list survive.
        if (profiles == null)
        {
            // All three filter values go into the request, so each spinner change yields a new
            // server-side query.
            Call<List<MbtiProfile>> call = RestClient.get(getActivity()).getUserWatching(userId,
                    listType, filterCategoryId, filterType);

            call.enqueue(new Callback<List<MbtiProfile>>()
            {
                @Override
                public void onResponse(Call<List<MbtiProfile>> call, Response<List<MbtiProfile>> response)
                {
                    if (response.isSuccessful())
                    {
                        profiles = response.body();

                        // The response can arrive after the fragment has detached, so view work
                        // only happens while an activity is present.
                        if (getActivity() != null)
                        {
                            // Each load builds a new adapter over the new list, replacing the old
                            // one, so the previous adapter's positions no longer apply.
                            adapter = new HomeAdapter(getActivity(), profiles, FavoritesFragment.this, false);
                            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                            recyclerView.setAdapter(adapter);

                            if (response.body().isEmpty())
                            {
                                recyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                    }
                    else
                    {
                        // Error responses leave profiles null, so the next spinner change or view
                        // creation tries the fetch again.
                        ErrorUtils.handleError(response, getActivity(), TAG);
                    }

                    if (getActivity() != null)
                        pDialog.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Call<List<MbtiProfile>> call, Throwable t)
                {
                    ErrorUtils.handleFailure(t, getActivity(), pDialog, TAG);
                }
            });
        }
        else if (getActivity() != null)
        {
            // Cached path: no request is made, and the existing list is just rebound to a fresh
            // adapter.
            pDialog.setVisibility(View.GONE);
            adapter = new HomeAdapter(getActivity(), profiles, FavoritesFragment.this, false);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
        }
    }

    private void setUpSpinnerFilters()
    {
        // list type spinner adapter
        final String[] listValues = getActivity().getResources().getStringArray(R.array.list_type);
        // listValues holds the labels shown, and callValues holds the values sent at the same
        // index, so the two arrays must stay the same length and order.
        final String[] callValues = getActivity().getResources().getStringArray(R.array.list_values);
        SpinnerTrendingAdapter listTypeAdapter = new SpinnerTrendingAdapter(getActivity(),
                R.layout.spinner_textview, listValues, 3);
        listTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spListType.setAdapter(listTypeAdapter);
        // Selecting index 0 without animation before the listener is attached sets the starting
        // choice quietly.
        spListType.setSelection(0, false);

        spListType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The spinner position picks the sent value, so choosing the second label sends
                // callValues[1] rather than the label text.
                listType = callValues[position];
                // Clearing the list forces loadProfiles to fetch rather than reuse the list from
                // the previous filter.
                profiles = null;
                pDialog.setVisibility(View.VISIBLE);
                loadProfiles();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        spListType.setVisibility(View.VISIBLE);

        // filter type spinner adapter
        final String[] typeValues = getResources().getStringArray(R.array.trending_types);
        SpinnerTrendingAdapter filterTypeAdapter = new SpinnerTrendingAdapter(getActivity(),
                R.layout.spinner_textview, typeValues, 3);
        filterTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFilterType.setAdapter(filterTypeAdapter);
        spFilterType.setSelection(0, false);

        spFilterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Unlike the list-type spinner, the shown item text itself is sent as the filter
                // value.
                filterType = spFilterType.getSelectedItem().toString();
                profiles = null;
                pDialog.setVisibility(View.VISIBLE);
                loadProfiles();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        spFilterType.setVisibility(View.VISIBLE);

        // get cat info and set the spinner
        BackupDataSource datasource = new BackupDataSource(getActivity());
        datasource.open();
        List<Category> categories = datasource.getAllCats();

        List<String> values = new ArrayList<>();
        // "All Categories" at index 0 is paired with id 0 below, so values and catIds stay aligned
        // position by position.
        values.add("All Categories");

        final List<Integer> catIds = new ArrayList<>();
        catIds.add(0);

        for (Category category : categories)
        {
            // Ids of zero or less are skipped so that nothing else maps to 0. For example, stored
            // ids 0, 3 and 5 give catIds [0, 3, 5], with the labels "All Categories", category 3
            // and category 5.
            if (category.id > 0) // so our 'All Categories' is in the right place
            {
                values.add(category.category);
                catIds.add(category.id);
            }
        }

        SpinnerTrendingAdapter categoryAdapter = new SpinnerTrendingAdapter(getActivity(), R.layout.spinner_textview, values, 3);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCategory.setAdapter(categoryAdapter);
        spCategory.setSelection(0, false);

        spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes the parallel catIds list. Choosing position 0 sets
                // filterCategoryId back to 0, which removes the category filter.
                filterCategoryId = catIds.get(position);
                profiles = null;
                pDialog.setVisibility(View.VISIBLE);
                loadProfiles();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        spCategory.setVisibility(View.VISIBLE);
    }
}
