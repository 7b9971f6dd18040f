/*
 * Drives MainActivity's search paths under Robolectric and checks what reaches the screen: a
 * search intent at launch, a query submitted in the toolbar's search box, VIEW intents carrying
 * either a query or a profile id, and the suggestion content provider queried directly. Each
 * helper waits with waitFor or idle after acting, so background answers land before anything is
 * asserted. Rows and opened profiles are read through HomeTest.rows and HomeTest.openedProfile.
 */
package mbti.kickinglettuce.com.mbtidatabase;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SearchTest extends AppTestBase {

    /**
     * Builds MainActivity from an ACTION_SEARCH intent, so the query is handled while the activity
     * starts, and waits for its results before returning.
     */
    private static MainActivity search(String query) {
        Intent i = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        waitFor();
        return a;
    }

    /** The suggestions for the typed text: "text 1|extra data" per row. */
    private static String suggest(String typed) {
        // Asks the provider for rows matching the typed text, passed as the single selection
        // argument. The query is retried while nothing comes back, idling between tries, so an
        // answer that is not ready on the first try still counts. After 100 empty tries the result
        // is "". For example, a server match gives "Captain Maren Holt|1;".
        Uri uri = Uri.parse("content://" + MyCustomSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        StringBuilder s = new StringBuilder();
        for (int n = 0; n < 100 && s.length() == 0; n++) {
            Cursor c = context().getContentResolver().query(uri, null, " ?", new String[]{typed}, null);
            // getColumnIndex gives -1 when the cursor has no extra-data column. Such rows get an
            // empty extra part, as in "harbor|;".
            int extra = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
            while (c.moveToNext())
                s.append(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)))
                        .append('|').append(extra < 0 ? "" : c.getString(extra)).append(';');
            c.close();
            idle();
        }
        return s.toString();
    }

    /** Submits the query in the toolbar's search box. */
    private static void submit(MainActivity a, String query) {
        // The search action view is expanded before its SearchView gets the query. Passing true to
        // setQuery submits the query as if the user had pressed search.
        MenuItem item = ((Toolbar) a.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        waitFor();
    }

    @Test
    public void toolbarSearchListsMatchesAndTapOpensOne() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor();
        submit(a, "pilot");
        // The results must show in the fragment tagged FRAG_SEARCH. Tapping its only row must open
        // profile 5.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_SEARCH));
        assertEquals("Pilot Juno Reyes;", HomeTest.rows(a, R.id.searchRecyclerView, R.id.tvProf));
        ((RecyclerView) a.findViewById(R.id.searchRecyclerView)).getChildAt(0).performClick();
        assertEquals(5, HomeTest.openedProfile(a).id);
    }

    @Test
    public void secondSearchAndChosenRecentQueryListTheirResults() {
        // The activity first searches "quill" from its launch intent. A second query, "pilot", is
        // then submitted in the toolbar and must replace that list. After that, a VIEW intent with
        // "quill" must bring its result back.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "quill")).setup();
        waitFor();
        submit(c.get(), "pilot");
        assertEquals("Pilot Juno Reyes;", HomeTest.rows(c.get(), R.id.searchRecyclerView, R.id.tvProf));
        //A recent query among the suggestions comes as VIEW with only the query.
        c.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.QUERY, "quill"));
        waitFor();
        assertEquals("Doctor Quill;", HomeTest.rows(c.get(), R.id.searchRecyclerView, R.id.tvProf));
    }

    @Test
    public void queryWithNoMatchShowsEmptyView() {
        // "zzzz" matches nothing, so the empty view is shown and the list is hidden.
        MainActivity a = search("zzzz");
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.searchRecyclerView).getVisibility());
    }

    @Test
    public void providerGivesServerMatchesAndRecentQueries() throws Exception {
        // Searching "harbor" first makes it a recent query. Typing "ha" then suggests it with no
        // extra data, while "cap" gives a server match whose extra data is profile id 1. Once
        // answerWith makes the server answer 500, with a latch already at zero, "cap" suggests
        // nothing.
        search("harbor");
        assertEquals("harbor|;", suggest("ha"));
        assertEquals("Captain Maren Holt|1;", suggest("cap"));
        answerWith(500, "{}", new CountDownLatch(0));
        assertEquals("", suggest("cap"));
    }

    @Test
    public void suggestionViewIntentOpensItsProfile() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor();
        // A VIEW intent carrying only EXTRA_DATA_KEY "9", the profile id a server suggestion
        // carries, must open that profile.
        c.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, "9"));
        waitFor();
        assertEquals("Alvar Lindqvist", HomeTest.openedProfile(c.get()).mbti_profile);
    }
}
