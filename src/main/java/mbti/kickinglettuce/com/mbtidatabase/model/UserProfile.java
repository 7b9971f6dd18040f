package mbti.kickinglettuce.com.mbtidatabase.model;

/**
 * A profile voted on by a user.
 */
public class UserProfile {

    /**
     * One vote record linking a user to a profile and the value they chose.
     */
    public int id = 0;
    public int profile_id = 0;
    public int user_id = 0;
    public String value = "";
    public String create_date = "";

    public UserProfile() {

    }
}
