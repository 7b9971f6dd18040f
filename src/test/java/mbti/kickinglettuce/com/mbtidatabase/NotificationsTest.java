/*
 * Exercises alice's notifications: the list entry for bruno's seeded reply 9001, deleting and
 * undoing it, and the single notification screen. On that screen the tests cover replying to a
 * direct message, upvoting and replying to a comment, and opening the screen from a notification
 * intent given to MainActivity. openList() reaches the list through the bottom navigation and lays
 * it out so rows exist. seedReply() builds the app-side Notification that mirrors store record
 * 9001, and openSingle() starts SingleNotificationActivity with a given notification. Outcomes are
 * checked both on screen and in the store's notifications, comments and comment_votes.
 */
package mbti.kickinglettuce.com.mbtidatabase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mbti.kickinglettuce.com.mbtidatabase.adapters.NotificationAdapter;
import mbti.kickinglettuce.com.mbtidatabase.model.Notification;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestBase {

    /** Alice opens her notifications from the bottom navigation; the seed holds bruno's reply (9001). */
    private RecyclerView openList() {
        signIn("alice@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_notifications);
        waitFor();
        // The list is reached through the fragment found by its tag.
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_NOTIFICATION_LIST)
                .getView().findViewById(R.id.notifyRecyclerView);
        // measure(0, 0) passes UNSPECIFIED specs. The explicit 1000x2000 layout then attaches the
        // rows so getChildAt can return them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** The seeded reply as the list receives it. */
    private Notification seedReply(String json) {
        // The fields match the seeded reply: sender bruno is user 3 and the content is comment
        // 7002.
        Notification n = new Notification();
        n.id = 9001;
        n.user_id = 3;
        n.username = "bruno";
        n.content_id = 7002;
        // A null json copies the message from store record 9001, which the comment reply tests
        // need. Any other value replaces it, as for the direct message test.
        n.notification_message = json == null ? store.notification(9001).notification_message : json;
        return n;
    }

    private Activity openSingle(Notification n) {
        Intent intent = new Intent(context(), SingleNotificationActivity.class).putExtra(Constants.KEY_NOTIFY_OBJ, n);
        return Robolectric.buildActivity(SingleNotificationActivity.class, intent).setup().get();
    }

    @Test
    public void replyShowsUnreadInListAndOpensSingleScreen() {
        RecyclerView list = openList();
        View row = list.getChildAt(0);
        // Only the seeded reply is listed. Its unread state shows as a bold short message and the
        // primaryLighter row background.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("I read her as more Si.", ((TextView) row.findViewById(R.id.tvSummary)).getText().toString());
        assertEquals("bruno", ((TextView) row.findViewById(R.id.tvUsername)).getText().toString());
        TextView shortMessage = row.findViewById(R.id.tvShortMessage);
        assertEquals("bruno replied to your comment", shortMessage.getText().toString());
        assertEquals(Typeface.BOLD, shortMessage.getTypeface().getStyle());
        assertEquals(ContextCompat.getColor(context(), R.color.primaryLighter),
                ((ColorDrawable) row.findViewById(R.id.clHome).getBackground()).getColor());

        row.performClick();
        // The row's click starts the activity from the list's context, the MainActivity. That
        // intent is then used to build the single screen, as the app would.
        Intent started = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(SingleNotificationActivity.class.getName(), started.getComponent().getClassName());
        Activity single = Robolectric.buildActivity(SingleNotificationActivity.class, started).setup().get();
        assertEquals("From: bruno", ((TextView) single.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(((TextView) single.findViewById(R.id.tvMessageBody)).getText().toString().endsWith("I read her as more Si."));
    }

    @Test
    public void deleteThenUndoRestoresOnServer() {
        RecyclerView list = openList();
        ((NotificationAdapter) list.getAdapter()).deleteItem(0);
        // After deleteItem(0), the store must mark 9001 deleted and the adapter must hold no
        // items.
        list.getChildAt(0).performClick();
        waitFor();
        assertTrue(store.notification(9001).deleted);
        assertEquals(0, list.getAdapter().getItemCount());

        // The Snackbar's undo action is found through the list's root view. It must clear the
        // deleted mark and put 9001 back at position 0.
        list.getRootView().findViewById(R.id.snackbar_action).performClick();
        waitFor();
        assertFalse(store.notification(9001).deleted);
        assertEquals(9001, ((NotificationAdapter) list.getAdapter()).getItem(0).id);
    }

    @Test
    public void replyToDirectMessageSendsItAndRefusesEmpty() {
        signIn("alice@example.com");
        Notification dm = seedReply("{\"type\":\"usermessage\",\"profile_pic_path\":\"\",\"message\":\"Hi there\"}");
        dm.notification_subject = "Hello";
        // The reply dialog prefills the subject and quotes the original under a separator. Sending
        // that body unchanged is refused as blank, so the quote alone is not accepted as content.
        openSingle(dm).findViewById(R.id.bReply).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Hello", ((EditText) dialog.findViewById(R.id.etMessageSubject)).getText().toString());
        EditText body = dialog.findViewById(R.id.etMessageBody);
        assertEquals("\n\n====================\n> Hi there", body.getText().toString());

        dialog.findViewById(R.id.bSendMessage).performClick();
        waitFor();
        assertEquals(context().getString(R.string.can_not_leave_blank), ShadowToast.getTextOfLatestToast());
        // The store's count is saved so the new message can be found at that index.
        int before = store.notifications.size();

        body.setText("Hi bruno" + body.getText());
        dialog.findViewById(R.id.bSendMessage).performClick();
        waitFor();
        Store.Notification sent = store.notifications.get(before);
        assertEquals(before + 1, store.notifications.size());
        // The message goes to bruno (user 3) with the subject kept. Record 9001 is marked replied
        // and the dialog closes.
        assertEquals(3, sent.target_user_id);
        assertEquals("Hello", sent.notification_subject);
        assertTrue(sent.notification_message.contains("Hi bruno"));
        assertEquals(1, store.notification(9001).replied);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void replyToCommentAndUpvoteReachServer() {
        signIn("alice@example.com");
        Activity single = openSingle(seedReply(null));
        single.findViewById(R.id.bUpvote).performClick();
        waitFor();
        // Upvoting hides the button and records a vote on comment 7002 by alice, user 2.
        assertEquals(View.GONE, single.findViewById(R.id.bUpvote).getVisibility());
        Store.CommentVote vote = store.comment_votes.get(store.comment_votes.size() - 1);
        assertEquals(7002, vote.comment_id);
        assertEquals(2, vote.user_id);

        single.findViewById(R.id.bReply).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etComment)).setText("Fair point.");
        dialog.findViewById(R.id.ibSubmitComment).performClick();
        waitFor();
        Store.Comment reply = store.comments.get(store.comments.size() - 1);
        assertEquals("Fair point.", reply.comment);
        // The reply keeps 7002 as the comment it answers and 7001 as its parent.
        assertEquals(7002, reply.reply_comment_id);
        assertEquals(7001, reply.parent_id);
    }

    @Test
    public void notificationIntentOpensItsTarget() {
        signIn("alice@example.com");
        Intent intent = new Intent(context(), MainActivity.class).putExtra(Constants.FCM_KEY_NOTIFY, seedReply(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor();
        Intent started = shadowOf(main).getNextStartedActivity();
        // MainActivity may start other activities first. The queue is drained until
        // SingleNotificationActivity's intent appears or the queue is empty.
        while (started != null && !SingleNotificationActivity.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(9001, ((Notification) started.getSerializableExtra(Constants.KEY_NOTIFY_OBJ)).id);
    }
}
