/*
 * Shows one user's page. onCreate fills a ViewPager with four tab fragments and links it to a
 * TabLayout. After that, the activity acts as the hub the tabs call back into through the listener
 * interfaces it implements. Those callbacks set the toolbar's name and hometown, relabel tabs, and
 * fill the friend list above the tabs. Tapping a friend opens another page like this one. Choosing
 * a subcategory, or getting a REQUEST_VOTE result that names one, returns to MainActivity with
 * that subcategory.
 */
package mbti.kickinglettuce.com.mbtidatabase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.adapters.UserAdapter;
import mbti.kickinglettuce.com.mbtidatabase.fragments.AddedProfilesFragment;
import mbti.kickinglettuce.com.mbtidatabase.fragments.FavoritesFragment;
import mbti.kickinglettuce.com.mbtidatabase.fragments.UserProfileFragment;
import mbti.kickinglettuce.com.mbtidatabase.fragments.UserVotesFragment;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnFriendListReady;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnReturnHomeFromBackStack;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnSubcategorySelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnUserSelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.model.SubCategory;
import mbti.kickinglettuce.com.mbtidatabase.model.User;

/**
 * A user's page, started with the "user_id" and "username" extras: tabs for the profile, the
 * user's favourites, the profiles the user added and the user's votes, under a toolbar that shows
 * the name and hometown, with the user's friends above the tabs. The tabs read the extras from
 * this activity's intent and set its result themselves.
 */
public class UserProfileActivity extends AppCompatActivity implements UserProfileFragment.UserProfileToolbarListener,
        UserProfileFragment.TabUpdateListener, OnFriendListReady, OnSubcategorySelectedListener,
        OnReturnHomeFromBackStack, OnUserSelectedListener {

    private static final String TAG = UserProfileActivity.class.getSimpleName();

    /**
     * Kept as a field so onUpdateTabNames can relabel tabs long after onCreate has run.
     */
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        Toolbar toolbar = findViewById(R.id.userProfileToolbar);
        setSupportActionBar(toolbar);
        // The name from the intent extra shows until onUpdateToolbar sets the loaded name and
        // hometown.
        getSupportActionBar().setTitle(getIntent().getStringExtra("username"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This array drives both the page count (getCount returns its length, 4) and the labels
        // (getPageTitle indexes it). Adding a tab therefore needs an entry here and a case in
        // getItem.
        final int[] titles = {R.string.tab_profile, R.string.tab_favorites, R.string.tab_added, R.string.tab_votes};
        ViewPager viewPager = findViewById(R.id.userProfilePager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab's fragment reaches the
        // resumed state; the others stay started.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Position 0, and any position without a case, falls to the profile tab.
                switch (position) {
                    case 1:
                        return new FavoritesFragment();
                    case 2:
                        return new AddedProfilesFragment();
                    case 3:
                        return new UserVotesFragment();
                    default:
                        return new UserProfileFragment();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        // Every tab loads once and keeps its list while the others are shown.
        viewPager.setOffscreenPageLimit(titles.length - 1);
        tabLayout = findViewById(R.id.userProfileTabs);
        // The tabs are created from the adapter's page titles, one per page, so onUpdateTabNames
        // can reach each page by its index.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The tabs' own PortraitActivity results reach them through super; request 1 here comes from
     * the profile tab's PDB link, started by this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is handled here only when it is REQUEST_VOTE, RESULT_OK and carries a subcat_id
        // above 0. A missing extra reads as 0 and is ignored. For example, subcat_id 12 with
        // cat_id 3 builds a SubCategory with id 12 and returns to MainActivity with it.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_VOTE && resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("subcat_id", 0) > 0) {
            SubCategory subCategory = new SubCategory();
            subCategory.id = data.getIntExtra("subcat_id", 0);
            subCategory.cat_id = data.getIntExtra("cat_id", 0);
            subCategory.subcategory = data.getStringExtra("subcategory");
            subCategory.is_fixed = data.getIntExtra("is_fixed", 0);
            // Position 0 is passed because no list row is involved; onSubcategorySelected does not
            // read the position.
            onSubcategorySelected(0, subCategory);
        }
    }

    @Override
    public void onUpdateToolbar(String username, String hometown) {
        // Both title and subtitle are replaced, so the username from the intent extra gives way to
        // the loaded one.
        getSupportActionBar().setTitle(username);
        getSupportActionBar().setSubtitle(hometown);
    }

    @Override
    public void onUpdateTabNames(int index, String s) {
        // getTabAt returns null for an index outside the tab range, so a stray index leaves the
        // tabs unchanged.
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.setText(s);
        }
    }

    @Override
    public void updateFriendList(List<User> friends) {
        // Each call sets a fresh layout manager and adapter, so a repeated call replaces the whole
        // friend list rather than adding to it.
        RecyclerView rvFriends = findViewById(R.id.rvFriends);
        rvFriends.setLayoutManager(new LinearLayoutManager(this));
        // This activity is passed both as the Context and as the OnUserSelectedListener, so a tap
        // on a friend's row comes back to openUserProfile.
        rvFriends.setAdapter(new UserAdapter(this, friends, this));
        findViewById(R.id.friendsContainer).setVisibility(View.VISIBLE);
    }

    /**
     * A friend's row opens that user's page.
     */
    @Override
    public void openUserProfile(int position, User user) {
        // The new page gets the same two extras that onCreate and the tabs read from the intent.
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user_id", user.id);
        intent.putExtra("username", user.username);
        startActivity(intent);
    }

    /**
     * Goes back to MainActivity, which shows the profile list of the subcategory in "subcatObj".
     */
    @Override
    public void onSubcategorySelected(int position, SubCategory subCategory) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Constants.KEY_SUBCAT_OBJ, subCategory);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the activities
        // above it closed and receives the intent itself instead of being created again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // finish also closes this page when no MainActivity was below it in the stack, because in
        // that case CLEAR_TOP removes nothing.
        finish();
    }

    /**
     * This screen has no bottom navigation; its tabs stay shown.
     */
    @Override
    public void showBottomNavigation() {
    }
}
