/*
 * Caches categories and trending profiles in two local SQLite tables and reads them back as
 * Category and MbtiProfile objects. The database comes from the shared MySQLiteHelper. open() must
 * run before any other call, because createCat, createTrendingProfile and isTableExists use the
 * field directly. The get, purge and count methods reopen the database only if it has been closed
 * since then. Each column array is read by position in cursorToCat or cursorToTrending, so an
 * array and its reader must change together. Storing a profile writes default values into the
 * per-user columns when no user is logged in.
 */
package mbti.kickinglettuce.com.mbtidatabase.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.model.Category;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;

public class BackupDataSource {

    /**
     * Null until open() runs. After that, every method shares it.
     */
    private SQLiteDatabase database;
    /**
     * Process-wide helper from getInstance, so all data sources share one connection.
     */
    private final MySQLiteHelper dbHelper;

    public BackupDataSource(Context context) {
        dbHelper = MySQLiteHelper.getInstance(context);
    }

    /**
     * getWritableDatabase may create or upgrade the file through MySQLiteHelper.onCreate or
     * onUpgrade, so the first call can be slow. Its failures surface as SQLException subclasses.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Projection order is the index order cursorToCat reads. The autoincrement _id is left out, so
     * index 0 is cat_id, and that becomes Category.id.
     */
    private final String[] allCatColumns = {
            MySQLiteHelper.COLUMN_CATEGORY_CAT_ID,
            MySQLiteHelper.COLUMN_CATEGORY_DISPLAY_ORDER,
            MySQLiteHelper.COLUMN_CATEGORY_FIXED,
            MySQLiteHelper.COLUMN_CATEGORY_CAT,
            MySQLiteHelper.COLUMN_CATEGORY_IS_FICTIONAL,
            MySQLiteHelper.COLUMN_CATEGORY_ADD_GROUPS
    };

    /**
     * Reads the cursor's current row, so the caller must have moved it onto a valid row first.
     */
    private static Category cursorToCat(Cursor cursor) {
        Category backupCategory = new Category();

        backupCategory.id = cursor.getInt(          0);
        backupCategory.display_order = cursor.getInt(1);
        backupCategory.is_fixed = cursor.getInt(    2);
        backupCategory.category = cursor.getString( 3);
        backupCategory.is_fictional = cursor.getInt(4);
        backupCategory.add_groups = cursor.getInt(  5);

        return backupCategory;
    }

    /**
     * Inserts one category row, and SQLite assigns its _id. insert returns -1 instead of throwing
     * when the row is rejected, for example when category is null, since that column is NOT NULL.
     */
    public void createCat(String category, int cat_id, int display_order, int is_fixed, int isFictional, int addGroups) {
        ContentValues values = new ContentValues();

        values.put(MySQLiteHelper.COLUMN_CATEGORY_CAT_ID, cat_id);
        values.put(MySQLiteHelper.COLUMN_CATEGORY_DISPLAY_ORDER, display_order);
        values.put(MySQLiteHelper.COLUMN_CATEGORY_FIXED, is_fixed);
        values.put(MySQLiteHelper.COLUMN_CATEGORY_CAT, category);
        values.put(MySQLiteHelper.COLUMN_CATEGORY_IS_FICTIONAL, isFictional);
        values.put(MySQLiteHelper.COLUMN_CATEGORY_ADD_GROUPS, addGroups);

        long insertId = database.insert(MySQLiteHelper.TABLE_CAT, null, values);

        Cursor cursor = database.query(MySQLiteHelper.TABLE_CAT,
                allCatColumns, MySQLiteHelper.COLUMN_CATEGORY_ID + " = " + insertId, null,
                null, null, null);

        cursor.moveToFirst();
        cursor.close();
    }

