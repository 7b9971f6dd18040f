package mbti.kickinglettuce.com.mbtidatabase.interfaces;

import android.content.Context;

import mbti.kickinglettuce.com.mbtidatabase.model.Comment;

/**
 * Callback interface for when the user taps on the overflow icon or clicks a comment action button.
 */
public interface OnCommentActionsListener {

    /**
     * Called to write a new comment or a reply to the given comment.
     */
    public void comment(Comment comment);

    public void flag(Comment comment);
    /**
     * showUpDown controls whether the panel offers up and down vote actions.
     */
    public void panel(Context context, Comment comment, boolean showUpDown);
    public void ignore(Comment comment);
}
