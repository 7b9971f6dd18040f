/*
 * Serializable data holder for one comment, with its vote totals, author details, reply threading
 * and the profile it belongs to. Being Serializable lets it travel in intent extras.
 */
package mbti.kickinglettuce.com.mbtidatabase.model;

import java.io.Serializable;

/**
 * A single comment with vote buttons.
 */
public class Comment implements Serializable {
    public int id;
    /**
     * Fields that have no initializer start at 0, or at null for strings. So username, comment,
     * pic_path, reply_comment and unix_timestamp can be null, while the other strings start empty.
     */
    public int user_id = 0;
    public int user_vote_id = 0;
    public int vote_type = 1;
    public int vote_count = 0;
    public int vote_count_down = 0;
    public String username;
    public String comment;
    public String user_mbti = "XXXX";
    public String reply_to_username = "";
    public int parent_id = 0;
    public int profile_id = 0;
    public String pic_path;
    public int is_hidden = 0;
    public String theVote = "";
    public int reply_count = 0;
    public int new_id = 0;
    public int is_active = 1;
    public String user_comment_status_line = "";
    public String mbti_profile = "";
    public String subcategory = "";
    public int allow_voting;
    public String profile_image_url = "";
    public String reply_comment;
    public String unix_timestamp;
    public int is_pinned;

    public Comment() {
    }
}
