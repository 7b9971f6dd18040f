/*
 * Shows the profiles of one subcategory in a RecyclerView, fetched through RestClient using the
 * current sort value (listType) and trending filter (filterType). onActivityCreated reads the
 * SubCategory argument into sc, then sets up the title, the add button and both spinners, and
 * calls loadProfiles. Both spinner listeners reload the list when a selection is made. For long
 * alphabetical lists, letter header rows are mixed into the response, and a "go to" spinner jumps
 * to them. Tapping a row opens PortraitActivity for a result; the returned extras update that row,
 * and a changed subcategory is passed to the host activity through mCallback. mList and
 * pAdapter.mList are the state shared by loading, sorting, scrolling and the add dialog.
 */
package mbti.kickinglettuce.com.mbtidatabase.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import mbti.kickinglettuce.com.mbtidatabase.Constants;
import mbti.kickinglettuce.com.mbtidatabase.PortraitActivity;
import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.adapters.PortraitListAdapter;
import mbti.kickinglettuce.com.mbtidatabase.adapters.SpinnerTrendingAdapter;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.AddPortraitDialog;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnPortraitAddListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnProfileSelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnProfileUpdateListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnSubcategorySelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.model.SubCategory;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PortraitListFragment extends Fragment implements OnProfileSelectedListener, OnPortraitAddListener, OnProfileUpdateListener {
    private final String TAG = PortraitListFragment.class.getSimpleName();
    /**
     * Host activity, cast in onAttach and cleared in onDetach; the cast throws ClassCastException
     * if the host does not implement OnSubcategorySelectedListener.
     */
    private OnSubcategorySelectedListener mCallback;

    private TextView tvMainSubCategory;
    private TextView tvMainSubCategoryAlt;
    private ImageView iVMainSubCategory;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    /**
     * Progress layout shown while a request is in flight; it is also handed to
     * ErrorUtils.handleFailure when the call fails.
     */
    private LinearLayout pDialog;
    /**
     * Null until the first successful response; each successful load replaces it with a new
     * adapter.
     */
    private PortraitListAdapter pAdapter;
    private SubCategory sc;
    /**
     * Each instance keeps the list of its own subcategory; the add dialog is handed what this
     * fragment's last load produced.
     */
    private List<MbtiProfile> mList;
    /**
     * Adapter position of the last tapped row, which onActivityResult uses to find the row to
     * update; positions include any header rows.
     */
    private int lastPosition = 0;
    /**
     * Sort value sent to the server; "ABC" is also the only value for which loadProfiles builds
     * section headers.
     */
    private String listType = "ABC";
    /**
     * Text of the selected trending spinner item; empty until that spinner reports a selection.
     */
    private String filterType = "";
    private Spinner spListType;
    private Spinner spFilterType;
    private LinearLayout llGoto;
    private FloatingActionButton fabButton;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_profile_list, container, false);
        Activity activity = getActivity();
        // Views are only looked up while an activity is present; every later method reads these
        // fields.
        if (activity != null) {
            tvMainSubCategory = rootView.findViewById(R.id.tvMainSubCat);
            tvMainSubCategoryAlt = rootView.findViewById(R.id.tvMainSubCatAlt);
            iVMainSubCategory = rootView.findViewById(R.id.ivCategory);
            recyclerView = rootView.findViewById(R.id.recyclerView);
            emptyView = rootView.findViewById(R.id.emptyView);
            pDialog = rootView.findViewById(R.id.progressLayout);
            fabButton = rootView.findViewById(R.id.myFAB);
            spListType = rootView.findViewById(R.id.spListType);
            spFilterType = rootView.findViewById(R.id.spFilterType);
            llGoto = rootView.findViewById(R.id.GoToContainer);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments must hold a SubCategory under "subcatObj". sc has to be set before the
        // title, the add button and the first load, because each of them reads it.
        sc = (SubCategory) getArguments().getSerializable("subcatObj");
        // The Go To row stays hidden until setupSectionHeaders finds enough sections.
        llGoto.setVisibility(View.GONE);
        setUpSubcategoryTitle();
        setUpFAB();
        setUpSpinnerFilters();
        // 0 means there is no newly added profile to scroll to.
        loadProfiles(0);
    }

    @Override
    public void onProfileSelected(int position, MbtiProfile mbti) {
        // Stored so that onActivityResult knows which row the returned extras belong to.
        lastPosition = position;

        Intent myIntent = new Intent(getActivity(), PortraitActivity.class);
        myIntent.putExtra("profileObj", mbti);
        startActivityForResult(myIntent, Constants.REQUEST_VOTE);
    }


    @Override
    public void onPortraitAdd(int newProfileId) {
        // Only ids above 1 cause a reload, and the reload then scrolls to that id. For example,
        // onPortraitAdd(57) reloads and scrolls to the row whose id is 57; 0 or 1 does nothing.
        if (newProfileId > 1) {
            loadProfiles(newProfileId);
        }
    }

    @Override
    public void updateProfileDisplayOrder(int adapterId, int doSort) {
        // Rows with a divider_title or a description are dropped, which removes any header rows
        // left by an earlier sectioning so they are not duplicated.
        List<MbtiProfile> plainProfiles = new ArrayList<>();
        for (MbtiProfile m : pAdapter.mList) {
            if (m.divider_title == null && m.description == null) {
                plainProfiles.add(m);
            }
        }
        // Assigned before resort() because resort() sorts pAdapter.mList in place.
        pAdapter.mList = plainProfiles;
        resort();
        // This method builds sections for more than 10 profiles whatever listType is, while
        // loadProfiles needs more than 40 and "ABC".
        if (plainProfiles.size() > 10) {
            List<MbtiProfile> sectionedProfiles = new ArrayList<>();
            char lastInitial = '\0';
            for (MbtiProfile mbti : pAdapter.mList) {
                // Letters are compared in lower case, so adjacent "al" and "Amy" share one header.
                // Rows with a non-zero display_order, which sort first, get no header. Example:
                // "Al", "Ann", "Bo" with display_order 0 become A, Al, Ann, B, Bo.
                if (mbti.mbti_profile.length() > 0 && Character.toLowerCase(mbti.mbti_profile.charAt(0)) != Character.toLowerCase(lastInitial) && mbti.display_order == 0) {
                    MbtiProfile header = new MbtiProfile();
                    header.divider_title = String.valueOf(mbti.mbti_profile.charAt(0));
                    sectionedProfiles.add(header);
                    lastInitial = mbti.mbti_profile.charAt(0);
                }
                sectionedProfiles.add(mbti);
            }
            pAdapter.mList = sectionedProfiles;
        } else {
            pAdapter.mList = plainProfiles;
        }

        pAdapter.notifyDataSetChanged();
        // The layout manager was set in loadProfiles, so it is a LinearLayoutManager here.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        //scroll to the top of the list when doSort is set
        if (doSort > 0) {
            layoutManager.scrollToPositionWithOffset(0, 0);
        } else { //otherwise, scroll to the profile with the given id
            // The position is looked up in the rebuilt list, so header rows are counted in the
            // scroll target.
            layoutManager.scrollToPositionWithOffset(getItemPositionByAdapterId(adapterId), 0);
        }
    }

    @Override
    public void updateProfileName(String profileName) {

    }

    @Override
    public void updateProfileWiki(String wiki) {

    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the PortraitActivity started in onProfileSelected, and only those
        // carrying an Intent, are handled.
        if (data != null && requestCode == Constants.REQUEST_VOTE) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null && pAdapter != null) {
                    // The row object at lastPosition and the extras are passed to
                    // MbtiProfile.handleProfileResults, then the list is redrawn.
                    MbtiProfile mbti = pAdapter.getItem(lastPosition);
                    MbtiProfile.handleProfileResults(extras, mbti, lastPosition);
                    pAdapter.notifyDataSetChanged();

                    // Navigation happens only when a non-zero subcat_id differs from sc.id. The
                    // SubCategory passed on is built from the row's fields after
                    // handleProfileResults has run.
                    if (extras.getInt("subcat_id", 0) > 0 && extras.getInt("subcat_id", 0) != sc.id) {
                        SubCategory subCategory = new SubCategory();
                        subCategory.id = mbti.sub_cat_id;
                        subCategory.subcategory = mbti.subcategory;
                        subCategory.is_fixed = mbti.is_fixed;
                        subCategory.cat_id = mbti.cat_id;
                        mCallback.onSubcategorySelected(lastPosition, subCategory);
                    }
                }
            }
        }
    }


    private void loadProfiles(final int newProfileId) {
        // Progress is shown and the Go To row hidden so that stale section controls do not remain
        // during a reload.
        pDialog.setVisibility(View.VISIBLE);
        llGoto.setVisibility(View.GONE);

        // Asynchronous request built from sc.id, listType and filterType; Retrofit on Android
        // delivers the callbacks on the main thread.
        Call<List<MbtiProfile>> call = RestClient.get(getActivity()).getProfiles(sc.id, listType, filterType);
        call.enqueue(new Callback<List<MbtiProfile>>() {
            @Override
            public void onResponse(Call<List<MbtiProfile>> call, Response<List<MbtiProfile>> response) {
                // getActivity() is checked because the response can arrive after the fragment has
                // detached.
                if (getActivity() != null) {
                    pDialog.setVisibility(View.GONE);
                }
                if (response.isSuccessful() && getActivity() != null) {
                    if (response.body().isEmpty()) {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    mList = response.body();
                    if (getActivity() != null && mList != null) {
                        // Example: 41 profiles under "ABC" go through setupSectionHeaders, which
                        // rebuilds mList and pAdapter; 41 under any other sort, or 40 under "ABC",
                        // get a plain adapter.
                        if (mList.size() > 40 && listType.equals("ABC")) {
                            setupSectionHeaders();
                        } else {
                            llGoto.setVisibility(View.GONE);
                            pAdapter = new PortraitListAdapter(getActivity(), mList, PortraitListFragment.this, PortraitListFragment.this);
                        }
                    }

                    // A new layout manager is made on every load, so the list starts at the top
                    // unless the scroll below applies.
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(pAdapter);

                    // Set when onPortraitAdd triggered the load, so the newly added profile is
                    // brought into view.
                    if (newProfileId > 0) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (layoutManager != null) {
                            layoutManager.scrollToPositionWithOffset(getItemPositionByAdapterId(newProfileId), 0);
                        }
                    }
                } else {
                    if (getActivity() != null) {
                        ErrorUtils.handleError(response, getActivity(), TAG);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<MbtiProfile>> call, Throwable t) {
                ErrorUtils.handleFailure(t, getActivity(), pDialog, TAG);
            }
        });
    }

    private void setUpSpinnerFilters() {
        // Labels and values are parallel arrays: label i is shown for value i.
        final String[] list_types = getActivity().getResources().getStringArray(R.array.list_type);
        final String[] list_values = getActivity().getResources().getStringArray(R.array.list_values);

        List<String> listTypeLabels = new ArrayList<>(Arrays.asList(list_types));
        final List<String> listValues = new ArrayList<>(Arrays.asList(list_values));
        listTypeLabels.remove(0); //ignore filter type label itself
        listValues.remove(0); //ignore filter type label itself

        SpinnerTrendingAdapter adapterSort = new SpinnerTrendingAdapter(getActivity(), R.layout.spinner_textview, listTypeLabels, 3);
        adapterSort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spListType.setAdapter(adapterSort);

        spListType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                // pos indexes listValues directly because both lists dropped entry 0 together.
                // Example: the first visible label sends list_values[1] to the server.
                listType = listValues.get(pos);
                loadProfiles(0);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spListType.setVisibility(View.VISIBLE);

        // The trending strings are used both as labels and as the filter value; there is no
        // separate value array.
        final String[] trending_types = getResources().getStringArray(R.array.trending_types);
        SpinnerTrendingAdapter adapterType = new SpinnerTrendingAdapter(getActivity(), R.layout.spinner_textview, trending_types, 3);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFilterType.setAdapter(adapterType);

        spFilterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                // The displayed text itself becomes the filter value sent to the server.
                filterType = spFilterType.getSelectedItem().toString();
                loadProfiles(0);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spFilterType.setVisibility(View.VISIBLE);
    }

    /**
     * Builds header rows in the same way as updateProfileDisplayOrder, but on the server's order
     * without resorting. It also collects the upper-cased letters for the Go To spinner, with a
     * prompt at index 0.
     */
    private void setupSectionHeaders() {
        List<MbtiProfile> temp = new ArrayList<>();
        ArrayList<String> list = new ArrayList<>();
        // Choosing this prompt matches no divider_title, so the listener below does not scroll.
        list.add(0, getResources().getString(R.string.go_to_section));
        char lastInitial = '\0';
        boolean sectionFound = false;
        for (MbtiProfile mbti : mList) {
            if (mbti.mbti_profile.length() > 0 && Character.toLowerCase(mbti.mbti_profile.charAt(0)) != Character.toLowerCase(lastInitial) && mbti.display_order == 0) {
                MbtiProfile header = new MbtiProfile();
                header.divider_title = String.valueOf(mbti.mbti_profile.charAt(0));
                temp.add(header);
                lastInitial = mbti.mbti_profile.charAt(0);
                // Labels are upper-cased; divider_title keeps its original case.
                list.add(String.valueOf(mbti.mbti_profile.charAt(0)).toUpperCase(Locale.getDefault()));
                sectionFound = true;
            }
            temp.add(mbti);
        }
        // mList now includes the header rows, and this list is what the add dialog receives.
        mList = temp;
        if (getActivity() != null) {
            pAdapter = new PortraitListAdapter(getActivity(), temp, PortraitListFragment.this, PortraitListFragment.this);
        }

        //do not add Go To spinner if we have no sections
        if (sectionFound && getActivity() != null && list.size() > 2) {
            // list.size() > 2 requires the prompt plus at least two letters, so a single section
            // shows no spinner.
            final String[] stringArray = new String[list.size()];
            list.toArray(stringArray);

            // Looked up in the activity's view hierarchy rather than in this fragment's root view.
            final Spinner spGoTo = getActivity().findViewById(R.id.spGoTo);
            SpinnerTrendingAdapter adapter = new SpinnerTrendingAdapter(getActivity(), R.layout.spinner_textview, stringArray, 3);
            if (spGoTo != null) {
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spGoTo.setAdapter(adapter);

                spGoTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // The first header whose divider_title equals the label, ignoring case,
                        // wins; count is its position in pAdapter.mList. Example: in A, Al, Ann,
                        // B, Bo, choosing "B" scrolls to position 3.
                        String selectedSection = spGoTo.getSelectedItem().toString();
                        int count = 0;
                        for (MbtiProfile ph : pAdapter.mList) {
                            if (ph.divider_title != null && ph.divider_title.equalsIgnoreCase(selectedSection)) {
                                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                layoutManager.scrollToPositionWithOffset(count, 0);
                                break;
                            }
                            count++;
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                spGoTo.setVisibility(View.VISIBLE);
                llGoto.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Linear scan that returns the first position whose id matches, with header rows included, or
     * -1 when no row has that id.
     */
    private int getItemPositionByAdapterId(int id) {
        int count = 0;
        for (int i = 0; i < pAdapter.getItemCount(); i++) {
            if (pAdapter.getItem(i).id == id) {
                return count;
            }
            count++;
        }
        return -1;
    }

    private void setUpFAB() {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0 to 6.
        // Example: Wednesday gives 4 - 1 = 3.
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // The button is hidden, with no click listener, when approval is required, an open day is
        // set (not -1), and today is not that day.
        if (sc.sub_cat_require_approval == 1 && sc.open_day_of_week != -1 && sc.open_day_of_week != currentDay) {
            fabButton.setVisibility(View.GONE);
            Log.d(TAG, "THRAWN 1111");
            return;
        }

        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog receives the current mList, which may contain header rows, and this
                // fragment as the listener whose onPortraitAdd reloads the list.
                AddPortraitDialog addDialog = new AddPortraitDialog(getActivity(), sc, mList, PortraitListFragment.this);
                addDialog.show();
            }
        });

        // Even with the listener attached, fixed subcategories and logged-out users get no button.
        if (sc.is_fixed == 1 || !PrefsActivity.getUserLoggedInStatus(getActivity())) {
            fabButton.setVisibility(View.GONE);
        }
    }

    private void setUpSubcategoryTitle() {
        // The title, the alt title and the image are only set when sc.subcategory is non-empty.
        if (getActivity() != null && sc.subcategory != null && sc.subcategory.length() > 0) {
            tvMainSubCategory.setText(sc.subcategory);
            // alt_subcategory must not be null here, because equals is called on it.
            if (!sc.alt_subcategory.equals("")) {
                tvMainSubCategoryAlt.setText(sc.alt_subcategory);
            } else {
                tvMainSubCategoryAlt.setVisibility(View.GONE);
            }

            loadCategoryImage();
        }
    }

    private void loadCategoryImage() {
        // The image path is keyed by sc.cat_id.
        String call_url = "https://www.portraits.example" + "/category_images/" + sc.cat_id + ".png";

        // Picasso loads the image asynchronously and shows the same drawable while loading and on
        // error.
        Picasso.get()
                .load(call_url)
                .placeholder(R.drawable.ic_nav_profile)    // optional
                .error(R.drawable.ic_nav_profile)           // optional
                .into(iVMainSubCategory);
    }

    private void resort() {
        /*Sort by Display Order (highest first), and then alphabetically*/
        Collections.sort(pAdapter.mList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                MbtiProfile p1 = (MbtiProfile) lhs;
                Integer x = p1.display_order;
                MbtiProfile p2 = (MbtiProfile) rhs;
                // Comparing p2 against p1 gives descending display_order. Ties fall back to
                // String.compareTo, which is case-sensitive, so (0, "Bo") sorts before (0, "al").
                int reverse = Integer.valueOf(p2.display_order).compareTo(x);
                if (reverse != 0) return reverse;

                return p1.mbti_profile.compareTo(p2.mbti_profile);
            }
        });
    }

}
