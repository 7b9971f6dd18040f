/*
 * Binds a list of Comment objects to list rows, builds each row through a ViewHolder, and wires
 * the row's buttons to network calls and callbacks. getView decides per row which controls appear,
 * from the login state, the current user's id, the moderator flag, the sub-category id, the
 * creator id and the panel flag. Vote, delete, pin and move actions go through RestClient with
 * Retrofit callbacks; the vote and delete paths change the shared mList or its items and call
 * notifyDataSetChanged to redraw. Replies and edits go through CommentDialog, which reports back
 * through the OnCommentDialogListener methods this class implements. Opening panels, ignoring and
 * flagging are handed to the OnCommentActionsListener supplied by the owner.
 */
package mbti.kickinglettuce.com.mbtidatabase.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.Constants;
import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.UserProfileActivity;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.CommentDialog;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnCommentActionsListener;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnCommentDialogListener;
import mbti.kickinglettuce.com.mbtidatabase.model.Comment;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;
import mbti.kickinglettuce.com.mbtidatabase.utility.CircularTransform;
import mbti.kickinglettuce.com.mbtidatabase.utility.DateConvert;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An ArrayAdapter whose rows are built entirely in getView. It also registers itself as the
 * CommentDialog listener, so edited text comes back here before anything else sees it.
 */
public class CommentAdapter extends ArrayAdapter<Comment> implements OnCommentDialogListener {

    /**
     * Passed to every ErrorUtils call so failed requests are reported under this class's name.
     */
    private final String TAG = CommentAdapter.class.getSimpleName();

    private final Context mContext;
    /**
     * The same list handed to the superclass constructor, so getItem, getPosition and the direct
     * removal in the delete path all act on one list, which the owner also holds.
     */
    private final List<Comment> mList;
    private final OnCommentActionsListener mPanelCallback;
    private final OnCommentDialogListener mCommentCallback;
    /**
     * True when the adapter fills a replies panel. In that mode the first row gets larger text,
     * the replies button is hidden, and replying opens a CommentDialog instead of another panel.
     */
    private final boolean mPanelActivated;
    /**
     * Compared with Constants.PDB_SUB_CAT_ID to hide down votes and the face icon, and to decide
     * whether mCreateUserId grants delete and pin rights.
     */
    private final int mSubCatId;
    /**
     * When this equals the logged-in user's id in the PDB sub-category, that user may delete any
     * comment and pin or unpin their own top-level comments.
     */
    private final int mCreateUserId;
    /**
     * When false, the voting block and reply button are hidden and taps on the up-vote button do
     * nothing.
     */
    private final boolean mCommentAccess;

    /**
     * Sent to the server as the pin state; setCommentPinState compares the state it sent against
     * PIN_COMMENT to set is_pinned to 1 or 0.
     */
    private final String PIN_COMMENT = "PIN";
    private final String UN_PIN_COMMENT = "UNPIN";

    /**
     * Index of the comment opened for editing. onCommentChange writes the new text into the item
     * at this index, so the edit listener must set it before the dialog opens; it starts at 0.
     */
    private int mLastPosition = 0;

    public CommentAdapter(Context context, List<Comment> list, OnCommentActionsListener panelcallback,
                          OnCommentDialogListener commentCallback, boolean panelActivated,
                          int subCatId, int createUserId, boolean commentAccess) {
        // Resource id 0 is passed because getView inflates row_comment_list itself and never uses
        // the superclass's default row creation.
        super(context, 0, list);
        mContext = context;
        mPanelActivated = panelActivated;
        mPanelCallback = panelcallback;
        mCommentCallback = commentCallback;
        mList = list;
        mSubCatId = subCatId;
        mCreateUserId = createUserId;
        mCommentAccess = commentAccess;

    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of a NullPointerException.
        if (mList != null) {
            return mList.size();
        }
        return 0;
    }

    /**
     * Returns the server id of the item at position; position must lie between 0 and getCount()
     * minus 1.
     */
    public int getCommentId(int position) {
        return getItem(position).id;
    }


    /**
     * Called by the edit dialog with the new text. Only the local item at mLastPosition changes
     * here; notifyDataSetChanged then redraws the row.
     */
    @Override
    public void onCommentChange(String comment) {
        Comment theComment = getItem(mLastPosition);
        theComment.comment = comment;
        notifyDataSetChanged();
    }

