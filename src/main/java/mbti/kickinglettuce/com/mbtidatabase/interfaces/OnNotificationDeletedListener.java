/*
 * Callback for a deleted Notification, with a message and the row's former position;
 * NotificationListFragment shows the message with an undo.
 */
package mbti.kickinglettuce.com.mbtidatabase.interfaces;

import mbti.kickinglettuce.com.mbtidatabase.model.Notification;

public interface OnNotificationDeletedListener {
    public void onNotifyDeleted(Notification item, String message, int position);
}
