/*
 * Callback for a tapped Notification and its list position; NotificationListFragment opens it in
 * SingleNotificationActivity.
 */
package mbti.kickinglettuce.com.mbtidatabase.interfaces;

import mbti.kickinglettuce.com.mbtidatabase.model.Notification;

public interface OnNotifySelectedListener {
    public void onNotifyClicked(int position, Notification item);
}