    /**
     * Passes a newly added comment on to the owner unchanged, so the owner decides where it goes
     * in the list.
     */
    @Override
    public void onCommentAdded(Comment comment) {
        mCommentCallback.onCommentAdded(comment);
    }

    /**
     * Has no body; setCommentPinState reports pin changes straight to mCommentCallback instead of
     * through this method.
     */
    @Override
    public void onCommentPinStateChanged(int comment_id) {
    }


    /**
     * Because rows are recycled, every view property set for one comment is also set, or reset, in
     * the other branch of the same condition; a property set in only one branch would carry the
     * previous comment's state into the reused row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Comment c = mList.get(position);

        View view;
        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row inflates the layout and looks up each child once, keeping them in a ViewHolder
        // stored as the view's tag; a recycled row takes its ViewHolder back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.row_comment_list, parent, false);

            holder.tvUsername = view.findViewById(R.id.labelCommentUser);
            holder.tvComment = view.findViewById(R.id.labelComment);
            holder.tvVote = view.findViewById(R.id.labelTheVote);
            holder.tvCommentType = view.findViewById(R.id.labelCommentType);
            holder.ivProfilePic = view.findViewById(R.id.labelCommentProfilePic);
            holder.ivPopup = view.findViewById(R.id.ivPopup);
            holder.ivFace = view.findViewById(R.id.ivFace);
            holder.ivPin = view.findViewById(R.id.ivPin);
            holder.ibVoteUp = view.findViewById(R.id.labelCommentVoteButton);
            holder.ibVoteDown = view.findViewById(R.id.labelCommentVoteButtonAngry);
            holder.ibReply = view.findViewById(R.id.labelCommentReply);
            holder.ibEdit = view.findViewById(R.id.labelCommentEdit);
            holder.ibDelete = view.findViewById(R.id.labelCommentDelete);
            holder.tvVotes = view.findViewById(R.id.tvCommentVotes);
            holder.tvVotesDown = view.findViewById(R.id.tvCommentVotesAngry);
            holder.tvReplyUsername = view.findViewById(R.id.replyCommentUsername);
            holder.tvDate = view.findViewById(R.id.commentDate);
            holder.tvReplyComment = view.findViewById(R.id.replyComment);
            holder.rlVoting = view.findViewById(R.id.rLvotingContanier);
            holder.bReplies = view.findViewById(R.id.bReplies);

            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();

        }

        // is_active equal to 1 shows the username in normal style; any other value shows the
        // deleted-account label in bold.
        if(c.is_active==1) {
            holder.tvUsername.setText(c.username);
            holder.tvUsername.setTypeface(Typeface.create(holder.tvUsername.getTypeface(), Typeface.NORMAL));
        }else{
            holder.tvUsername.setText("[Deleted Account]");
            holder.tvUsername.setTypeface(holder.tvUsername.getTypeface(), Typeface.BOLD);
        }

        if(c.is_pinned==1){
            holder.ivPin.setVisibility(View.VISIBLE);
        }else{
            holder.ivPin.setVisibility(View.GONE);
        }

        // The comment text goes through parseMentions, so mentions are coloured and line breaks
        // kept.
        holder.tvComment.setText(parseMentions(c.comment));
        if (c.allow_voting == 1) {
            // The vote label shows only when voting is allowed and theVote is neither the
            // not_voted string nor empty; whenever it is hidden, its text is also cleared.
            if (c.theVote.equals(getContext().getString(R.string.not_voted)) || c.theVote.equals("")) {
                holder.tvVote.setVisibility(View.GONE);
                holder.tvVote.setText("");
            } else {
                holder.tvVote.setText(c.theVote);
                holder.tvVote.setVisibility(View.VISIBLE);
            }
        } else {
            holder.tvVote.setVisibility(View.GONE);
            holder.tvVote.setText("");
        }

        // Only panel mode changes the size: row 0 gets 20 and every other row 14. Outside a panel
        // the size from the layout is left alone.
        if (position == 0 && mPanelActivated) {
            holder.tvComment.setTextSize(20.0f);
        } else if (mPanelActivated) {
            holder.tvComment.setTextSize(14.0f);
        }

        holder.tvCommentType.setText(c.user_comment_status_line);
        // unix_timestamp is held as a string and parsed to a long here; a non-numeric value throws
        // NumberFormatException.
        holder.tvDate.setText(DateConvert.dateConvert(Long.parseLong(c.unix_timestamp)));
        holder.tvVotes.setText(String.valueOf(c.vote_count));
        // face reflects whether up votes outweigh down votes
        if (c.vote_count > c.vote_count_down) {
            // For example, 5 up and 2 down picks the smile, 2 up and 5 down the frown, and 3 and 3
            // the neutral face.
            holder.ivFace.setImageResource(R.drawable.ic_face_smile);
        } else if (c.vote_count < c.vote_count_down) {
            holder.ivFace.setImageResource(R.drawable.ic_face_frown);
        } else {
            holder.ivFace.setImageResource(R.drawable.ic_face_neutral);
        }

        //show reply to comment and username
        if (c.reply_to_username.length() > 0) {
            // A non-empty reply_to_username marks the comment as a reply and is shown with a
            // leading @.
            holder.tvReplyUsername.setVisibility(View.VISIBLE);
            String replyTo = "@" + c.reply_to_username;
            holder.tvReplyUsername.setText(replyTo);
            //replies also show the text of the comment they answer
            if (c.parent_id > 0) {
                holder.tvReplyComment.setVisibility(View.VISIBLE);
                String replyText = "> " + c.reply_comment + " <";
                holder.tvReplyComment.setText(replyText);
            } else {
                holder.tvReplyComment.setVisibility(View.GONE);
            }
        } else {
            holder.tvReplyUsername.setVisibility(View.GONE);
            holder.tvReplyComment.setVisibility(View.GONE);
        }

        //button that opens the panel with the replies to this comment
        if(c.reply_count > 0 && !mPanelActivated){
            holder.bReplies.setVisibility(View.VISIBLE);
            // The label switches to the singular only for a count of exactly 1: a count of 1 gives
            // "View 1 Reply" and a count of 3 gives "View 3 Replies".
            String reply_count = String.valueOf(c.reply_count);
            String buttonText = "View " + reply_count + " Replies";
            if(reply_count.equals("1")){
                buttonText = "View " + reply_count + " Reply";
            }
            holder.bReplies.setText(buttonText);
            holder.bReplies.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This call passes false as the third argument, while doReply passes true;
                    // these are the only two calls to panel here.
                    mPanelCallback.panel(getContext(), c, false);
                }
            });
        }else{
            holder.bReplies.setVisibility(View.GONE);
        }

        // The author of a comment that is not hidden gets both edit and delete. Otherwise a
        // logged-in user who created a PDB sub-category item gets delete only, for any comment in
        // it. Everyone else gets neither.
        if (c.user_id == PrefsActivity.getLoggedInUserId(getContext()) && c.is_hidden == 0) {
            holder.ibEdit.setVisibility(View.VISIBLE);
            holder.ibDelete.setVisibility(View.VISIBLE);
        } else if (PrefsActivity.getUserLoggedInStatus(getContext()) &&
                mSubCatId == Constants.PDB_SUB_CAT_ID && mCreateUserId == PrefsActivity.getLoggedInUserId(getContext())) {
                holder.ibEdit.setVisibility(View.GONE);
                holder.ibDelete.setVisibility(View.VISIBLE);
        } else {
            holder.ibEdit.setVisibility(View.GONE);
            holder.ibDelete.setVisibility(View.GONE);
        }

        // The reply button is wired for every row; its visibility is decided below by login state,
        // hiding and comment access.
        holder.ibReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doReply(c);
            }
        });

        // update the vote images
        updateUserVotes(holder,c);

        // Voting, editing, deleting and replying are wired only for a logged-in user; the else
        // branch hides these controls.
        if (PrefsActivity.getUserLoggedInStatus(getContext())) {
            // Hidden comments, or a list without comment access, lose voting and replying. The
            // tvComment click listener is cleared, so a recycled row does not keep another
            // comment's reply.
            if (c.is_hidden == 1 || !mCommentAccess) {
                holder.rlVoting.setVisibility(View.GONE);
                holder.ibReply.setVisibility(View.GONE);
                holder.tvComment.setOnClickListener(null);
            }else{
                holder.rlVoting.setVisibility(View.VISIBLE);
                holder.ibReply.setVisibility(View.VISIBLE);
                //make comment clickable to reply
                holder.tvComment.setBackgroundResource(R.drawable.gray_transparent_selector_lighter);
                holder.tvComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doReply(c);
                    }
                });
            }

            // A final copy of the holder, so the click listeners below can reach it.
            final ViewHolder viewHolder = holder;

            holder.ibVoteUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //up votes only when comment access is granted
                    if(mCommentAccess) {
                        viewHolder.ibVoteUp.setImageResource(R.drawable.ic_thumbs_up_blue);
                        updateComment(1, c, viewHolder, position);
                    }
                }
            });

            // In the PDB sub-category only up votes exist, so the face, the down-vote button and
            // its count are hidden.
            if (mSubCatId == Constants.PDB_SUB_CAT_ID) {
                holder.ivFace.setVisibility(View.GONE);
                holder.ibVoteDown.setVisibility(View.GONE);
                holder.tvVotesDown.setVisibility(View.GONE);
            } else {
                holder.ivFace.setVisibility(View.VISIBLE);
                holder.tvVotesDown.setVisibility(View.VISIBLE);
                holder.ibVoteDown.setVisibility(View.VISIBLE);
                holder.tvVotesDown.setText(String.valueOf(c.vote_count_down));
                holder.ibVoteDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button turns blue at once, before the server answers. On success
                        // notifyDataSetChanged redraws from the returned vote fields; on failure
                        // updateComment restores the icons from the comment's stored vote.
                        viewHolder.ibVoteDown.setImageResource(R.drawable.ic_thumbs_down_blue);
                        updateComment(2,c,viewHolder,position);
                    }
                });
            }

            // The position is found by looking c up in the list, not by the row position this view
            // was bound with, so onCommentChange edits the right item. The true flag opens the
            // dialog for editing; doReply passes false.
            holder.ibEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLastPosition = getPosition(c);
                    new CommentDialog(getContext(),c,CommentAdapter.this,true).show();
                }
            });

            holder.ibDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletion asks for confirmation first; choosing no does nothing.
                    MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(mContext,R.style.CustomMaterialDialog);
                    materialAlertDialogBuilder.setMessage(R.string.are_you_sure);
                    materialAlertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing
                        }
                    });

                    materialAlertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The delete request runs in the background and its result is only
                            // checked for errors; the row is removed locally right after the
                            // request is queued, without waiting for the answer.
                            RestClient.get(getContext()).deleteComment(c.id,PrefsActivity.getLoggedInUserId(getContext())).enqueue(new Callback<Boolean>() {
                                @Override
                                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                                    if(!response.isSuccessful()){
                                        ErrorUtils.handleError(response,getContext(),TAG);
                                    }
                                }

                                @Override
                                public void onFailure(Call<Boolean> call, Throwable t) {
                                    ErrorUtils.handleFailure(t,getContext(),null,TAG);
                                }
                            });

                            //just doing the delete locally but making the call to actually
                            //delete it for the database in the background
                            Comment c = getItem(position);
                            // The removal goes straight into mList, which the superclass shares,
                            // and notifyDataSetChanged then redraws the list without the row.
                            mList.remove(c);
                            notifyDataSetChanged();
                        }
                    });
                    materialAlertDialogBuilder.show();
                }
            });
        } else {
            // A logged-out user sees no vote counts or action buttons.
            holder.tvVotes.setVisibility(View.GONE);
            holder.tvVotesDown.setVisibility(View.GONE);
            holder.ibVoteUp.setVisibility(View.GONE);
            holder.ibVoteDown.setVisibility(View.GONE);
            holder.ibReply.setVisibility(View.GONE);
            holder.ibEdit.setVisibility(View.GONE);
            holder.ibDelete.setVisibility(View.GONE);
        }

        // A null or empty picture path, or an account that is not active, gets the default image
        // and no profile click, so a recycled row does not keep another user's profile link.
        if (c.pic_path == null || c.pic_path.length() <= 0 || c.is_active != 1) {
            Picasso.get()
                    .load("https://api.typeprofiles.example/profile_images/0.png")
                    .error(R.mipmap.ic_launcher)
                    .placeholder(R.mipmap.ic_launcher)
                    .transform(new CircularTransform())
                    .into(holder.ivProfilePic);
            //default image for users without a picture or with a deleted account
            holder.ivProfilePic.setOnClickListener(null);
        } else {
            // The launcher icon shows while loading and again if loading fails; CircularTransform
            // crops the result to a circle.
            Picasso.get()
                    .load(c.pic_path)
                    .error(R.mipmap.ic_launcher)
                    .placeholder(R.mipmap.ic_launcher)
                    .transform(new CircularTransform())
                    .into(holder.ivProfilePic);
            if(c.is_active==1) {
                holder.ivProfilePic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the author's profile, passing their id and username as extras.
                        Intent i = new Intent(getContext(), UserProfileActivity.class);
                        i.putExtra("user_id", c.user_id);
                        i.putExtra("username", c.username);
                        getContext().startActivity(i);
                    }
                });
            }
        }

        // The menu shows for a logged-in user on a comment that is not hidden, unless it is the
        // user's own reply. For example, the user's reply with parent_id 3 gets no menu, while
        // their own top-level comment with parent_id 0 does.
        if (PrefsActivity.getUserLoggedInStatus(getContext()) && c.is_hidden != 1 &&
                (c.user_id != PrefsActivity.getLoggedInUserId(getContext()) || c.parent_id <= 0)) {
            holder.ivPopup.setVisibility(View.VISIBLE);

            holder.ivPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is built afresh on every tap, so its item visibility always
                    // reflects the comment's current pin and account state.
                    PopupMenu popup = new PopupMenu(getContext(), v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch ((item.getItemId())) {
                                case R.id.pinComment:
                                    // Pin and unpin send the comment id together with the row
                                    // position that setCommentPinState uses to find the local
                                    // item.
                                    setCommentPinState(c.id,position,PIN_COMMENT);
                                    return true;
                                case R.id.unPinComment:
                                    setCommentPinState(c.id,position,UN_PIN_COMMENT);
                                    return true;
                                case R.id.userProfile:
                                    Intent i = new Intent(getContext(), UserProfileActivity.class);
                                    i.putExtra("user_id", c.user_id);
                                    i.putExtra("username", c.username);
                                    getContext().startActivity(i);
                                    return true;
                                case R.id.ignoreUser:
                                    MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(mContext,R.style.CustomMaterialDialog);
                                    materialAlertDialogBuilder.setMessage(R.string.are_you_sure_ignore_user);
                                    materialAlertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //nothing
                                        }
                                    });

                                    materialAlertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Ignoring is handed to the owner only after the user
                                            // confirms.
                                            mPanelCallback.ignore(c);
                                        }
                                    });
                                    materialAlertDialogBuilder.show();
                                    return true;
                                case R.id.move_to_fun:
                                    // The move actions send the category as a plain string: fun,
                                    // serious or trending.
                                    moveComment(c.id,"fun");
                                    return true;
                                case R.id.move_to_serious:
                                    moveComment(c.id,"serious");
                                    return true;
                                case R.id.move_to_trending:
                                    moveComment(c.id,"trending");
                                    return true;
                                case R.id.flagComment:
                                    // Flagging is handed to the owner without a confirmation
                                    // dialog.
                                    mPanelCallback.flag(c);
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    // The menu is inflated first and visibility is set afterwards; the move items
                    // start hidden and only moderators can bring them back.
                    popup.inflate(R.menu.pop_up_comments);
                    Menu m = popup.getMenu();
                    m.findItem(R.id.move_to_fun).setVisible(false);
                    m.findItem(R.id.move_to_serious).setVisible(false);
                    m.findItem(R.id.move_to_trending).setVisible(false);
                    //moderator access
                    if(PrefsActivity.getIsMod(mContext)) {
                        // Moderators may move only top-level comments, and only those written by
                        // someone else.
                        if (c.parent_id == 0 && c.user_id != PrefsActivity.getLoggedInUserId(getContext())) {
                            m.findItem(R.id.move_to_fun).setVisible(true);
                            m.findItem(R.id.move_to_serious).setVisible(true);
                            m.findItem(R.id.move_to_trending).setVisible(true);
                        }
                    }
                    // A logged-in creator of a PDB sub-category item gets pin or unpin on their
                    // own top-level comments, whichever matches is_pinned. Profile, flag and
                    // ignore are hidden there because the comment is theirs.
                    if(PrefsActivity.getUserLoggedInStatus(getContext()) && mSubCatId == Constants.PDB_SUB_CAT_ID && c.parent_id == 0 && c.user_id == PrefsActivity.getLoggedInUserId(getContext()) &&
                        mCreateUserId == PrefsActivity.getLoggedInUserId(getContext())){
                        if(c.is_pinned==1){
                            m.findItem(R.id.pinComment).setVisible(false);
                            m.findItem(R.id.unPinComment).setVisible(true);
                        }else{
                            m.findItem(R.id.pinComment).setVisible(true);
                            m.findItem(R.id.unPinComment).setVisible(false);
                        }
                        m.findItem(R.id.userProfile).setVisible(false);
                        m.findItem(R.id.flagComment).setVisible(false);
                        m.findItem(R.id.ignoreUser).setVisible(false);
                    }else{
                        // In every other case pin and unpin are hidden. The user's own comment
                        // also loses flag, profile and ignore; an inactive author's comment loses
                        // profile and ignore but can still be flagged.
                        m.findItem(R.id.pinComment).setVisible(false);
                        m.findItem(R.id.unPinComment).setVisible(false);
                        if (c.user_id == PrefsActivity.getLoggedInUserId(getContext())) {
                            m.findItem(R.id.flagComment).setVisible(false);
                            m.findItem(R.id.userProfile).setVisible(false);
                            m.findItem(R.id.ignoreUser).setVisible(false);
                        } else if(c.is_active==0){
                            m.findItem(R.id.userProfile).setVisible(false);
                            m.findItem(R.id.ignoreUser).setVisible(false);
                        } else {
                            m.findItem(R.id.userProfile).setVisible(true);
                            m.findItem(R.id.ignoreUser).setVisible(true);
                        }
                    }

                    // This moderator check runs after the creator check, so a moderator's own
                    // top-level comment gets pin or unpin even outside the PDB sub-category.
                    if(PrefsActivity.getIsMod(mContext)) {
                        if(c.parent_id == 0 && c.user_id == PrefsActivity.getLoggedInUserId(getContext())){
                            if(c.is_pinned==1){
                                m.findItem(R.id.pinComment).setVisible(false);
                                m.findItem(R.id.unPinComment).setVisible(true);
                            }else{
                                m.findItem(R.id.pinComment).setVisible(true);
                                m.findItem(R.id.unPinComment).setVisible(false);
                            }
                        }
                    }

                    // force the popup to show menu icons
                    try {
                        // Reflection reads PopupMenu's private mPopup field and calls its
                        // setForceShowIcon(true). Any exception is only printed, and the menu then
                        // shows without icons.
                        Field mFieldPopup = PopupMenu.class.getDeclaredField("mPopup");
                        mFieldPopup.setAccessible(true);
                        Object mPopup = mFieldPopup.get(popup);
                        Class[] argTypes = new Class[]{boolean.class};
                        mPopup.getClass().getDeclaredMethod("setForceShowIcon", argTypes).invoke(mPopup, true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The menu is shown after its visibility and icon settings are applied.
                    popup.show();
                }
            });
        } else {
            holder.ivPopup.setVisibility(View.GONE);
        }

        return view;
    }


    private Spanned parseMentions(String comment) {

        //this will match "@[anything]" pattern
        String newString = TextUtils.htmlEncode(comment).replaceAll("@\\[(.*?)\\]", "<font color=\"red\">@$1</font>");
        // Newlines are turned into br tags, since HTML parsing would otherwise fold them into
        // spaces.
        newString = newString.replace("\n", "<br />");
        return Html.fromHtml(newString);

    }

    /**
     * Holds the child views of one row, looked up once when the row is inflated and reused for
     * every comment the row later shows.
     */
    static class ViewHolder {
        TextView tvUsername;
        TextView tvComment;
        TextView tvVote;
        TextView tvCommentType;
        TextView tvVotes;
        TextView tvVotesDown;
        TextView tvReplyUsername;
        TextView tvDate;
        TextView tvReplyComment;
        ImageView ivProfilePic;
        ImageView ivPopup;
        ImageView ivFace;
        ImageView ivPin;
        ImageButton ibVoteUp;
        ImageButton ibVoteDown;
        ImageView ibReply;
        ImageButton ibEdit;
        ImageButton ibDelete;
        RelativeLayout rlVoting;
        Button bReplies;
    }

