/*
 * Tests the profile screen, PortraitActivity, against the shared store. Covered are four-letter
 * and enneagram votes and their withdrawal, the vote breakdown dialog, the watching heart,
 * comments (adding, replying in the sliding panel, hidden rows, likes, edits, deletes and flags),
 * refresh failure, and voting while signed out. open() loads a profile the way the lists pass it.
 * pick() and frames() push spinner and panel events through the main looper. row() and text() read
 * rows and views as drawn, and result() reads the result intent the screen sets for its caller.
 * Each step waits with waitFor() before asserting on the screen, the store and that intent.
 */
package mbti.kickinglettuce.com.mbtidatabase;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.fragments.PortraitFragment;
import mbti.kickinglettuce.com.mbtidatabase.model.Comment;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    /**
     * Opens the profile as the lists do: the server's profile in "profileObj". The comments arrive
     * before the first layout, so a list refresh cannot drop the spinners' first selection event.
     */
    private PortraitActivity open(int id) throws Exception {
        MbtiProfile p = RestClient.get(context()).getSingleProfile(id).execute().body();
        Intent i = new Intent(context(), PortraitActivity.class).putExtra("profileObj", p);
        // Only create and start run before the wait; the remaining lifecycle steps follow it.
        ActivityController<PortraitActivity> c = Robolectric.buildActivity(PortraitActivity.class, i).create().start();
        waitFor();
        PortraitActivity a = c.postCreate(null).resume().visible().get();
        waitFor();
        return a;
    }

    /** Selects as the spinner's drop-down does (Robolectric's setSelection(int) notifies twice). */
    private static void pick(PortraitActivity a, int spinner, String value) {
        Spinner s = a.findViewById(spinner);
        // setSelection(i, false) skips the animation. Matching uses equals, so value must equal
        // the item object.
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).equals(value)) s.setSelection(i, false);
        // One frame lets layout run before waitFor().
        frames(a, 1);
        waitFor();
    }

    /** Lets frames pass: layout runs and the reply panel slides; returns the panel's state. */
    private static SlidingUpPanelLayout.PanelState frames(PortraitActivity a, int n) {
        SlidingUpPanelLayout panel = a.findViewById(R.id.sliding_layout);
        for (int i = 0; i < n; i++) {
            // Each frame advances the main looper clock by 200 ms, lets the panel step its slide
            // with computeScroll, then calls idle(). Five frames therefore cover one second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            panel.computeScroll();
            idle();
        }
        return panel.getPanelState();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(PortraitActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Row pos of a list as the list draws it (position 0 of the comment list is the header). */
    private static View row(PortraitActivity a, int listId, int pos) {
        ListView lv = a.findViewById(listId);
        // A null convertView makes the adapter inflate a new row bound to the current data, so
        // changes show without laying out the ListView again.
        return lv.getAdapter().getView(pos, null, lv);
    }

    private static Intent result(PortraitActivity a) {
        return shadowOf(a).getResultIntent();
    }

    private static String snackbar(PortraitActivity a) {
        return text(a, com.google.android.material.R.id.snackbar_text);
    }

    private static void clickMenuItem(int id) {
        // The popup menu is looked for in the last window view added. Every item with the given id
        // is clicked.
        List<View> roots = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        ListView lv = find(roots.get(roots.size() - 1), ListView.class);
        for (int i = 0; i < lv.getCount(); i++)
            if (((MenuItemImpl) lv.getItemAtPosition(i)).getItemId() == id) lv.performItemClick(null, i, 0);
        waitFor();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search: v itself first, then each child in order. It returns null when
        // nothing matches.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    private static void submitCommentDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etComment)).setText(text);
        d.findViewById(R.id.ibSubmitComment).performClick();
        waitFor();
    }

    @Test
    public void fourLetterVoteAndWithdrawal() throws Exception {
        Store.User alice = signIn("alice@example.com");
        PortraitActivity a = open(2);
        pick(a, R.id.spProfileMBTI, "INTJ");
        // Alice's INTJ brings the count to 2 votes. The store keeps it, and the result intent
        // carries the value and count.
        assertEquals("2 votes", text(a, R.id.bCount));
        assertEquals("INTJ", store.vote(alice.id, 2, false).value);
        assertEquals("INTJ", result(a).getStringExtra("value"));
        assertEquals(2, result(a).getIntExtra("vote_count", 0));
        assertEquals("Update your votes", text(a, R.id.tvMakeSelection));

        // XXXX withdraws the vote: the count drops to 1, the store has no vote, and the result
        // gets an empty value with user_profile_id 0.
        pick(a, R.id.spProfileMBTI, "XXXX");
        assertEquals("1 vote", text(a, R.id.bCount));
        assertNull(store.vote(alice.id, 2, false));
        assertEquals("", result(a).getStringExtra("value"));
        assertEquals(0, result(a).getIntExtra("user_profile_id", -1));
    }

    @Test
    public void enneagramVoteAndWithdrawal() throws Exception {
        Store.User alice = signIn("alice@example.com");
        PortraitActivity a = open(2);
        // The enneagram spinner works the same way. 5w4 gives 1 vote and puts its store id in the
        // result, and XwX withdraws it back to 0 votes.
        pick(a, R.id.spProfileEnneagram, "5w4");
        assertEquals("1 vote", text(a, R.id.bCountEnneagram));
        assertEquals("5w4", store.vote(alice.id, 2, true).value);
        assertEquals("5w4", result(a).getStringExtra("enneagram_vote"));
        assertEquals(store.vote(alice.id, 2, true).id, result(a).getIntExtra("user_profile_enneagram_id", 0));

        pick(a, R.id.spProfileEnneagram, "XwX");
        assertEquals("0 votes", text(a, R.id.bCountEnneagram));
        assertNull(store.vote(alice.id, 2, true));
        assertEquals(0, result(a).getIntExtra("vote_count_enneagram", -1));
    }

    @Test
    public void breakdownDialogShowsTitleAndListsServerCounts() throws Exception {
        PortraitActivity a = open(1);
        a.findViewById(R.id.bCount).performClick();
        waitFor();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView title = d.findViewById(androidx.appcompat.R.id.title);
        assertEquals("Four Letter Types: Captain Maren Holt", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        ListView lv = d.findViewById(R.id.lvProfiles);
        // The dialog's list holds 3 entries. Row 1 is ESTJ with 2 votes, and the E share shows
        // 67%.
        assertEquals(3, lv.getCount());
        View top = lv.getAdapter().getView(1, null, lv);
        assertEquals("ESTJ", text(top, R.id.tvProfile));
        assertEquals("2", text(top, R.id.tvProfileType));
        assertEquals("E", text(d.getWindow().getDecorView(), R.id.IorE));
        assertEquals("67%", text(d.getWindow().getDecorView(), R.id.perIorE));
    }

    @Test
    public void heartTogglesWatching() throws Exception {
        Store.User alice = signIn("alice@example.com");
        PortraitActivity a = open(2);
        a.findViewById(R.id.ivHeart).performClick();
        waitFor();
        assertEquals("1", text(a, R.id.tvHeart));
        // Store.pair finds alice's watching entry for profile 2, and the result intent carries
        // is_watching 1.
        assertTrue(Store.pair(store.watching, alice.id, 2) != null);
        assertEquals(1, result(a).getIntExtra("is_watching", 0));

        //With the server out of reach the heart goes back to watched.
        System.setProperty("api.server", "http://127.0.0.1:1");
        a.findViewById(R.id.ivHeart).performClick();
        waitFor();
        // The icon is checked by the resource id the drawable was created from.
        assertEquals(R.drawable.ic_heart, shadowOf(((ImageView) a.findViewById(R.id.ivHeart)).getDrawable()).getCreatedFromResId());
        // The real port is restored so the third click reaches the store and removes the entry.
        System.setProperty("api.server", "http://127.0.0.1:" + server.port());

        a.findViewById(R.id.ivHeart).performClick();
        waitFor();
        assertEquals("0", text(a, R.id.tvHeart));
        assertNull(Store.pair(store.watching, alice.id, 2));
    }

    @Test
    public void addedCommentAppears() throws Exception {
        signIn("bruno@example.com");
        PortraitActivity a = open(2);
        a.findViewById(R.id.myFAB).performClick();
        submitCommentDialog("A careful keeper");
        // Position 0 is the header, so the new comment is row 1. chat_count and the header text
        // both show one comment.
        assertEquals("A careful keeper", text(row(a, R.id.list, 1), R.id.labelComment));
        assertEquals("A careful keeper", store.comments.get(store.comments.size() - 1).comment);
        assertEquals(1, result(a).getIntExtra("chat_count", 0));
        assertEquals("1 Comment", text(a, R.id.tvCommentHeader));
    }

    @Test
    public void replyOpensPanelWithParentFirst() throws Exception {
        signIn("bruno@example.com");
        PortraitActivity a = open(1);
        // Replying on the first comment opens the reply panel, and five 200 ms frames let it
        // finish sliding to EXPANDED.
        row(a, R.id.list, 1).findViewById(R.id.labelCommentReply).performClick();
        waitFor();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, frames(a, 5));
        assertEquals(View.GONE, a.findViewById(R.id.progressLayoutHeader).getVisibility());
        submitCommentDialog("Both, maybe");

        // The reply list starts with the parent comment at position 0, and the new reply lands at
        // position 2.
        assertEquals("Clearly a strong Te user.", text(row(a, R.id.listReplies, 0), R.id.labelComment));
        assertEquals("Both, maybe", text(row(a, R.id.listReplies, 2), R.id.labelComment));
        // Back first closes the panel and keeps the activity open.
        a.onBackPressed();
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, frames(a, 5));
        assertFalse(a.isFinishing());
    }

    @Test
    public void hiddenCommentInRecycledRowOpensNoReply() throws Exception {
        signIn("bruno@example.com");
        PortraitActivity a = open(1);
        ListView lv = a.findViewById(R.id.list);
        View shown = lv.getAdapter().getView(1, null, lv);
        ((Comment) lv.getItemAtPosition(1)).is_hidden = 1;
        lv.getAdapter().getView(1, shown, lv).findViewById(R.id.labelComment).performClick();
        waitFor();
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, frames(a, 5));
    }

    @Test
    public void commentVotesUpdateCounts() throws Exception {
        signIn("bruno@example.com");
        PortraitActivity a = open(1);
        row(a, R.id.list, 1).findViewById(R.id.labelCommentVoteButton).performClick();
        waitFor();
        // The like raises the count to 2. The angry vote then leaves likes at 1 and angry at 1.
        assertEquals("2", text(row(a, R.id.list, 1), R.id.tvCommentVotes));
        row(a, R.id.list, 1).findViewById(R.id.labelCommentVoteButtonAngry).performClick();
        waitFor();
        View r = row(a, R.id.list, 1);
        assertEquals("1", text(r, R.id.tvCommentVotes));
        assertEquals("1", text(r, R.id.tvCommentVotesAngry));
    }

    @Test
    public void editAndDeleteOwnComment() throws Exception {
        signIn("alice@example.com");
        PortraitActivity a = open(1);
        // Alice owns comment 7001 at row 1, and the edit goes through the same comment dialog.
        row(a, R.id.list, 1).findViewById(R.id.labelCommentEdit).performClick();
        submitCommentDialog("Te, and some Fi");
        assertEquals("Te, and some Fi", store.comment(7001).comment);
        assertEquals("Te, and some Fi", text(row(a, R.id.list, 1), R.id.labelComment));

        row(a, R.id.list, 1).findViewById(R.id.labelCommentDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor();
        assertNull(store.comment(7001));
        assertEquals(1, ((ListView) a.findViewById(R.id.list)).getCount());
    }

    @Test
    public void flaggingTwiceIsAlreadyReported() throws Exception {
        signIn("bruno@example.com");
        PortraitActivity a = open(1);
        row(a, R.id.list, 1).findViewById(R.id.ivPopup).performClick();
        clickMenuItem(R.id.flagComment);
        assertEquals("Comment reported", snackbar(a));
        row(a, R.id.list, 1).findViewById(R.id.ivPopup).performClick();
        // The second flag gets a different message, and the store keeps one flag.
        clickMenuItem(R.id.flagComment);
        assertEquals("You already reported this comment", snackbar(a));
        assertEquals(1, store.flags.size());
    }

    @Test
    public void refreshWithServerDownStopsBothSpinners() throws Exception {
        PortraitActivity a = open(1);
        // Stopping the server makes the refresh fail. The swipe indicator and both progress
        // layouts must end hidden.
        server.stop();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        ((PortraitFragment) a.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_PROFILE)).onRefresh();
        waitFor();
        assertFalse(swipe.isRefreshing());
        assertEquals(View.GONE, a.findViewById(R.id.progressLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.progressLayoutHeader).getVisibility());
    }

    @Test
    public void signedOutVoteAsksToSignIn() throws Exception {
        // signin.account is set without a signIn() call, so the vote is refused. The Snackbar
        // action then signs in as alice, user 2.
        System.setProperty("signin.account", "alice@example.com");
        PortraitActivity a = open(2);
        pick(a, R.id.spProfileMBTI, "INTJ");
        assertEquals("Sign in to vote", snackbar(a));
        assertNull(store.vote(2, 2, false));

        a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor();
        assertTrue(PrefsActivity.getUserLoggedInStatus(a));
        assertEquals(2, PrefsActivity.getLoggedInUserId(a));
    }
}
