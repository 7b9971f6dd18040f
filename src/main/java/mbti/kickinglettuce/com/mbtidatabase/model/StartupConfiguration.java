/*
 * Values sent at app start: the unread notification count, the user's picture and type, a startup
 * message and title, and flags for forced exit, ads and moderator status.
 */
package mbti.kickinglettuce.com.mbtidatabase.model;

public class StartupConfiguration {
    public int unread_notifications;
    public String pic_path;
    public String user_mbti;
    public String startup_message;
    public String startup_title;
    public String contact_email;
    public int pdb_subcat_id = 0;
    public int content_count;
    public boolean force_exit = false;
    public boolean show_ads = false;
    public boolean is_mod = false;
    public String discord_invite = "";
    public String secure_token = "PLACEHOLDER";

    StartupConfiguration() {

    }
}