    /**
     * Inside a panel, replying opens a CommentDialog in reply mode (false, where editing passes
     * true). Outside a panel, the owner is asked to open one with true as its third argument.
     */
    private void doReply(Comment c) {
        if (mPanelActivated) {
            new CommentDialog(getContext(), c, this, false).show();
        } else {
            mPanelCallback.panel(getContext(), c, true);
        }
    }

    /**
     * which is 1 for an up vote and 2 for a down vote, the same codes updateUserVoteState reads
     * from vote_type. The icon the caller set before this request stays until the answer arrives.
     */
    private void updateComment(int which, final Comment c, final ViewHolder vh, final int position ) {
        RestClient.get(getContext()).setCommentVote(c.id,PrefsActivity.getLoggedInUserId(getContext()),which).enqueue(new Callback<Comment>() {
            @Override
            public void onResponse(Call<Comment> call, Response<Comment> response) {
                if(response.isSuccessful()){
                    Comment tempComment = response.body();
                    // The voted comment c is updated, whatever position it has now, and only the
                    // vote fields are copied from the server reply so other local edits to the
                    // comment are kept.
                    c.vote_count = tempComment.vote_count;
                    c.vote_type = tempComment.vote_type;
                    c.vote_count_down = tempComment.vote_count_down;
                    c.user_vote_id = tempComment.user_vote_id;
                    notifyDataSetChanged();
                }else{
                    ErrorUtils.handleError(response,getContext(),TAG);
                }
            }

            @Override
            public void onFailure(Call<Comment> call, Throwable t) {
                ErrorUtils.handleFailure(t,getContext(),null,TAG);

                //restore image to whatever it was before making the call
                updateUserVoteState(c,vh);
            }
        });
    }

