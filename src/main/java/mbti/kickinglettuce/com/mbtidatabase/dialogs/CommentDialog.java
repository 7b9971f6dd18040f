/*
 * Serves three modes fixed in the constructor: editing a comment, replying to one, or adding a
 * top-level comment. The mode chooses the title, whether the text is prefilled, and which request
 * is sent. A text watcher counts the characters left from 1500 as the user types. A new comment
 * dismisses the dialog at once and passes the server-returned comment to the listener. An edit
 * keeps the dialog open until a successful response, then reports the new text.
 */
package mbti.kickinglettuce.com.mbtidatabase.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.textfield.TextInputEditText;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnCommentDialogListener;
import mbti.kickinglettuce.com.mbtidatabase.model.Comment;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentDialog extends AppCompatDialog {
    private final String TAG = CommentDialog.class.getSimpleName();

    private TextInputEditText etComment;
    private TextView tvTextCommentCount;
    /**
     * mIsReply starts true and the constructor clears it for edits or a comment with id 0, so a
     * reply means a non-edit whose comment has a nonzero id.
     */
    private boolean mIsReply = true, mIsEdit;

    private OnCommentDialogListener mCallback;
    private Comment mComment;
    private Context mContext;

    public CommentDialog(Context context, Comment comment, OnCommentDialogListener commentDialogListener, boolean isEdit) {
        super(context);

        mContext = context;
        mComment = comment;
        mCallback = commentDialogListener;
        mIsEdit = isEdit;

        // Example: id 0 with isEdit false gives a new top-level comment; id 42 with isEdit false
        // gives a reply to 42; isEdit true gives an edit whatever the id.
        if (isEdit || comment.id == 0) mIsReply = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_comment);
        setCanceledOnTouchOutside(false);

        if (mIsEdit) {
            setTitle(mContext.getString(R.string.edit_your_comment));
        } else if (mIsReply) {
            setTitle(mContext.getString(R.string.comment_reply_to));
        } else {
            setTitle(mContext.getString(R.string.comment_add));
        }

        etComment = findViewById(R.id.etComment);
        tvTextCommentCount = findViewById(R.id.tvCommentTextCount);
        // The text is prefilled only when editing a comment with a positive id. A 200-character
        // comment shows 1300 remaining.
        if (mComment.id > 0 && mIsEdit) {
            tvTextCommentCount.setText(String.valueOf(1500 - mComment.comment.length()));
            etComment.setText(mComment.comment);
        } else {
            tvTextCommentCount.setText("1500");
        }

        // The watcher is added after the prefill, so the setText above does not fire it, which is
        // why the count is set by hand there.
        etComment.addTextChangedListener(mTextEditorWatcher);
        etComment.clearFocus();

        ImageButton ibSubmit = findViewById(R.id.ibSubmitComment);
        ibSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = etComment.getText().toString();
                // Only an exactly empty string is refused; whitespace alone is submitted.
                if (text.equals("")) {
                    Toast.makeText(getContext(), R.string.can_not_leave_blank, Toast.LENGTH_SHORT).show();
                } else {
                    if (mIsEdit) {
                        submitEditComment(text);
                    } else {
                        submitNewComment(text);
                    }
                }
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());

        // Set the width
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Apply these changes to the dialog window
        getWindow().setAttributes(lp);
    }

    /**
     * Submit new Comment
     *
     * @param comment comment text to submit
     */
    private void submitNewComment(String comment) {
        // Zero for both ids marks a top-level comment.
        int replyingTo = 0, parentalId = 0;
        if (mIsReply) {
            replyingTo = mComment.id;
            // Replies stay one level deep under the top comment. Replying to comment 57 with
            // parent_id 12 sends replyingTo 57 and parentalId 12. Replying to top-level comment 12
            // sends 12 for both.
            parentalId = mComment.parent_id > 0 ? mComment.parent_id : mComment.id;
        }

        // The dialog closes before the request is sent, so on an error or failure the typed text
        // is not kept for another try.
        dismiss();
        RestClient.get(mContext)
                .setComment(PrefsActivity.getLoggedInUserId(mContext), mComment.profile_id, comment, replyingTo, parentalId)
                .enqueue(new Callback<Comment>() {
                    @Override
                    public void onResponse(Call<Comment> call, Response<Comment> response) {
                        if (response.isSuccessful()) {
                            Comment newComment = response.body();
                            mCallback.onCommentAdded(newComment);
                        } else {
                            ErrorUtils.handleError(response, mContext, TAG);
                        }
                    }

                    @Override
                    public void onFailure(Call<Comment> call, Throwable t) {
                        ErrorUtils.handleFailure(t, mContext, null, TAG);
                    }
                });
    }

    /**
     * Edit comment
     *
     * @param comment Replacement text for comment
     */
    private void submitEditComment(String comment) {
        // Unlike a new comment, the dialog stays open until the response, so after an error or
        // failure the text remains for another try.
        RestClient.get(getContext())
                .updateComment(mComment.id, comment, PrefsActivity.getLoggedInUserId(getContext()))
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                        if (response.isSuccessful()) {
                            if (!mIsEdit)
                                etComment.setText("");

                            dismiss();
                            // The listener receives the submitted text rather than data from the
                            // server, whose Boolean body is not read.
                            mCallback.onCommentChange(comment);
                        } else {
                            ErrorUtils.handleError(response, getContext(), TAG);
                        }
                    }

                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t) {
                        ErrorUtils.handleFailure(t, getContext(), null, TAG);
                    }
                });
    }

    /**
     * Watches the text in edit box and updates the remaining text left
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Remaining count is 1500 minus the current length. For example, 20 typed characters
            // show 1480.
            tvTextCommentCount.setText(String.valueOf(1500 - s.length()));
        }

        public void afterTextChanged(Editable s) {
        }
    };
}
