package mbti.kickinglettuce.com.mbtidatabase.model;

/**
 * A type of mbti match and the percentage clicked by a user for it's category
 */
public class MbtiTypeMatch {
    public String type;
    public String percentage;

    public MbtiTypeMatch() {
    }
}
