/*
 * Callbacks for profile changes: display order, name or wiki text; EditProfileWikiDialog passes
 * its saved text to updateProfileWiki.
 */
package mbti.kickinglettuce.com.mbtidatabase.interfaces;

public interface OnProfileUpdateListener {
    public void updateProfileDisplayOrder(int profileId, int displayOrder);
    public void updateProfileName(String name);
    public void updateProfileWiki(String wiki);
}
