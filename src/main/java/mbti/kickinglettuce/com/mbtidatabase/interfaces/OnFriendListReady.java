/*
 * Callback that receives a list of User objects as the friend list.
 */
package mbti.kickinglettuce.com.mbtidatabase.interfaces;

import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.model.User;

public interface OnFriendListReady {
    public void updateFriendList(List<User> friends);
}
