package mbti.kickinglettuce.com.mbtidatabase.model;

import java.io.Serializable;

/**
 * The main category object to which subcategories are connected.
 */
public class Category implements Serializable {

    /**
     * Serializable so it can be passed in Intent extras or bundles.
     */
    public int id;
    public String category;
    public int is_fictional;
    public int add_groups;
    public int display_order;
    public String create_date;
    public int is_fixed;

    public Category() {

    }
}
