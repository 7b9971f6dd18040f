/*
 * Serializable subcategory record linking profiles to a category, with fields for ordering,
 * locking and approval. UserVotesFragment builds one from a profile's fields before navigating to
 * it.
 */
package mbti.kickinglettuce.com.mbtidatabase.model;

import java.io.Serializable;

/**
 * The category object to which profiles are connected.
 */
public class SubCategory implements Serializable {

    public int id;
    public int cat_id;
    public String subcategory;
    public int is_fixed;
    public int display_order;
    public int edit_lock;
    public int user_id;
    public String top_profiles;
    public String description;
    public String create_date;
    public int open_day_of_week = -1;
    public int sub_cat_require_approval = 0;
    public int category_is_fixed;
    public int category_add_groups;
    public String alt_subcategory = "";
    public String group_name;

    public SubCategory() {

    }
}
