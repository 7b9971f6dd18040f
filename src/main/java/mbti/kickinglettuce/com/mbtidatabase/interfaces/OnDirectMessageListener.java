/*
 * Callback run after a message is sent, with one boolean flag, initiated.
 */
package mbti.kickinglettuce.com.mbtidatabase.interfaces;

public interface OnDirectMessageListener {
    public void onMessageSent(boolean initiated);
}
