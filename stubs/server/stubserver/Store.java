/*
 * Holds the server's data as public lists of plain records, linked by int ids (a profile's
 * sub_cat_id names a subcategory, a vote's profile_id a profile). Each lookup scans its list and
 * gives null when nothing matches. comment() also skips deleted comments, and userNamed() ignores
 * case. Links without a record of their own are int pairs that pair, toggle and count search by
 * position. nextId is the counter new ids are drawn from. The class does no locking of its own, so
 * code that shares it must synchronize.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The stub server's in-memory data, loaded from seed.json at start. Public so tests can read
 * what reached the server.
 */
public class Store {

    public static class Category {
        public int id, is_fictional, add_groups, display_order, is_fixed;
        public String category, create_date = "2015-01-01 00:00:00";
    }

    public static class SubCategory {
        public int id, cat_id, is_fixed, display_order, edit_lock, user_id;
        public String subcategory, group_name = "", description = "", alt_subcategory = "";
        public String create_date = "2015-01-01 00:00:00";
    }

    public static class Profile {
        public int id, sub_cat_id, user_id, display_order, is_featured, edit_lock;
        public int allow_voting = 1, allow_commenting = 1, pdb_public_access = 1, pdb_comment_access = 1;
        public String mbti_profile, wiki_description = "", featured_title = "", profile_image_url = "";
        public String create_date = "2015-01-01 00:00:00";
    }

    /** A type vote (value of 4 letters) or an enneagram vote (enneagram true, value like "5w4"). */
    public static class Vote {
        public int id, user_id, profile_id;
        public boolean enneagram;
        public String value;
        public long time;
    }

    public static class Comment {
        public int id, user_id, profile_id, parent_id, reply_comment_id, is_pinned;
        public String comment, comment_type = "";
        public long time;
        public boolean deleted;
    }

    public static class CommentVote {
        public int id, comment_id, user_id, vote_type;
    }

    public static class User {
        public int id, is_mod, pdb_subcategory;
        public boolean pdb_subcategory_is_active;
        public String account, username, secure_token, pic_path = "https://api.typesite.example/profile_images/0.png";
        public String user_mbti = "XXXX", user_enneatype = "", bio = "", hometown = "", discord_tag = "0000";
        public String create_date = "2016-01-01 00:00:00", last_login = "0000-00-00";
        public List<String> push_tokens = new ArrayList<>();
    }

    public static class Notification {
        public int id, user_id, target_user_id, profile_id, replied, up_vote_id, content_id;
        public int notification_status = 2;
        public String notification_message, notification_subject = "", create_date;
        public boolean deleted;
    }

    public static class Report {
        public int user_id, report_type_id, target_id;
        public String target_type, user_message;
    }

    public static class Event {
        public String title = "", tagline = "", subject = "";
    }

    public static class Config {
        public String startup_title = "", startup_message = "", contact_email = "", discord_invite = "";
        public int min_vercode, discord_reputation_minimum = 10;
        public boolean show_ads;
    }

    public List<Category> categories = new ArrayList<>();
    public List<SubCategory> subcategories = new ArrayList<>();
    public List<Profile> profiles = new ArrayList<>();
    public List<Vote> votes = new ArrayList<>();
    public List<Comment> comments = new ArrayList<>();
    public List<CommentVote> comment_votes = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Notification> notifications = new ArrayList<>();
    public List<Report> reports = new ArrayList<>();
    /** Pairs {user_id, profile_id}. */
    public List<int[]> watching = new ArrayList<>();
    /** Pairs {user_id, favourited user_id}. */
    public List<int[]> favorites = new ArrayList<>();
    /** Pairs {user_id, ignored user_id}. */
    public List<int[]> ignores = new ArrayList<>();
    /** Pairs {user_id, comment_id}. */
    public List<int[]> flags = new ArrayList<>();
    /** Labels of the trending type spinner, in its order; position 0 means all types. */
    public List<String> trending_types = new ArrayList<>();
    public Event event = new Event();
    public Config config = new Config();
    /** Error reports (error_handling) as "TYPE tag: message". */
    public List<String> errors = new ArrayList<>();
    public int nextId = 1000000;

    public Category category(int id) {
        for (Category c : categories) if (c.id == id) return c;
        return null;
    }

    public SubCategory subcategory(int id) {
        for (SubCategory s : subcategories) if (s.id == id) return s;
        return null;
    }

    public Profile profile(int id) {
        for (Profile p : profiles) if (p.id == id) return p;
        return null;
    }

    public Comment comment(int id) {
        for (Comment c : comments) if (c.id == id && !c.deleted) return c;
        return null;
    }

    public User user(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    public User userNamed(String name) {
        for (User u : users) if (u.username.equalsIgnoreCase(name)) return u;
        return null;
    }

    public Notification notification(int id) {
        for (Notification n : notifications) if (n.id == id) return n;
        return null;
    }

    public Vote vote(int user, int profile, boolean enneagram) {
        for (Vote v : votes) if (v.user_id == user && v.profile_id == profile && v.enneagram == enneagram) return v;
        return null;
    }

    public static int[] pair(List<int[]> list, int a, int b) {
        for (int[] p : list) if (p[0] == a && p[1] == b) return p;
        return null;
    }

    /** Adds the pair when absent, else removes it; true when it is now present. */
    public static boolean toggle(List<int[]> list, int a, int b) {
        int[] p = pair(list, a, b);
        if (p != null) {
            list.remove(p);
            return false;
        }
        list.add(new int[]{a, b});
        return true;
    }

    public static int count(List<int[]> list, int index, int value) {
        int n = 0;
        for (int[] p : list) if (p[index] == value) n++;
        return n;
    }
}
