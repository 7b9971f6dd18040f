/*
 * Callback to open a User's profile, passed together with the user's list position.
 */
package mbti.kickinglettuce.com.mbtidatabase.interfaces;

import mbti.kickinglettuce.com.mbtidatabase.model.User;

public interface OnUserSelectedListener {
    public void openUserProfile(int position, User user);
}