    /**
     * Success or refusal is only reported by a toast. The local list is not changed, so the
     * comment keeps its place until the screen is reloaded, as the toast says.
     */
    private void moveComment(int commentId, String commentType) {
        RestClient.get(getContext()).moveComment(commentId,commentType).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                if(response.isSuccessful()){
                    Boolean b = response.body();
                    if(b){
                        Toast.makeText(mContext,"Comment moved! Reload screen to verify.",Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(mContext,"There was a problem moving the comment",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    ErrorUtils.handleError(response,getContext(),TAG);
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                ErrorUtils.handleFailure(t,getContext(),null,TAG);
            }
        });
    }

    /**
     * When the server answers true, the item at position gets is_pinned set to 1 for PIN and 0 for
     * UNPIN, and the owner is told the comment id. This method does not call notifyDataSetChanged
     * itself.
     */
    private void setCommentPinState(final int comment_id,final int position, final String pinState) {
        RestClient.get(getContext()).setCommentPinState(comment_id,pinState).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                if(response.isSuccessful()){
                    Boolean b = response.body();
                    if(b){
                        Comment c = getItem(position);
                        c.is_pinned = pinState.equals(PIN_COMMENT) ? 1 : 0;
                        mCommentCallback.onCommentPinStateChanged(comment_id);
                    }else{
                        Toast.makeText(mContext,"There was a problem pinning the comment",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    ErrorUtils.handleError(response,getContext(),TAG);
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                ErrorUtils.handleFailure(t,getContext(),null,TAG);
            }
        });
    }




    /**
     * Colours the vote icons from the stored vote: vote_type 1 with a positive user_vote_id gives
     * a blue up and a gray down, and type 2 the reverse. Any other case, such as user_vote_id 0,
     * leaves both gray. The down icon is never touched in the PDB sub-category, where it is
     * hidden.
     */
    private void updateUserVoteState(Comment c, ViewHolder vh) {
        if (c.user_vote_id > 0 && c.vote_type == 1) {
            vh.ibVoteUp.setImageResource(R.drawable.ic_thumbs_up_blue);
            if(mSubCatId != Constants.PDB_SUB_CAT_ID) {
                vh.ibVoteDown.setImageResource(R.drawable.ic_thumbs_down_gray);
            }
        } else if (c.user_vote_id > 0 && c.vote_type == 2) {
            vh.ibVoteUp.setImageResource(R.drawable.ic_thumbs_up_gray);
            if(mSubCatId != Constants.PDB_SUB_CAT_ID) {
                vh.ibVoteDown.setImageResource(R.drawable.ic_thumbs_down_blue);
            }
        } else {
            vh.ibVoteUp.setImageResource(R.drawable.ic_thumbs_up_gray);
            if (mSubCatId != Constants.PDB_SUB_CAT_ID) {
                vh.ibVoteDown.setImageResource(R.drawable.ic_thumbs_down_gray);
            }
        }
    }

    /**
     * Used by getView to set the icons while binding a row; it only passes its arguments to
     * updateUserVoteState in the reverse order.
     */
    private void updateUserVotes(ViewHolder vh, Comment c) {
         updateUserVoteState(c,vh);
    }

}
