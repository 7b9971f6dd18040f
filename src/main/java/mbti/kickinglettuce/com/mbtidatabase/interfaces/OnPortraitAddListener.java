/*
 * Callback that receives the id of a newly added profile.
 */
package mbti.kickinglettuce.com.mbtidatabase.interfaces;

public interface OnPortraitAddListener {
    public void onPortraitAdd(int newProfileId);
}
