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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.Constants;
import mbti.kickinglettuce.com.mbtidatabase.MainActivity;
import mbti.kickinglettuce.com.mbtidatabase.PERSONALITYdatabase;
import mbti.kickinglettuce.com.mbtidatabase.PortraitActivity;
import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.adapters.HomeAdapter;
import mbti.kickinglettuce.com.mbtidatabase.adapters.SpinnerTrendingAdapter;
import mbti.kickinglettuce.com.mbtidatabase.database.BackupDataSource;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnEventSelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnProfileSelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnReturnHomeFromBackStack;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnSubcategorySelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnTrendingListLoaded;
import mbti.kickinglettuce.com.mbtidatabase.model.Event;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.model.SubCategory;
import mbti.kickinglettuce.com.mbtidatabase.model.Trending;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that shows the list of trending profiles pulled from the server, together with
 * the event banner and the discussion board spinner.
 */
public class TrendingFragment extends Fragment implements
    OnProfileSelectedListener, SwipeRefreshLayout.OnRefreshListener{
    private final static String TAG = "TrendingFragment";

    //Variables for interfaces linking to MainActivity
    private OnSubcategorySelectedListener    mCallback;
    private OnReturnHomeFromBackStack        navCallback;
    private OnEventSelectedListener          mEventCallback;
    private OnTrendingListLoaded             mTrendingServiceCallback;

    //Local instance variables
    private boolean fromNotify;
    private BackupDataSource dataSource;
    private HomeAdapter adapter;
    private int lastPosition = 0;
    private RecyclerView recyclerView;
    private LinearLayout pDialog;
    private CardView clEvent;
    private TextView tvSubject;
    private TextView tvEventTitle;
    private TextView tvSiteTagLine;
    private AppCompatSpinner spDiscussionBoards;
    private int spinnerSelection = 0;
    private SwipeRefreshLayout swipeLayout;
    private List<MbtiProfile> profiles;


    /***
     * Standard empty constructor
     */
    public TrendingFragment() {}

    /***
     * Ensure the activity is set.
     *
     * @param context
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Each cast throws ClassCastException if the host activity lacks that interface, so the
        // host must implement all four listeners.
        if(context instanceof Activity){
            mCallback = (OnSubcategorySelectedListener) context;
            navCallback = (OnReturnHomeFromBackStack) context;
            mEventCallback = (OnEventSelectedListener) context;
            mTrendingServiceCallback = (OnTrendingListLoaded) context;
        }
    }

    /***
     * Clean up calls to the attached activity, allowing memory allocations to be freed in memory.
     */
    @Override
    public void onDetach() {
        // Callbacks are nulled here, so any network response arriving after detach must go through
        // the getActivity() checks before using them.
        super.onDetach();
        mCallback = null;
        navCallback = null;
        mEventCallback = null;
        mTrendingServiceCallback = null;
    }

    /***
     * Inflate the display layouts.  The main RecyclerView layout, the event banner and the
     * Discussion Boards spinner.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        //Initialize all display variables
        swipeLayout = view.findViewById(R.id.swipe_refresh_layout);
        // The fragment itself handles pull-to-refresh through onRefresh, which reloads with the
        // current spinnerSelection.
        swipeLayout.setOnRefreshListener(this);

        // ContextCompat needs a context; before attach getActivity() is null and the default
        // refresh colors stay.
        if(getActivity() != null)
            swipeLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.primary));

        clEvent = view.findViewById(R.id.eventLayout);
        tvEventTitle = view.findViewById(R.id.eventTitle);
        tvSiteTagLine = view.findViewById(R.id.siteTagLine);
        tvSubject = view.findViewById(R.id.tvSubject);
        spDiscussionBoards = view.findViewById(R.id.sDiscussionBoards);
        return view;
    }

    /***
     * Reset the list of profiles that this screen will display.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //No profiles loaded yet
        this.profiles = null;
    }

    /***
     * Setup all parts the screen and controls to generate the interface for this fragment.
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every view lookup below needs the activity, so nothing here runs when the
        // fragment has no activity; dataSource then stays null and the profiles check further down
        // would fail on it.
        if(getActivity() != null){
            //Initialize the recycler that will display the view.
            recyclerView = getView().findViewById(R.id.recyclerView);

            //Start the loader spinner.
            pDialog = getView().findViewById(R.id.progressLayout);
            pDialog.setVisibility(View.VISIBLE);

            //Setup access to our local SQLite Database so we can check for local data.
            dataSource = new BackupDataSource(getActivity());
            // The data source is opened here and used both for the local trending row count and
            // for loading the cached list.
            dataSource.open();

            //Initialize the Event banner with locally stored information.
            String eventstr = PrefsActivity.getEvent(getActivity());
            clEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Clicking the event banner launches the Event discussion board.
                    mEventCallback.click(Constants.TRENDING_TOPICS_BOARD_ID);
                }
            });
            // An empty stored event string means there is no current event, so the banner is
            // hidden instead of parsing empty JSON.
            if(eventstr.length() > 0){
                Gson gson = new Gson();
                Event event = gson.fromJson(eventstr, Event.class);
                tvEventTitle.setText(event.title);
                tvSiteTagLine.setText(event.tagline);
                tvSubject.setText(event.subject);
                clEvent.setVisibility(View.VISIBLE);
            }
            else{
                clEvent.setVisibility(View.GONE);
            }

            //Setup the Discussion Board spinner and its listener.
            String[] boards = getActivity().getResources().getStringArray(R.array.discussion_boards);
            // The same adapter class serves both spinners; the last argument differs per spinner
            // (3 here, 1 for the trending spinner).
            SpinnerTrendingAdapter boardsAdapter = new SpinnerTrendingAdapter(getActivity(), R.layout.spinner_textview, boards, 3);
            boardsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spDiscussionBoards.setAdapter(boardsAdapter);
            // Passing false for animation avoids an extra selection pass; position 0 is the blank
            // entry, which the listener ignores.
            spDiscussionBoards.setSelection(0, false);

            spDiscussionBoards.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    //Open the selected discussion board
                    if(position == 1){
                        mEventCallback.click(Constants.OFF_TOPIC_NEWS_BOARD);
                    }
                    else if(position == 2){
                        mEventCallback.click(Constants.TRENDING_TOPICS_BOARD_ID);
                    }
                    else if(position == 3){
                        mEventCallback.click(Constants.OFF_TOPIC_FUN_BOARD_ID);
                    }
                    else if(position == 4){
                        mEventCallback.click(Constants.OFF_TOPIC_SERIOUS_BOARD_ID);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    //Do nothing
                }
            });
            spDiscussionBoards.setVisibility(View.VISIBLE);

            //Setup the Trending spinner and its own listener.
            final Spinner spTrending = getActivity().findViewById(R.id.spTrending);
            // The entry "All Types" is shown as "Trending"; every other label passes through
            // unchanged and in order, so positions still match the server category sent as cat.
            String[] trendingTypes = getResources().getStringArray(R.array.trending_types);
            List<String> spots = new ArrayList<>();
            //Change the All Types label to Trending
            for(String str : trendingTypes){
                if(str.equals("All Types")){
                    spots.add("Trending");
                }
                else{
                    spots.add(str);
                }
            }

            SpinnerTrendingAdapter trendingAdapter = new SpinnerTrendingAdapter(getActivity(), R.layout.spinner_textview, spots, 1);
            trendingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // The selection is set before the adapter is attached; the setSelection(0, false) call
            // after the listener is what fixes the starting position.
            spTrending.setSelection(spinnerSelection);
            spTrending.setAdapter(trendingAdapter);

            spTrending.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only a real change of category triggers a reload, so reselecting the current
                    // entry or the initial selection event does no server call.
                    if(position != spinnerSelection){
                        spinnerSelection = position;

                        if(getActivity() != null)
                            pDialog.setVisibility(View.VISIBLE);

                        getTrendingFromRest(recyclerView, pDialog, spinnerSelection);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spTrending.setSelection(0, false);
        }


       // profiles is null after onCreate, so a newly created fragment takes this branch, while a
       // reused instance (for example back from the back stack) keeps its list and skips loading.
       if(profiles == null) {
            //If there is a notification intent, see if we were called from that and handle it.          
            if (getActivity() != null && getActivity().getIntent() != null)
                fromNotify = ((MainActivity) getActivity()).handleNotify(getActivity().getIntent(), getActivity());

            // Local rows are used only when the app was not opened from a notification; a
            // notification always forces a fresh server load.
            if (dataSource.countRows("trending") > 0 && !fromNotify) {
                //There is local data and we didn't come in from a notification.
                if (getActivity() != null) {
                    //Move on and load the screen using local data.
                    profiles = dataSource.getAllTrending();

                    //Check to see if we need to add New, Featured, etc. headers
                    List<MbtiProfile> dtoProfiles = checkForHeaders(profiles);
                    adapter = new HomeAdapter(getActivity(), dtoProfiles, this, true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(adapter);
                    pDialog.setVisibility(View.GONE);

                    LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // Restores the scroll to the last tapped profile; with position 0 the list
                    // stays at the top.
                    if (lastPosition > 0 && llm != null)
                        llm.scrollToPositionWithOffset(lastPosition, 0);

                    // Passing null tells the activity loading finished without handing over a
                    // fresh server list.
                    mTrendingServiceCallback.onTrendingLoaded(null);
                }
            } else {
                //No local data or we are opening from a notification.
                //Load data from server.
                getTrendingFromRest(recyclerView, pDialog, spinnerSelection);
            }
        }
        else{
            //We already have the list and can quickly load the display.

            if(getActivity() != null) {
                //Stop the spinner
                pDialog.setVisibility(View.GONE);

                //Check to see if we need to add New, Featured, etc. headers
                List<MbtiProfile> dtoProfiles = checkForHeaders(profiles);
                adapter = new HomeAdapter(getActivity(), dtoProfiles, this, true);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setAdapter(adapter);
            }
        }
    }

    /***
     * Called by the system based on app lifecycle.  This screen turns on the bottom navigation.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Assumes onAttach has already set navCallback, which requires the host to implement
        // OnReturnHomeFromBackStack.
        navCallback.showBottomNavigation();

        //Reset the board spinner to be blank.
        spDiscussionBoards.setSelection(0, false);
    }

    /***
     * Make sure the display has all the necessary headings like New and Featured.
     *
     * @param responses
     * @return
     */
    private List<MbtiProfile> checkForHeaders(List<MbtiProfile> responses) {
        // Header rows use is_featured markers: -1 is a featured group header, -2 the built-in New
        // header, and values above 0 mark featured profiles.
        List<MbtiProfile> dtoList = new ArrayList<>();

        //Find out if this list has headers
        boolean hasNew = false;
        boolean hasFeatured = false;

        // Only the first row that carries a marker decides the mode; the loop stops at it.
        for (MbtiProfile person : responses) {
            if (person.is_featured == -1 || person.is_featured == -2) {
                hasNew = true;
                break;
            } else if (person.is_featured > 0) {
                hasFeatured = true;
                break;
            }
        }

        //If it has New Profiles, just return the list as is
        if (hasNew) {
            // Lists that already contain headers are returned unchanged, as the same instance.
            return responses;
        }
        //If the list has Featured headers but does not have New headers, add the list of featured profiles
        else if (hasFeatured) {
            String featuredGroup = "";
            boolean first = true;

            // Example: featured titles A, A, B give person1, header A, person2, header B, person3.
            // The first person is placed ahead of its header, as the featured profile, even when
            // it starts no group, and every later person follows the header of its group.
            for (MbtiProfile person : responses) {
                // featured_title is dereferenced for every row, so each row in a featured list
                // must have a non-null title.
                if (!person.featured_title.equals(featuredGroup) && person.is_featured > 0) {
                    //This is a new featured group name and we are to add it to the list
                    if (first) {
                        dtoList.add(person);
                    }

                    featuredGroup = person.featured_title;

                    //Feature header ID is -1.
                    MbtiProfile header = new MbtiProfile();
                    header.is_featured = -1;
                    header.mbti_profile = "";
                    header.featured_title = featuredGroup;

                    dtoList.add(header);
                }

                if (!first || dtoList.isEmpty()) {
                    dtoList.add(person);
                }

                //Update local tracker showing that it is no longer the first item
                first = false;
            }

            return dtoList;
        }
        //If we have neither, new nor featured headers, add them manually before returning the lsit
        else {
            //If we are showing all Trending, use build in New header
            if(spinnerSelection == 0){
                MbtiProfile newProfile = new MbtiProfile();
                newProfile.is_featured = -2;
                newProfile.mbti_profile = "";
                responses.add(0, newProfile);
            }


            return responses;
        }
    }

    /***
     * Handle a return from the profile or subcategory screens.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(data != null) {
            //Are we returning from the profile screen?
            if (requestCode == Constants.REQUEST_VOTE && resultCode == Activity.RESULT_OK) {
                Bundle args = data.getExtras();
                if(args != null && adapter != null) {
                    //Pull any changes from the profile screen and apply/
                    MbtiProfile item = adapter.getItem(lastPosition);
                    MbtiProfile.handleProfileResults(args, item, lastPosition);
                    adapter.notifyDataSetChanged();

                    //Are we opening another subcategory?
                    if (args.getInt("subcat_id", 0) > 0){
                        //Open the subcategory screen
                        SubCategory subCat = new SubCategory();
                        subCat.id = item.sub_cat_id;
                        subCat.subcategory = item.subcategory;
                        subCat.is_fixed = item.is_fixed;
                        subCat.cat_id = item.cat_id;
                        mCallback.onSubcategorySelected(lastPosition, subCat);
                    }

                    // Reset so a later return does not scroll to or edit a stale row.
                    lastPosition = 0;
                }
            }
        }
    }

    /***
     * Invoked when the user pulls downs in the RecyclerView
     */
    @Override
    public void onRefresh() {
        //Call the service and resplace the data in the RecyclerView
        getTrendingFromRest(recyclerView, pDialog, spinnerSelection);
    }

    /***
     * Call the service to return a list of Trending profiles.  It wipes out and replaces any
     * data already displayed.
     *
     * @param recyclerView
     * @param pDialog
     * @param cat
     */
    private void getTrendingFromRest(final RecyclerView recyclerView, final LinearLayout pDialog, final int cat) {

        // Without a network connection no request is sent; the branch below only clears the
        // loading indicators.
        if (getActivity() != null && PERSONALITYdatabase.isNetworkAvailable(getActivity())) {
            RestClient.get(getActivity()).getTrending(PrefsActivity.getLoggedInUserId(getActivity()), cat).enqueue(new Callback<Trending>() {
                @Override
                public void onResponse(Call<Trending> call, Response<Trending> response) {
                    if (getActivity() != null) {
                        //Turn off the circular refresh for a pull down and turn off the spinner.
                        swipeLayout.setRefreshing(false);
                        pDialog.setVisibility(View.GONE);
                    }

                    if (response.isSuccessful() && response.body() != null) {
                        if (getActivity() != null) {
                            // Only the all-types list goes to the activity, so category lists
                            // never replace what it holds as trending.
                            if(cat == 0) {
                                //Only report the list if we are loading all trending types
                                mTrendingServiceCallback.onTrendingLoaded(response.body().profiles);
                            }

                            if(getActivity() != null) {
                                //Check to see if we need to add New, Featured, etc. headers
                                profiles = response.body().profiles;
                                List<MbtiProfile> dtoProfiles = checkForHeaders(profiles);
                                adapter = new HomeAdapter(getActivity(), dtoProfiles, TrendingFragment.this, true);
                                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                recyclerView.setAdapter(adapter);


                                // A non-empty event is saved as JSON for the banner on the next
                                // launch; otherwise the stored event is cleared so the banner
                                // stays hidden at startup.
                                if(response.body().event != null && response.body().event.title.length() > 0){
                                    final Event event = response.body().event;
                                    Gson gson = new Gson();
                                    PrefsActivity.setEvent(getActivity(), gson.toJson(event));
                                    tvEventTitle.setText(event.title);
                                    tvSiteTagLine.setText(event.tagline);
                                    tvSubject.setText(event.subject);
                                    tvEventTitle.setVisibility(View.VISIBLE);
                                    tvSubject.setVisibility(View.VISIBLE);
                                    clEvent.setVisibility(View.VISIBLE);
                                }
                                else{
                                    clEvent.setVisibility(View.GONE);
                                    tvEventTitle.setVisibility(View.GONE);
                                    tvSubject.setVisibility(View.GONE);
                                    // Storing an empty string is the marker onActivityCreated
                                    // reads as "no event".
                                    PrefsActivity.setEvent(getActivity(), "");
                                }
                            }
                        }
                    } else {
                        //There is no point in proceeding further without the list of characters so we
                        //display the server error and do not continue onward.
                        ErrorUtils.handleError(response, getActivity(), TAG);
                    }
                }

                @Override
                public void onFailure(Call<Trending> call, Throwable t) {
                    swipeLayout.setRefreshing(false);
                    //There is no point in proceeding further without the list of characters so we
                    //display the server error and do not continue onward.
                    ErrorUtils.handleFailure(t, getActivity(), pDialog, TAG);
                }
            });

            //Reset the flag indicating this is coming from a notification so we don't use
            //that as a flag again (if this method is called manually to reload)
            fromNotify = false;
        }
        else{
            if(getActivity() != null) {
                //No network connection detected.  Turn off the spinner and gracefully continue
                //so the user can use other functions of the app.
                pDialog.setVisibility(View.GONE);
                swipeLayout.setRefreshing(false);
            }
        }
    }

    /***
     * If the user clicks on a single profile in the RecyclerView, open the profile screen
     * for that profile.
     */
    @Override
    public void onProfileSelected(int position, MbtiProfile profile) {
        //Store the last position so it can be used when activity returns
        lastPosition = position;

        Intent intent = new Intent(getActivity(), PortraitActivity.class);
        intent.putExtra("profileObj", profile);

        // Request code REQUEST_VOTE is the one onActivityResult checks for profile returns.
        startActivityForResult(intent, Constants.REQUEST_VOTE);
    }
}