    public List<Category> getAllCats() {

        // Reopens only if the connection was closed after a first open(). A null database field
        // still fails here.
        if(!database.isOpen()) {
            open();
        }
        List<Category> categories = new ArrayList<>();

        // No ORDER BY, so rows come back in SQLite's own order. display_order is carried on each
        // Category for the caller to sort by.
        Cursor cursor = database.query(MySQLiteHelper.TABLE_CAT,
                allCatColumns, null, null, null, null, null);

        // On an empty table moveToFirst leaves the cursor past the end, the loop never runs, and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Category catObj = cursorToCat(cursor);
            categories.add(catObj);
            cursor.moveToNext();
        }
        cursor.close();
        return categories;
    }

    public void purgeCatTable() {
        if(!database.isOpen()) {
            open();
        }
        // A null where clause deletes every row. Because the table uses AUTOINCREMENT, later
        // inserts continue the _id numbering rather than restarting it.
        database.delete(MySQLiteHelper.TABLE_CAT, null, null);
    }



    /**
     * TRENDING TABLE
     */
    private final String[] allTrendingColumns = {
            MySQLiteHelper.COLUMN_TRENDING_PROFILE_ID,
            MySQLiteHelper.COLUMN_TRENDING_PROFILE,
            MySQLiteHelper.COLUMN_TRENDING_SUBCAT,
            MySQLiteHelper.COLUMN_TRENDING_CATEGORY,
            MySQLiteHelper.COLUMN_TRENDING_MY_VALUE,
            MySQLiteHelper.COLUMN_TRENDING_COMMON_VALUE,
            MySQLiteHelper.COLUMN_TRENDING_USER_PROFILE_ID,
            MySQLiteHelper.COLUMN_TRENDING_VOTE_COUNT,
            MySQLiteHelper.COLUMN_TRENDING_COMMENT_COUNT,
            MySQLiteHelper.COLUMN_TRENDING_IS_FEATURED,
            MySQLiteHelper.COLUMN_TRENDING_WIKI,
            MySQLiteHelper.COLUMN_TRENDING_WATCHING,
            MySQLiteHelper.COLUMN_TRENDING_WATCH_COUNT,
            MySQLiteHelper.COLUMN_TRENDING_FEATURED_TITLE,
            MySQLiteHelper.COLUMN_TRENDING_CONTRIBUTOR,
            MySQLiteHelper.COLUMN_TRENDING_CONTRIBUTOR_PIC_PATH,
            MySQLiteHelper.COLUMN_TRENDING_CONTRIBUTOR_USER_ID,
            MySQLiteHelper.COLUMN_TRENDING_CONTRIBUTOR_CREATE_DATE,
            MySQLiteHelper.COLUMN_TRENDING_SUB_CAT_IS_FIXED,
            MySQLiteHelper.COLUMN_TRENDING_SUB_CAT_ID,
            MySQLiteHelper.COLUMN_TRENDING_CAT_ID,
            MySQLiteHelper.COLUMN_TRENDING_MY_VALUE_ENNEAGRAM,
            MySQLiteHelper.COLUMN_TRENDING_USER_PROFILE_ID_ENNEAGRAM,
            MySQLiteHelper.COLUMN_TRENDING_VOTE_COUNT_ENNEAGRAM,
            MySQLiteHelper.COLUMN_TRENDING_PROFILE_IMAGE_URL,
            MySQLiteHelper.COLUMN_TRENDING_PROFILE_COMMENT_ACCESS,
            MySQLiteHelper.COLUMN_TRENDING_PROFILE_PERSONALITY_TYPE
    };

    /**
     * Reads by position in allTrendingColumns. Index 0 is the profile_id column, not the local
     * _id, so profile.id receives the stored profile id. A new column must be added at the same
     * index in both places.
     */
    private static MbtiProfile cursorToTrending(Cursor cursor) {
        MbtiProfile profile = new MbtiProfile();

        profile.id = cursor.getInt(                                          0);
        profile.mbti_profile = cursor.getString(                             1);
        profile.subcategory = cursor.getString(                              2);
        profile.category = cursor.getString(                                 3);
        profile.myValue = cursor.getString(                                  4);
        profile.mostCommonValue = cursor.getString(                          5);
        profile.user_profile_id = cursor.getInt(                             6);
        profile.theCount = cursor.getInt(                                    7);
        profile.chatCount = cursor.getInt(                                   8);
        profile.is_featured = cursor.getInt(                                 9);
        profile.wiki_description =                             cursor.getString(10);
        profile.is_watching = cursor.getInt(                                11);
        profile.watch_count = cursor.getInt(                                12);
        profile.featured_title =                             cursor.getString(13);
        profile.contributor =                                cursor.getString(14);
        profile.contributor_pic_path =                       cursor.getString(15);
        profile.user_id =                                       cursor.getInt(16);
        profile.contributor_create_date = cursor.getString(                 17);
        profile.is_fixed = cursor.getInt(                                   18);
        profile.sub_cat_id = cursor.getInt(                                 19);
        profile.cat_id = cursor.getInt(                                     20);
        profile.enneagram_vote = cursor.getString(                          21);
        profile.enneagram_vote_id = cursor.getInt(                          22);
        profile.vote_count_enneagram = cursor.getInt(                       23);
        profile.profile_image_url = cursor.getString(                       24);
        profile.allow_commenting = cursor.getInt(                           25);
        profile.personality_type = cursor.getString(                        26);

        return profile;
    }


    /**
     * Writes one trending row. Every text column is declared NOT NULL, and a null String field is
     * put as an explicit NULL rather than falling back to the column default. In that case the
     * insert is rejected and returns -1.
     */
    public void createTrendingProfile(MbtiProfile mbtiProfile, Context context) {

            ContentValues values = new ContentValues();

            values.put(MySQLiteHelper.COLUMN_TRENDING_PROFILE_ID, mbtiProfile.id);
            values.put(MySQLiteHelper.COLUMN_TRENDING_PROFILE, mbtiProfile.mbti_profile);
            values.put(MySQLiteHelper.COLUMN_TRENDING_SUBCAT, mbtiProfile.subcategory);
            values.put(MySQLiteHelper.COLUMN_TRENDING_CATEGORY, mbtiProfile.category);

            // With no user logged in, my_value, user_profile_id and is_watching are stored as
            // "XXXX", 0 and 0, the same values as the table defaults. All other fields are stored
            // as given.
            String myValue = (PrefsActivity.getUserLoggedInStatus(context)) ? mbtiProfile.myValue : "XXXX";
            values.put(MySQLiteHelper.COLUMN_TRENDING_MY_VALUE, myValue);

            values.put(MySQLiteHelper.COLUMN_TRENDING_COMMON_VALUE, mbtiProfile.mostCommonValue);

            int userProfileId = (PrefsActivity.getUserLoggedInStatus(context)) ? mbtiProfile.user_profile_id : 0;
            values.put(MySQLiteHelper.COLUMN_TRENDING_USER_PROFILE_ID, userProfileId);

            values.put(MySQLiteHelper.COLUMN_TRENDING_VOTE_COUNT, mbtiProfile.theCount);
            values.put(MySQLiteHelper.COLUMN_TRENDING_COMMENT_COUNT, mbtiProfile.chatCount);
            values.put(MySQLiteHelper.COLUMN_TRENDING_IS_FEATURED, mbtiProfile.is_featured);

            values.put(MySQLiteHelper.COLUMN_TRENDING_FEATURED_TITLE, mbtiProfile.featured_title);

            values.put(MySQLiteHelper.COLUMN_TRENDING_WIKI, mbtiProfile.wiki_description);

            int watching = (PrefsActivity.getUserLoggedInStatus(context)) ? mbtiProfile.is_watching : 0;
            values.put(MySQLiteHelper.COLUMN_TRENDING_WATCHING, watching);

            values.put(MySQLiteHelper.COLUMN_TRENDING_WATCH_COUNT, mbtiProfile.watch_count);

            values.put(MySQLiteHelper.COLUMN_TRENDING_CONTRIBUTOR, mbtiProfile.contributor);
            values.put(MySQLiteHelper.COLUMN_TRENDING_CONTRIBUTOR_PIC_PATH, mbtiProfile.contributor_pic_path);
            values.put(MySQLiteHelper.COLUMN_TRENDING_CONTRIBUTOR_USER_ID, mbtiProfile.user_id);
            values.put(MySQLiteHelper.COLUMN_TRENDING_CONTRIBUTOR_CREATE_DATE, mbtiProfile.contributor_create_date);

            values.put(MySQLiteHelper.COLUMN_TRENDING_SUB_CAT_IS_FIXED, mbtiProfile.is_fixed);
            values.put(MySQLiteHelper.COLUMN_TRENDING_SUB_CAT_ID, mbtiProfile.sub_cat_id);
            values.put(MySQLiteHelper.COLUMN_TRENDING_CAT_ID, mbtiProfile.cat_id);

            values.put(MySQLiteHelper.COLUMN_TRENDING_MY_VALUE_ENNEAGRAM, mbtiProfile.enneagram_vote);
            values.put(MySQLiteHelper.COLUMN_TRENDING_USER_PROFILE_ID_ENNEAGRAM, mbtiProfile.enneagram_vote_id);
            values.put(MySQLiteHelper.COLUMN_TRENDING_VOTE_COUNT_ENNEAGRAM, mbtiProfile.vote_count_enneagram);

            values.put(MySQLiteHelper.COLUMN_TRENDING_PROFILE_IMAGE_URL, mbtiProfile.profile_image_url);
            values.put(MySQLiteHelper.COLUMN_TRENDING_PROFILE_COMMENT_ACCESS, mbtiProfile.allow_commenting);
            values.put(MySQLiteHelper.COLUMN_TRENDING_PROFILE_PERSONALITY_TYPE, mbtiProfile.personality_type);

        // _id is assigned by SQLite here. It is not part of the profile and is not read back by
        // cursorToTrending.
        long insertId = database.insert(MySQLiteHelper.TABLE_TRENDING, null, values);

        Cursor cursor = database.query(MySQLiteHelper.TABLE_TRENDING,
                allTrendingColumns, MySQLiteHelper.COLUMN_TRENDING_ID + " = " + insertId, null,
                null, null, null);

        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Returns every cached profile in SQLite's own order, or an empty list when the table has no
     * rows.
     */
    public List<MbtiProfile> getAllTrending() {
        if(!database.isOpen()) {
            open();
        }

        List<MbtiProfile> profiles = new ArrayList<>();

        Cursor cursor = database.query(MySQLiteHelper.TABLE_TRENDING,
                allTrendingColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MbtiProfile profile = cursorToTrending(cursor);
            profiles.add(profile);
            cursor.moveToNext();
        }
        cursor.close();
        return profiles;
    }

    public void purgeTrendingTable() {
        if(!database.isOpen()) {
            open();
        }
        // Empties the trending table in one statement, leaving the category table untouched.
        database.delete(MySQLiteHelper.TABLE_TRENDING, null, null);
    }



    public boolean isTableExists(String tableName) {
        // The table name is a bound argument here, so any string is looked up literally. Any
        // matching sqlite_master row counts as the table existing. This method uses the database
        // without the reopen check, so open() must have run.
        Cursor cursor = database.rawQuery("Select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * table is concatenated into the SQL text rather than bound. It must be a real table name such
     * as TABLE_CAT or TABLE_TRENDING, or rawQuery throws.
     */
    public int countRows(String table) {
        if(!database.isOpen()) {
            open();
        }
        int i=0;

        String countQuery = "SELECT COUNT(*) FROM " + table;
        Cursor cursor = database.rawQuery(countQuery, null);

        // COUNT(*) returns one row even for an empty table, so an empty table gives 0. The initial
        // 0 only applies if no row comes back at all.
        if(cursor.moveToFirst()) {
            i = cursor.getInt(0);
        }
        cursor.close();

        return i;
    }
}
