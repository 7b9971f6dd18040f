package mbti.kickinglettuce.com.mbtidatabase.model;

/**
 * The event banner of the trending screen; kept in preferences as JSON.
 */
public class Event {
    public String title = "";
    public String tagline;
    public String subject;

    public Event() {

    }
}
