/*
 * Robolectric tests of browsing against the stub store: a category's grouped subcategory list with
 * its group and go-to spinners; adding, renaming, regrouping and reporting subcategories; the
 * profile list's sort and type filters; adding profiles; and each row's pop-up menu, including
 * moderator pins. Helpers open a category or subcategory through the drawer, lay out the
 * RecyclerView at a fixed size so view holders exist, read each row's name, and drive the latest
 * dialog and its spinners. Each step that fires a request ends in waitFor, so the list shows the
 * server's answer before it is checked.
 */
package mbti.kickinglettuce.com.mbtidatabase;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BrowseTest extends AppTestBase {

    /** Opens the drawer row (1 = Fiction: groups Books, Movies, Television). */
    private static MainActivity category(int drawerRow) {
        // A new MainActivity finishes its first load before the drawer tap, so the category
        // request does not overlap the start-up ones.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor();
        ((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, drawerRow, 0);
        waitFor();
        return a;
    }

    /** Fiction, then a tap on its row (1 = Harbor Tales). */
    private static MainActivity subcategory(int row) {
        MainActivity a = category(1);
        // Group headers take rows too, so row 1 is the first subcategory under the first header.
        row(a, row).performClick();
        waitFor();
        return a;
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // The list is measured and laid out by hand at 1000 by 4000 px so the adapter binds its
        // rows and findViewHolderForAdapterPosition and getChildAt find views.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    private static View row(Activity a, int position) {
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The rows' names: group headers, subcategories or profiles. */
    private static String rows(Activity a) {
        RecyclerView rv = list(a);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            // Header, subcategory and profile rows each carry a different text view, so the first
            // id present decides which name is read; names keep the list order, each followed by a
            // semicolon.
            int id = v.findViewById(R.id.tvSubcat) != null ? R.id.tvSubcat : v.findViewById(R.id.tvProfile) != null ? R.id.tvProfile : R.id.tvText;
            s.append(text(v, id)).append(';');
        }
        return s.toString();
    }

    /** Opens the row's menu, returns the ids it shows and clicks the one given. */
    private static List<Integer> menu(View row, int click) {
        // The pop-up opens in its own window; after idle, the last window root is followed down
        // its first children to the ListView of menu items.
        row.findViewById(R.id.ibPopUp).performClick();
        idle();
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        View root = roots.get(roots.size() - 1);
        while (!(root instanceof ListView)) root = ((ViewGroup) root).getChildAt(0);
        ListView lv = (ListView) root;
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) ids.add(((MenuItemImpl) lv.getItemAtPosition(i)).getItemId());
        // The clicked position is the wanted id's place in the order the menu shows.
        lv.performItemClick(null, ids.indexOf(click), 0);
        waitFor();
        return ids;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    private static void submit(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        waitFor();
    }

    /**
     * Takes either a view id, looked up in the latest dialog, or a Spinner already in hand;
     * setSelection fires the listener whose request waitFor then lets finish.
     */
    private static void select(Object spinner, int position) {
        ((Spinner) (spinner instanceof Integer ? dialog().findViewById((Integer) spinner) : spinner)).setSelection(position);
        waitFor();
    }

    @Test
    public void categoryShowsGroupedSubcategoriesGroupSpinnerScrollsAndTapOpensProfiles() {
        MainActivity a = category(1);
        assertEquals("Fiction", ((TextView) a.findViewById(R.id.tvMainCat)).getText().toString());
        assertEquals("Books;Harbor Tales;Movies;Star Lanes;Television;Flat 4B;", rows(a));

        RecyclerView rv = a.findViewById(R.id.recyclerView);
        //A tap while the list changes is ignored.
        rv.getAdapter().notifyDataSetChanged();
        rv.getChildAt(1).performClick();
        // The list is shrunk to 60 px so choosing group entry 3 must scroll it; position 4 is the
        // Television header in the row list above.
        rv.setLayoutParams(new LinearLayout.LayoutParams(1000, 60));
        select(a.findViewById(R.id.spFilter), 3);
        assertEquals(4, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());

        row(a, 5).performClick();
        waitFor();
        assertEquals("Flat 4B", ((TextView) a.findViewById(R.id.tvMainSubCat)).getText().toString());
        assertEquals("Nora Bell;Sam Okafor;", rows(a));
    }

    @Test
    public void addedSubcategoryShowsInItsGroupAndBlankNameIsRefused() {
        signIn("alice@example.com");
        MainActivity a = category(1);
        a.findViewById(R.id.myFABSubCat).performClick();
        // The empty form is refused first, then a name that differs from an existing one only in
        // case is refused as a duplicate.
        submit(R.id.bSubmit);
        assertEquals("Can not leave blank", ShadowToast.getTextOfLatestToast());

        type(R.id.etSubcat, "harbor tales");
        type(R.id.etChar1, "Old Tom");
        submit(R.id.bSubmit);
        assertEquals("Already exists", ShadowToast.getTextOfLatestToast());

        //A part of an existing name is a new name.
        type(R.id.etSubcat, "Tales");
        // Group entry 2 files the name under Movies, where it sorts alphabetically after the
        // existing subcategory.
        select(R.id.spGroup, 2);
        submit(R.id.bSubmit);
        assertEquals("Movies", store.subcategories.get(store.subcategories.size() - 1).group_name);
        assertEquals("Books;Harbor Tales;Movies;Star Lanes;Tales;Television;Flat 4B;", rows(a));
    }

    @Test
    public void refusedSubcategoryListShowsServersMessageAndNoProgress() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor();
        // Removing category 1 after start-up makes the next load fail; the server's message
        // reaches the toast and the progress view is hidden again.
        store.categories.remove(store.category(1));
        ((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, 1, 0);
        waitFor();
        assertEquals("This category does not exist.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.progressLayout).getVisibility());
    }

    @Test
    public void subcategoryAddedWithoutPickingAGroupIsNotFiledUnderThePrompt() {
        signIn("alice@example.com");
        // add_groups plus three subcategories named after their groups fill the group spinner; a
        // subcategory submitted without a pick is then saved with no group name.
        store.category(2).add_groups = 1;
        for (String g : new String[]{"Ancient", "Modern", "Future"}) {
            Store.SubCategory sc = new Store.SubCategory();
            sc.id = 300 + store.subcategories.size();
            sc.cat_id = 2;
            sc.subcategory = sc.group_name = g;
            store.subcategories.add(sc);
        }
        MainActivity a = category(2);
        a.findViewById(R.id.myFABSubCat).performClick();
        idle();
        type(R.id.etSubcat, "Sailors");
        type(R.id.etChar1, "Old Tom");
        submit(R.id.bSubmit);
        assertEquals("", store.subcategories.get(store.subcategories.size() - 1).group_name);
    }

    @Test
    public void subcategoryMenuRenamesRegroupsAndReports() {
        signIn("alice@example.com");
        MainActivity a = category(1);
        // A signed-in non-moderator sees three items on a subcategory row; row 3 is subcategory
        // 102.
        assertEquals(Arrays.asList(R.id.reportAs, R.id.editItem, R.id.changeGroup), menu(row(a, 3), R.id.editItem));
        type(R.id.etEdit, "Star Roads");
        submit(R.id.bSubmit);
        assertEquals("Star Roads", store.subcategory(102).subcategory);
        assertEquals("Star Roads", text(row(a, 3), R.id.tvSubcat));

        menu(row(a, 3), R.id.changeGroup);
        select(R.id.spGroup, 2);
        submit(R.id.bSubmit);
        assertEquals("Television", store.subcategory(102).group_name);
        // Regrouped, the renamed subcategory sorts under Television, and the Movies header
        // disappears because it has no rows left.
        assertEquals("Books;Harbor Tales;Television;Flat 4B;Star Roads;", rows(a));

        menu(row(a, 1), R.id.reportAs);
        select(R.id.spReportType, 1);
        submit(R.id.bSubmit);
        Store.Report r = store.reports.get(0);
        // Row 1 is subcategory 101, and the report type is the spinner position.
        assertEquals("subcat 101 1", r.target_type + " " + r.target_id + " " + r.report_type_id);
    }

    @Test
    public void profileListSortAndTypeSpinnersReloadFromServer() {
        // Vote 5 becomes an enneagram vote before loading, so its value shows as row 2's secondary
        // type.
        store.votes.get(5).enneagram = true;
        store.votes.get(5).value = "7w6";
        MainActivity a = subcategory(1);
        assertEquals("Harbor Tales", ((TextView) a.findViewById(R.id.tvMainSubCat)).getText().toString());
        assertEquals("Captain Maren Holt;Edda Finch;Tobias Wren;", rows(a));
        assertEquals("7w6", text(row(a, 2), R.id.tvProfileTypeSecondary));
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // These clicks land while positions are unknown and do nothing; sort entry 2 then reverses
        // the order, type entry 13 leaves one profile and entry 1 none, which shows the empty
        // view.
        rv.getAdapter().notifyDataSetChanged();
        rv.getChildAt(0).performClick();
        rv.getChildAt(0).findViewById(R.id.ibPopUp).performClick();
        select(a.findViewById(R.id.spListType), 2);
        assertEquals("Tobias Wren;Edda Finch;Captain Maren Holt;", rows(a));
        select(a.findViewById(R.id.spFilterType), 13);
        assertEquals("Edda Finch;", rows(a));
        select(a.findViewById(R.id.spFilterType), 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
    }

    /** History's Harbor Crew Registry: its description, then 42 profiles, A to U, in letter sections. */
    @Test
    public void longListShowsDescriptionAndGoToSpinnerScrollsToLetterSection() {
        // One name gets a lower-case initial before loading; the go-to spinner still lists H at
        // entry 8, and choosing it brings adapter position 22 to the top of the shrunk list.
        store.profile(314).mbti_profile = "hana Marsh";
        MainActivity a = category(2);
        row(a, 1).performClick();
        waitFor();
        assertEquals("Every sailor on the registry", text(row(a, 0), R.id.tvText));
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        rv.setLayoutParams(new LinearLayout.LayoutParams(1000, 60));
        Spinner goTo = a.findViewById(R.id.spGoTo);
        assertEquals("H", goTo.getItemAtPosition(8));
        select(goTo, 8);
        assertEquals(22, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void addedProfileShowsInListAndDuplicateIsRefused() {
        signIn("alice@example.com");
        MainActivity a = subcategory(1);
        a.findViewById(R.id.myFAB).performClick();
        // A name equal to an existing one apart from case is refused; a new one is saved with
        // subcategory 101 and its description and joins the list alphabetically.
        type(R.id.etAddProfile, "edda finch");
        submit(R.id.bAddProfile);
        assertEquals("Already exists", ShadowToast.getTextOfLatestToast());

        type(R.id.etAddProfile, "Quinn Harper");
        type(R.id.etWiki, "A diver");
        submit(R.id.bAddProfile);
        Store.Profile p = store.profiles.get(store.profiles.size() - 1);
        assertEquals("Quinn Harper 101 A diver", p.mbti_profile + " " + p.sub_cat_id + " " + p.wiki_description);
        assertEquals("Captain Maren Holt;Edda Finch;Quinn Harper;Tobias Wren;", rows(a));
    }

    @Test
    public void profileMenuReportsEditsUnfavoritesAndShowsCredits() {
        signIn("alice@example.com");
        MainActivity a = subcategory(1);
        // A signed-in non-moderator sees five items on a profile row, with no pin actions, and
        // credits because the profile has a contributor.
        assertEquals(Arrays.asList(R.id.reportAs, R.id.addWiki, R.id.editItem, R.id.addFavorite, R.id.action_credits),
                menu(row(a, 0), R.id.reportAs));
        // Submitting without a reason is refused; reason 2 and a message then reach the store as a
        // report on profile 1.
        submit(R.id.bSubmit);
        assertEquals("Please pick a reason", ShadowToast.getTextOfLatestToast());
        select(R.id.spReportType, 2);
        type(R.id.etMessage, "same as another");
        submit(R.id.bSubmit);
        Store.Report r = store.reports.get(0);
        assertEquals("profile 1 2 same as another", r.target_type + " " + r.target_id + " " + r.report_type_id + " " + r.user_message);

        menu(row(a, 0), R.id.editItem);
        type(R.id.etEdit, " ");
        submit(R.id.bSubmit);
        assertEquals("Can not leave blank", ShadowToast.getTextOfLatestToast());
        type(R.id.etEdit, "Maren Holt");
        submit(R.id.bSubmit);
        menu(row(a, 0), R.id.addWiki);
        type(R.id.etEdit, "Retired harbor master");
        submit(R.id.bSubmit);
        assertEquals("Maren Holt Retired harbor master", store.profile(1).mbti_profile + " " + store.profile(1).wiki_description);
        assertEquals("Maren Holt", text(row(a, 0), R.id.tvProfile));
        assertEquals("Retired harbor master", text(row(a, 0), R.id.tvDesc));

        // The profile starts favourited, so this item removes the store's pair (2, 1), and the
        // row's count then reads 1.
        menu(row(a, 0), R.id.addFavorite);
        assertNull(Store.pair(store.watching, 2, 1));
        assertEquals("1", text(row(a, 0), R.id.tvFavorites));

        menu(row(a, 0), R.id.action_credits);
        assertEquals("Added by admin", ((TextView) dialog().findViewById(R.id.tvContributor)).getText().toString());
    }

    @Test
    public void moderatorPinsProfileToTopAndClearsPin() {
        signIn("admin@example.com");
        MainActivity a = subcategory(1);
        // Pinning row 2 sets display_order to 1 and moves it to the top; that row then offers
        // clearPin instead of pinToTop, and clearing restores the alphabetical order.
        menu(row(a, 2), R.id.pinToTop);
        assertEquals(1, store.profile(3).display_order);
        assertEquals("Tobias Wren;Captain Maren Holt;Edda Finch;", rows(a));

        List<Integer> shown = menu(row(a, 0), R.id.clearPin);
        assertEquals(-1, shown.indexOf(R.id.pinToTop));
        assertEquals(0, store.profile(3).display_order);
        assertEquals("Captain Maren Holt;Edda Finch;Tobias Wren;", rows(a));
    }
}
