package mbti.kickinglettuce.com.mbtidatabase;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import mbti.kickinglettuce.com.mbtidatabase.fragments.TrendingFragment;
import mbti.kickinglettuce.com.mbtidatabase.model.Category;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.model.SubCategory;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    /**
     * Each call creates a separate activity and calls waitFor() before returning it.
     */
    private static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor();
        return a;
    }

    /** Lays the list out and returns the text of its rows that have the view textId. */
    static String rows(Activity a, int listId, int textId) {
        RecyclerView rv = a.findViewById(listId);
        // Measuring at an exact 1000x9000 size and laying out by hand makes the RecyclerView bind
        // rows without a real window. The tall height lets the rows of these short lists attach as
        // children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 9000);
        StringBuilder s = new StringBuilder();
        // Rows without textId are skipped, so the result holds only matching texts, each followed
        // by ';', e.g. "Plain First;Picked;".
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(textId);
            if (tv != null) s.append(tv.getText()).append(';');
        }
        return s.toString();
    }

    /** The profile the activity opened last in PortraitActivity. */
    static MbtiProfile openedProfile(Activity a) {
        // Robolectric's getNextStartedActivity consumes one queued start per call, so two calls
        // see two launches in order.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PortraitActivity.class.getName(), i.getComponent().getClassName());
        // The profile is a Serializable extra under "profileObj", the key ProfileTest also uses to
        // open PortraitActivity.
        return (MbtiProfile) i.getSerializableExtra("profileObj");
    }

    @Test
    public void trendingFromServerThenFromCacheAtNextStart() {
        String first = rows(start(), R.id.recyclerView, R.id.tvProf);
        assertTrue(first, first.startsWith("Captain Maren Holt;Edda Finch;Commander Iris Vale;"));
        // The second start must show the first list even though profile 1 was renamed in the
        // store, which shows the rows did not come from a new server request.
        store.profile(1).mbti_profile = "Renamed On Server";
        assertEquals(first, rows(start(), R.id.recyclerView, R.id.tvProf));
    }

    @Test
    public void trendingWithoutFeaturedOpensWithItsHeaderAndShowsEnneagramOnlyType() {
        // With nothing featured, the list's only titled row is the Trending Profiles header. Vote
        // 5 becomes an enneagram vote of 7w6, which must show on a secondary type line.
        for (Store.Profile p : store.profiles) p.is_featured = 0;
        store.votes.get(5).enneagram = true;
        store.votes.get(5).value = "7w6";
        MainActivity a = start();
        assertEquals("Trending Profiles;", rows(a, R.id.recyclerView, R.id.tvTitle));
        assertTrue(rows(a, R.id.recyclerView, R.id.tvProfileTypeSecondary).contains("7w6;"));
    }

    /** A featured list led by a plain row, without pictures: every row shows; a tap while the list changes is ignored. */
    @Test
    public void featuredListLedByPlainRowWithoutPicturesShowsEveryRow() throws Exception {
        MainActivity a = start();
        // The next refresh receives this body. Profile 7 has no featured fields and comes first,
        // profile 8 is featured with a title, and neither has a picture.
        answerWith(200, "{\"profiles\":[{\"id\":7,\"mbti_profile\":\"Plain First\"},"
                + "{\"id\":8,\"mbti_profile\":\"Picked\",\"is_featured\":1,\"featured_title\":\"Staff Picks\"}]}", new CountDownLatch(0));
        ((TrendingFragment) a.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_TRENDING)).onRefresh();
        waitFor();
        assertEquals("Plain First;Picked;", rows(a, R.id.recyclerView, R.id.tvProf));
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // notifyDataSetChanged marks the adapter stale without a new layout, so the tap on child 2
        // lands while the list is changing and must start no activity.
        rv.getAdapter().notifyDataSetChanged();
        rv.getChildAt(2).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void typeSpinnerReloadsThatType() {
        MainActivity a = start();
        Spinner sp = a.findViewById(R.id.spTrending);
        // Items are compared as Strings, and choosing INFJ reloads the list, whose only row is
        // then Edda Finch.
        for (int i = 0; i < sp.getCount(); i++) if ("INFJ".equals(sp.getItemAtPosition(i))) sp.setSelection(i);
        waitFor();
        assertEquals("Edda Finch;", rows(a, R.id.recyclerView, R.id.tvProf));
    }

    @Test
    public void eventBannerAndBoardSpinnerOpenBoards() {
        MainActivity a = start();
        assertEquals("Summer Typing Event", ((TextView) a.findViewById(R.id.eventTitle)).getText().toString());
        a.findViewById(R.id.eventLayout).performClick();
        waitFor();
        // Each board choice starts PortraitActivity with a profile. The banner gives the one named
        // Trending Topics, and spinner position 3 gives id 175349.
        assertEquals("Trending Topics", openedProfile(a).mbti_profile);
        ((Spinner) a.findViewById(R.id.sDiscussionBoards)).setSelection(3);
        waitFor();
        assertEquals(175349, openedProfile(a).id);
        // Once requests fail, the banner click must leave the latest dialog closed.
        System.setProperty("api.server", "http://127.0.0.1:1");
        a.findViewById(R.id.eventLayout).performClick();
        waitFor();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Pulls to refresh on a start from the cache: the newer event and list stay after a back-stack return. */
    @Test
    public void refreshShowsNewEventAndListAlsoAfterBack() {
        // The first start fills the cache, so the second start loads from it.
        start();
        MainActivity a = start();
        TrendingFragment f = (TrendingFragment) a.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_TRENDING);
        // An empty event title on one refresh, followed by a new title and a renamed profile on
        // the next, checks that the banner becomes visible again and the newer rows are shown.
        store.event.title = "";
        f.onRefresh();
        waitFor();
        store.event.title = "Autumn Event";
        store.profile(1).mbti_profile = "Renamed";
        f.onRefresh();
        waitFor();
        assertEquals(View.VISIBLE, a.findViewById(R.id.eventTitle).getVisibility());
        ((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, 1, 0);
        waitFor();
        a.onBackPressed();
        waitFor();
        assertTrue(rows(a, R.id.recyclerView, R.id.tvProf).startsWith("Renamed;"));
        System.setProperty("api.server", "http://127.0.0.1:1");
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh_layout);
        // The refreshing state is set by hand so the test can show that the failed refresh turns
        // it off.
        swipe.setRefreshing(true);
        f.onRefresh();
        waitFor();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void subcategoryHandedBackFromUserProfileOpensItsList() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor();
        SubCategory sc = new SubCategory();
        sc.id = 103;
        // newIntent hands a SubCategory with only id 103 set to the running activity, and the
        // activity must open that subcategory's profiles.
        c.newIntent(new Intent(context(), MainActivity.class).putExtra(Constants.KEY_SUBCAT_OBJ, sc));
        waitFor();
        assertEquals("Nora Bell;Sam Okafor;", rows(c.get(), R.id.recyclerView, R.id.tvProfile));
    }

    @Test
    public void drawerListsServerCategoriesCachedAndOpensSubcategories() {
        MainActivity a = start();
        ListView drawer = a.findViewById(R.id.left_drawer);
        // Opening drawer position 1 shows Fiction's subcategories and hides the bottom navigation.
        assertEquals("History", ((Category) drawer.getItemAtPosition(2)).category);
        drawer.performItemClick(null, 1, 0);
        waitFor();
        assertEquals("Fiction", ((TextView) a.findViewById(R.id.tvMainCat)).getText().toString());
        assertTrue(rows(a, R.id.recyclerView, R.id.tvSubcat).contains("Harbor Tales;"));
        assertEquals(View.GONE, a.findViewById(R.id.bottom_navigation).getVisibility());

        // With the server unreachable, a new start still lists Community at position 3, so the
        // drawer falls back to categories stored by the earlier start.
        System.setProperty("api.server", "http://127.0.0.1:1");
        drawer = start().findViewById(R.id.left_drawer);
        assertEquals("Community", ((Category) drawer.getItemAtPosition(3)).category);
    }

    @Test
    public void startupConfigurationStoredAndMessageShownWelcomeOnce() {
        // The config sets a startup title, message and invite, and alice's type and picture path
        // are set. The start must copy these values into default SharedPreferences.
        store.config.startup_title = "Maintenance";
        store.config.startup_message = "Back at noon";
        store.config.discord_invite = "https://discord.example/pdb";
        signIn("alice@example.com");
        store.user(2).user_mbti = "INFJ";
        store.user(2).pic_path = "https://img.example/alice.png";
        MainActivity a = start();
        assertEquals(Lifecycle.State.RESUMED, a.getLifecycle().getCurrentState());
        assertEquals("INFJ", PreferenceManager.getDefaultSharedPreferences(a).getString(Constants.SETTINGS_PREF_MBTI_TYPE, ""));
        assertEquals("https://img.example/alice.png", PreferenceManager.getDefaultSharedPreferences(a).getString(Constants.PREF_LOGGEDIN_USER_PICPATH, ""));
        // The first dialog shown is the welcome message and the latest is the startup message.
        assertEquals(Constants.PREF_FIRST_OPEN_WELCOME_MESSAGE, message(ShadowDialog.getShownDialogs().get(0)));
        assertEquals("Back at noon", message(ShadowDialog.getLatestDialog()));
        assertEquals("https://discord.example/pdb", PrefsActivity.getDiscordInvite(a));
        BottomNavigationView nav = a.findViewById(R.id.bottom_navigation);
        // One notification badge is shown, and selecting that tab removes it, so getBadge returns
        // null.
        assertEquals(1, nav.getBadge(R.id.nav_notifications).getNumber());
        nav.setSelectedItemId(R.id.nav_notifications);
        waitFor();
        assertNull(nav.getBadge(R.id.nav_notifications));

        // On the second start an empty startup message adds no dialog and the welcome does not
        // repeat, so the count stays at 2. min_vercode 999 makes the activity finish.
        store.config.startup_message = "";
        store.config.min_vercode = 999;
        a = start();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(a.isFinishing());
    }

    private static String message(android.app.Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
