package mbti.kickinglettuce.com.mbtidatabase.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of getNotifications: the user's notifications, newest first.
 */
public class NotificationResponse {
    public List<Notification> notifications = new ArrayList<>();
    public int unread_notifications;

    public NotificationResponse() {

    }
}
