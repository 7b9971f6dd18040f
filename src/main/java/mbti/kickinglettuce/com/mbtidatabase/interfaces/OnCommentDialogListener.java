/*
 * Callbacks carrying a new Comment, a comment's text, or a comment id whose pin state changed.
 */
package mbti.kickinglettuce.com.mbtidatabase.interfaces;

import mbti.kickinglettuce.com.mbtidatabase.model.Comment;

public interface OnCommentDialogListener {
    public void onCommentAdded(Comment comment);
    public void onCommentChange(String comment);
    public void onCommentPinStateChanged(int commentId);
}
