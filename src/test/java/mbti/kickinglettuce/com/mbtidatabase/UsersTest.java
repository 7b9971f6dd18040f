/*
 * Covers the users screen and the user profile screen against the test server's store, using
 * Robolectric activities. The helpers open MainActivity on a bottom-navigation tab, open
 * UserProfileActivity directly or through the intent a search row starts, and read list rows after
 * forcing a layout. Tests then compare what is shown with what the store holds: tab counts,
 * friends, favorites, edits, the personal page and its settings. Several tests sign in first, and
 * bruno's own account is user 3.
 */
package mbti.kickinglettuce.com.mbtidatabase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UsersTest extends AppTestBase {

    /**
     * Opens a user's profile screen for that id. The username extra is only the placeholder "u",
     * so any name on screen comes from the server.
     */
    private static Activity profile(int userId) {
        Intent i = new Intent(context(), UserProfileActivity.class).putExtra("user_id", userId).putExtra("username", "u");
        Activity a = Robolectric.buildActivity(UserProfileActivity.class, i).setup().get();
        waitFor();
        return a;
    }

    /**
     * Builds MainActivity, waits for startup, then selects the given bottom-navigation item and
     * waits again so that tab's data has loaded.
     */
    private static MainActivity main(int navItem) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor();
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(navItem);
        waitFor();
        return a;
    }

    /** Lays the list out and returns the text of its rows. */
    private static String rows(Activity a, int listId, int textId) {
        // A RecyclerView binds no row views until it is measured and laid out. Forcing a 1000 by
        // 4000 layout makes rows exist, so getChildCount and getChildAt can see them. Only rows
        // that fit in that height are read.
        RecyclerView rv = a.findViewById(listId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) s.append(((TextView) rv.getChildAt(i).findViewById(textId)).getText()).append(';');
        return s.toString();
    }

    /** Searches the users screen for the text and opens the first match. */
    private static Activity openFromSearch(MainActivity main, String query) {
        ((EditText) main.findViewById(R.id.etUserSearch)).setText(query);
        waitFor();
        // Only two queries are used here. "ali" must list just alice, and any other query just
        // admin.
        assertEquals(query.equals("ali") ? "alice;" : "admin;", rows(main, R.id.userVotesRecyclerView, R.id.tvUserRowName));
        ((RecyclerView) main.findViewById(R.id.userVotesRecyclerView)).getChildAt(0).performClick();
        // Clicking a row only records the intent it starts. The profile activity is built from
        // that intent. peek leaves it queued, so a later getNextStartedActivity can still take it
        // and send a result back.
        Activity a = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(main).peekNextStartedActivity()).setup().get();
        waitFor();
        return a;
    }

    @Test
    public void searchListsMatchesAndOpensProfileWithTabCounts() {
        signIn("bruno@example.com");
        Activity a = openFromSearch(main(R.id.nav_users), "ali");
        TabLayout tabs = a.findViewById(R.id.userProfileTabs);
        // Tab labels carry their count after a line break. Alice has two favorite profiles and has
        // added none.
        assertEquals("Favorites\n(2)", tabs.getTabAt(1).getText().toString());
        assertEquals("Added\n(0)", tabs.getTabAt(2).getText().toString());
        assertEquals("Lakeside", ((UserProfileActivity) a).getSupportActionBar().getSubtitle());
        // The friends list holds users who have favorited each other. Here it shows only bruno.
        assertEquals("bruno;", rows(a, R.id.rvFriends, R.id.tvUserRowName));
    }

    @Test
    public void reselectingUsersLeavesItsScreenWorking() {
        MainActivity main = main(R.id.nav_users);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_users);
        waitFor();
        ((EditText) main.findViewById(R.id.etUserSearch)).setText("ali");
        waitFor();
        assertEquals("alice;", rows(main, R.id.userVotesRecyclerView, R.id.tvUserRowName));
    }

    @Test
    public void answerForEarlierSearchTextArrivingLastIsDropped() throws Exception {
        MainActivity main = main(R.id.nav_users);
        // The real answer for "adm" is fetched through RestClient and turned back into JSON. It is
        // then served through answerWith, held by gate, and arrived is counted down once that
        // request has reached it.
        String earlier = new com.google.gson.Gson().toJson(RestClient.get(main).getUsers("adm", 0).execute().body());
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch arrived = answerWith(200, earlier, gate);
        EditText search = main.findViewById(R.id.etUserSearch);
        // Typing "adm" starts a request that stays unanswered while gate is closed. The await
        // gives it up to ten seconds to arrive.
        search.setText("adm");
        arrived.await(10, TimeUnit.SECONDS);
        // The api.server property is set to the test server's port before "ali" is typed.
        System.setProperty("api.server", "http://127.0.0.1:" + server.port());
        search.setText("ali");
        // Polls for up to about five seconds, 500 rounds of idle plus 10 ms, until "alice;" is
        // shown.
        for (int i = 0; i < 500 && !rows(main, R.id.userVotesRecyclerView, R.id.tvUserRowName).equals("alice;"); i++) {
            idle();
            Thread.sleep(10);
        }
        // Only now is the held "adm" answer released, so it arrives last. The list must still read
        // "alice;", so that late answer must be dropped.
        gate.countDown();
        waitFor();
        assertEquals("alice;", rows(main, R.id.userVotesRecyclerView, R.id.tvUserRowName));
    }

    @Test
    public void favoritingUserChangesCountOnScreenOnServerAndInList() {
        signIn("bruno@example.com");
        MainActivity main = main(R.id.nav_users);
        Activity a = openFromSearch(main, "adm");
        // Tapping the heart as bruno (3) on admin's profile must show one like and store the pair
        // {3, 1} on the server.
        a.findViewById(R.id.ivHeart).performClick();
        waitFor();
        assertEquals("1", ((TextView) a.findViewById(R.id.tvLikeCount)).getText().toString());
        assertNotNull(stubserver.Store.pair(store.favorites, 3, 1));

        // Delivers the profile screen's result intent to MainActivity as the result of the
        // activity it started. The rows call lays the list out again so its first row can be
        // checked for the favorite mark.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(a).getResultIntent());
        rows(main, R.id.userVotesRecyclerView, R.id.tvUserRowName);
        RecyclerView rv = main.findViewById(R.id.userVotesRecyclerView);
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.ivUserRowFavorite).getVisibility());
    }

    @Test
    public void editingOwnInfoChecksEnneatypeAndSaves() {
        signIn("bruno@example.com");
        UserProfileActivity a = (UserProfileActivity) profile(3);
        // The edit menu opens a dialog. Its Enneatype "5x4" must be refused with a toast, with
        // nothing saved, so the hometown stays "". Resubmitting with "5w4" then saves both fields
        // and updates the subtitle.
        shadowOf(a).clickMenuItem(R.id.edit);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etHometown)).setText("Oslo");
        ((EditText) d.findViewById(R.id.etEnneatype)).setText("5x4");
        d.findViewById(R.id.bSubmit).performClick();
        waitFor();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not a valid Enneatype"));
        assertEquals("", store.user(3).hometown);

        ((EditText) d.findViewById(R.id.etEnneatype)).setText("5w4");
        d.findViewById(R.id.bSubmit).performClick();
        waitFor();
        assertEquals("5w4", store.user(3).user_enneatype);
        assertEquals("Oslo", store.user(3).hometown);
        assertEquals("Oslo", a.getSupportActionBar().getSubtitle());
    }

    @Test
    public void pdbPageCreatedAndSettingStored() {
        signIn("bruno@example.com");
        Activity a = profile(3);
        // The PDB button creates bruno's page. store.user(3).pdb_subcategory then holds that
        // page's profile id, which is how page is found. Clicking the vote checkbox must turn
        // voting off on it.
        a.findViewById(R.id.bPDB).performClick();
        waitFor();
        stubserver.Store.Profile page = store.profile(store.user(3).pdb_subcategory);
        assertTrue(store.user(3).pdb_subcategory_is_active);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pdbSubcategoryContainerSettings).getVisibility());
        a.findViewById(R.id.cbVote).performClick();
        waitFor();
        assertEquals(0, page.allow_voting);
    }

    @Test
    public void leavingWhilePdbPageIsCreatedStillCreatesIt() {
        signIn("bruno@example.com");
        ActivityController<UserProfileActivity> c = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(context(), UserProfileActivity.class).putExtra("user_id", 3).putExtra("username", "u")).setup();
        waitFor();
        c.get().findViewById(R.id.bPDB).performClick();
        // The activity is torn down right after the tap and before any wait. The page must still
        // be created once background work finishes.
        c.pause().stop().destroy();
        waitFor();
        assertTrue(store.user(3).pdb_subcategory_is_active);
    }

    @Test
    public void eachTabListsServersRows() {
        // Adding the watching pair {1, 5} gives user 1 one favorite profile.
        store.watching.add(new int[]{1, 5});
        Activity a = profile(1);
        assertEquals("Pilot Juno Reyes;", rows(a, R.id.recyclerView, R.id.tvProf));
        assertEquals("Edda Finch;Captain Maren Holt;", rows(a, R.id.addedRecyclerView, R.id.tvProf));
        ((RecyclerView) a.findViewById(R.id.addedRecyclerView)).getChildAt(0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(2, ((MbtiProfile) open.getSerializableExtra("profileObj")).id);
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("profile_name", "Edda F."));
        assertEquals("Edda F.;Captain Maren Holt;", rows(a, R.id.addedRecyclerView, R.id.tvProf));
        // The votes tab holds four rows. Tapping one must start no activity, even after the
        // adapter is rebound.
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.userVotesRecyclerView)).getAdapter().getItemCount());
        rows(a, R.id.userVotesRecyclerView, R.id.tvProf);
        RecyclerView votes = a.findViewById(R.id.userVotesRecyclerView);
        votes.getAdapter().notifyDataSetChanged();
        votes.getChildAt(0).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void myFavoritesFilteredByCategory() {
        signIn("alice@example.com");
        // Alice is given an extra watched profile, 9, so her favorites list holds three. Choosing
        // spinner position 2 must narrow it to Alvar Lindqvist.
        store.watching.add(new int[]{2, 9});
        MainActivity main = main(R.id.nav_favorites);
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        ((Spinner) main.findViewById(R.id.spCategory)).setSelection(2);
        waitFor();
        assertEquals("Alvar Lindqvist;", rows(main, R.id.recyclerView, R.id.tvProf));
    }
}
