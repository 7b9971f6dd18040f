package mbti.kickinglettuce.com.mbtidatabase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.UserProfileActivity;
import mbti.kickinglettuce.com.mbtidatabase.adapters.UserAdapter;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnUserSelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.model.User;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserFragment  extends Fragment implements OnUserSelectedListener {
    private final static String TAG = "UserFragment";

    //Local view variables
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private LinearLayout pDialog;
    private TextInputEditText etSearch;

    //Other instance vaariables
    private List<User> users;
    private String query;
    private int lastPosition;
    private UserAdapter adapter;
    private int targetUserId;

    /***
     * Code used when the activity returns after opening a User Profile
     *
     */
    private static final int REQUEST_FAVORITE_USER = 99;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_votes, container, false);
    }

    /***
     * Reset the list of users so it is loaded again.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        users = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the hosting activity's intent extras; a missing user_id leaves targetUserId at 0.
        Bundle b = getActivity().getIntent().getExtras();
        if(b != null){
            //Optional user id that is passed along with the search.
            targetUserId = b.getInt("user_id");
        }

        recyclerView = getActivity().findViewById(R.id.userVotesRecyclerView);
        emptyView = getActivity().findViewById(R.id.userVotesEmptyView);
        getActivity().findViewById(R.id.llTitleBar).setVisibility(View.VISIBLE);
        ((TextView) getActivity().findViewById(R.id.userVotesTvEmpty)).setText(R.string.searh_for_users);

        pDialog = getActivity().findViewById(R.id.userVotesProgressLayout);
        pDialog.setVisibility(View.VISIBLE);

        //Initialize the search box and add a listener.
        etSearch = getActivity().findViewById(R.id.etUserSearch);
        // The watcher is added before the initial search, and clearFocus does not change the text,
        // so only real edits fire further searches.
        etSearch.addTextChangedListener(mTextEditorWatcher);
        etSearch.clearFocus();

        // users is null after onCreate, so a new instance always searches once, with whatever text
        // the box holds (possibly empty).
        if(users == null){
            //Load the list of users with whatever should be in the search box.
            query = etSearch.getText().toString();
            doSearch();
        }
        else{
            if(getActivity() != null) {
                pDialog.setVisibility(View.GONE);
                adapter = new UserAdapter(getActivity(), users, this);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /***
     * Handle a return from the profile screen.  The favorite or back_favorite status could be
     * set so we need to update that in the local list.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(data != null){
            if(requestCode == REQUEST_FAVORITE_USER && resultCode == Activity.RESULT_OK) {
                Bundle args = data.getExtras();

                // Bounds-checked because the list may have been replaced by a newer search while
                // the profile screen was open.
                if(args != null && adapter != null && lastPosition < adapter.mList.size()) {
                    if(adapter.mList.get(lastPosition) != null) {
                        User user = adapter.getItem(lastPosition);

                        int status = args.getInt("favorite_status", 0);
                        // Status 1 sets favorited; status 0 sets back_favorited; any other value
                        // leaves the user as it was.
                        if (status == 1) {
                            //User favorited them
                            user.favorited = 1;
                            user.back_favorited = 0;
                        } else if (status == 0) {
                            //User unfavorited them
                            user.favorited = 0;
                            user.back_favorited = 1;
                        }

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(users != null){
            // An empty result shows the empty view instead of a blank list.
            if(users.size() == 0){
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            else{
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }


    }

    /***
     * Launch the User Profile screen when a user taps on one of the usernames.
     *
     * @param lastPosition
     * @param user
     */
    @Override
    public void openUserProfile(int lastPosition, User user) {
        this.lastPosition = lastPosition;

        Intent intent = new Intent(getContext(), UserProfileActivity.class);
        intent.putExtra("user_id", user.id);
        intent.putExtra("username", user.username);

        startActivityForResult(intent, REQUEST_FAVORITE_USER);  //REQUEST_FAVORITE_USER = 99
    }

    /***
     * Use the text box to search for users.  The search text is sent to the service.
     */
    private void doSearch(){
        pDialog.setVisibility(View.VISIBLE);

        // Each keystroke starts a new request and nothing cancels the older ones, so a response
        // for text that has changed since is dropped and the list follows the search box.
        final String sentQuery = query;
        RestClient.get(getActivity()).getUsers(query, targetUserId).enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                if (!sentQuery.equals(query)) {
                    return;
                }
                if(response.body() != null && response.isSuccessful()) {
                    users = response.body();

                    if (getActivity() != null) {
                        adapter = new UserAdapter(getActivity(), users, UserFragment.this);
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
                }
                else{
                    ErrorUtils.handleError(response, getActivity(), TAG);
                }

                if(getActivity() != null)
                    pDialog.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                // Failures whose message is "timeout" show no message, but pDialog is hidden for
                // them as well.
                if(!"timeout".equals(t.getMessage()))
                    ErrorUtils.handleFailure(t, getActivity(), pDialog, TAG);
                else if(getActivity() != null)
                    pDialog.setVisibility(View.GONE);
            }
        });
    }

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /***
         * When the user changes any character in the search criteria, run it against the server.
         *
         * @param s
         * @param start
         * @param before
         * @param count
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //Grab the current value and store it locally
            query = etSearch.getText().toString();

            //Fire off the search
            doSearch();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
