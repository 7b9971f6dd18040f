/*
 * Pairs a list of trending profiles, empty by default, with an optional event that starts as null.
 */
package mbti.kickinglettuce.com.mbtidatabase.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An trending item.
 */
public class Trending {
    public List<MbtiProfile> profiles = new ArrayList<>();
    public Event event = null;

    Trending() {

    }
}
