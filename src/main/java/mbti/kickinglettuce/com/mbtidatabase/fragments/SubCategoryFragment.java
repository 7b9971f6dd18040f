/*
 * Lists the subcategories of one Category, which arrives in the fragment arguments under
 * "subcatObj". After the activity is created, setUpFAB performs the first load. The fetched list
 * is kept in subcategories until onUpdateGroup or onSubcategoryAdded sets it to null, which forces
 * a new request. buildSubcategories inserts group header rows, attaches the adapter, scrolls to a
 * newly added subcategory, and fills a spinner for jumping to a group when there are enough
 * groups. The host activity's OnSubcategorySelectedListener is passed on to the adapter.
 */
package mbti.kickinglettuce.com.mbtidatabase.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.adapters.SpinnerTrendingAdapter;
import mbti.kickinglettuce.com.mbtidatabase.adapters.SubCategoryAdapter;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.AddSubCategoryDialog;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnSubcategoryAddListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnSubcategorySelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.model.Category;
import mbti.kickinglettuce.com.mbtidatabase.model.SubCategory;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubCategoryFragment extends Fragment implements
        SubCategoryAdapter.OnUpdateGroupingListener,
        OnSubcategoryAddListener {

    private static final String TAG = "SubCategoryFragment";
    /**
     * Id to scroll to after the next build; 0 means nothing to scroll to.
     */
    private int newSubCatId;
    /**
     * Cached server list; null means it must be fetched again.
     */
    private List<SubCategory> subcategories;
    private OnSubcategorySelectedListener mCallback;
    private FloatingActionButton myFab;
    private Spinner spHeaders;
    private TextView tvMainCat;
    private LinearLayout pDialog;
    private SubCategoryAdapter scAdapter;
    private RecyclerView recyclerView;
    private ArrayList<String> groupList;
    private Category c;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // The host activity must implement OnSubcategorySelectedListener, or this cast throws
            // ClassCastException.
            mCallback = (OnSubcategorySelectedListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_subcategory, container, false);

        if (getActivity() != null) {

            spHeaders = rootView.findViewById(R.id.spFilter);
            myFab = rootView.findViewById(R.id.myFABSubCat);
            recyclerView = rootView.findViewById(R.id.recyclerView);
            pDialog = rootView.findViewById(R.id.progressLayout);
            tvMainCat = rootView.findViewById(R.id.tvMainCat);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subcategories = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must contain the category; setUpFAB runs before the title and starts the
        // first load.
        c = (Category) getArguments().getSerializable("subcatObj");
        setUpFAB(c);
        setUpCategoryTitle(c.category);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (spHeaders != null) {
            // Position 0 holds the prompt entry, which the selection listener ignores, so
            // resetting to it scrolls nothing.
            spHeaders.setSelection(0);
        }
    }

    @Override
    public void onUpdateGroup(int subCatId) {

        // Clearing the cache makes loadSubCats fetch again, and the stored id makes the rebuilt
        // list scroll to that subcategory.
        subcategories = null;
        newSubCatId = subCatId;
        loadSubCats();
    }

    @Override
    public void onSubcategoryAdded(int subCatId) {

        pDialog.setVisibility(View.VISIBLE);
        newSubCatId = subCatId;
        subcategories = null;
        loadSubCats();
    }

    /**
     * Gets All SubCategories For The Category
     */
    private void loadSubCats() {

        if (subcategories == null) {

            pDialog.setVisibility(View.VISIBLE);

            /* Fetch The Subcategories From The Server */
            RestClient.get(getActivity()).getSubcategories(c.id).enqueue(new Callback<List<SubCategory>>() {

                @Override
                public void onResponse(Call<List<SubCategory>> call, Response<List<SubCategory>> response) {

                    // The body is cached even when the fragment is detached, but the list is built
                    // only while an activity is present.
                    if ( response.isSuccessful() ) {

                        subcategories = response.body();

                        if (getActivity() != null) {

                            buildSubcategories();
                        }

                    } else {
                        // An error response hides the progress layout here, while onFailure passes
                        // pDialog to ErrorUtils so the failure path can handle it.
                        pDialog.setVisibility(View.GONE);
                        ErrorUtils.handleError(response, getActivity(), TAG);
                    }
                }

                @Override
                public void onFailure(Call<List<SubCategory>> call, Throwable t) {

                    ErrorUtils.handleFailure(t, getActivity(), pDialog, TAG);
                }
            });

        } else {

            buildSubcategories();
        }
    }


    /**
     * Builds The Subcategory List With Group Header Rows
     */
    private void buildSubcategories() {

        String tempGroup;
        // Starting from an empty group means a leading run of subcategories with an empty group
        // name gets no header row.
        String origGroup = "";
        groupList = new ArrayList<>();
        List<SubCategory> subCategories = new ArrayList<>();

        for (SubCategory sc : subcategories) {

            tempGroup = sc.group_name;

            /* Insert A Header Row Whenever The Group Changes */
            if (!tempGroup.equals(origGroup)) {

                SubCategory blankSC = new SubCategory();

                // An empty group name with display_order 0 gets the "everything else" label; an
                // empty name with any other order gets a header with an empty label.
                if (sc.group_name.equals("") && (sc.display_order == 0)) {

                    blankSC.group_name = getResources().getString(R.string.everything_else);

                } else {

                    blankSC.group_name = sc.group_name;
                }

                groupList.add(blankSC.group_name);
                blankSC.subcategory = "";
                blankSC.description = "";
                blankSC.top_profiles = "";

                // Header rows are SubCategory objects with empty text fields, sharing the list
                // with real entries, so adapter positions count the headers.
                subCategories.add(blankSC);
            }

            origGroup = sc.group_name;

            subCategories.add(sc);
        }


        if (getActivity() != null) {

            scAdapter = new SubCategoryAdapter(getActivity(), subCategories, groupList, this, mCallback);

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(scAdapter);

            /* Set SubCategory If Just Added */
            if (newSubCatId > 0) {

                setListViewSelection(getItemPositionByAdapterId(newSubCatId));
            }

            // The spinner appears only when more than two headers were collected; its prompt is
            // inserted at index 0 according to the category id before the array is built.
            if (groupList.size() > 2) {

                if ((c.id == 3) || (c.id == 2) || (c.id == 11)) {

                    groupList.add(0, getResources().getString(R.string.select_genre));

                } else if (c.id == 12) {

                    groupList.add(0, getResources().getString(R.string.select_author));

                } else {

                    groupList.add(0, getResources().getString(R.string.select_grouping));
                }

                String[] menu = new String[groupList.size()];
                groupList.toArray(menu);
                SpinnerTrendingAdapter spinnerAdapter = new SpinnerTrendingAdapter(getActivity(), R.layout.spinner_textview, menu, 1);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spHeaders.setAdapter(spinnerAdapter);
                spHeaders.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Jumps to the first adapter row whose group_name matches the selected
                        // label. That row is the header, because the header holds the group name
                        // before its items, and an offset of 0 puts it at the top.
                        if (position > 0) {

                            String groupName = SubCategoryFragment.this.spHeaders.getSelectedItem().toString();

                            for (int i = 0; i < SubCategoryFragment.this.scAdapter.mList.size(); i++) {

                                SubCategory sc = SubCategoryFragment.this.scAdapter.mList.get(i);
                                if (sc.group_name.equals(groupName)) {

                                    LinearLayoutManager llm = (LinearLayoutManager) SubCategoryFragment.this.recyclerView.getLayoutManager();
                                    llm.scrollToPositionWithOffset(i, 0);
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                spHeaders.setVisibility(View.VISIBLE);
            }

            if (getActivity() != null) {
                pDialog.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scrolls New Or Edited Subcat In Focus
     */
    private void setListViewSelection(int scrollPosition) {

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        layoutManager.scrollToPosition(scrollPosition);

        /* Reset */
        newSubCatId = 0;
    }

    /**
     * Gets The Position Of The Certain New SubCat Id
     * Within The Subcategory Adapter, Or -1 If Not Found
     */
    private int getItemPositionByAdapterId(int adapterId) {

        // Linear search over the adapter rows, including header rows; -1 is returned when no row
        // has the id.
        int iPosition = -1;

        for (int i = 0; i < scAdapter.mList.size(); i++) {

            SubCategory sc = scAdapter.getItem(i);

            if (sc.id == adapterId) {
                iPosition = i;
                break;
            }
        }
        return iPosition;
    }


    /**
     * Sets The Floating Action Button To Add New Subcategory
     */
    private void setUpFAB(final Category c) {

        if (getActivity() != null) {

            myFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The dialog receives the current subcategory list and group labels, with this
                    // fragment as the listener that is called back through onSubcategoryAdded.
                    new AddSubCategoryDialog(getActivity(), c, subcategories, groupList, SubCategoryFragment.this).show();
                }
            });

            /* Hide Plus Button For Nonlogged In and Fixed Categories */
            if ((c.is_fixed == 1) || !PrefsActivity.getUserLoggedInStatus(getActivity())) {

                myFab.setVisibility(View.GONE);
            }

            // The initial fetch starts here, so it runs only when an activity is present.
            loadSubCats();
        }
    }


    private void setUpCategoryTitle(String catName) {

        // A null or empty name leaves the title as the layout sets it.
        if ((getActivity() != null) && (catName != null) && (catName.length() > 0)) {
            tvMainCat.setText(catName);
        }
    }
}
