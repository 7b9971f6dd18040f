/*
 * Defines the local cache database: column-name constants and CREATE TABLE statements for a
 * category table and a trending-profile table. It also hands out a single process-wide
 * SQLiteOpenHelper for that database. SQLiteOpenHelper calls onCreate when the database file is
 * first created, and onUpgrade when the stored version is lower than DATABASE_VERSION. onUpgrade
 * drops both tables and builds them again, so every cached row is discarded. BackupDataSource
 * builds its projections and ContentValues from these constants.
 */
package mbti.kickinglettuce.com.mbtidatabase.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {
    private Context mContext;
    /* CATEGORY TABLE */
    public static final String TABLE_CAT = "categories";
    /**
     * Both tables key rows on an autoincrement _id. No projection in BackupDataSource includes it,
     * so it is only used in the lookup right after an insert.
     */
    public static final String COLUMN_CATEGORY_ID = "_id";
    public static final String COLUMN_CATEGORY_CAT_ID = "cat_id";
    public static final String COLUMN_CATEGORY_DISPLAY_ORDER = "display_order";
    public static final String COLUMN_CATEGORY_FIXED = "is_fixed";
    public static final String COLUMN_CATEGORY_IS_FICTIONAL = "is_fictional";
    public static final String COLUMN_CATEGORY_CAT = "category";
    public static final String COLUMN_CATEGORY_ADD_GROUPS = "add_groups";

    /* TRENDING TABLE */
    public static final String TABLE_TRENDING = "trending";
    public static final String COLUMN_TRENDING_ID = "_id";
    public static final String COLUMN_TRENDING_PROFILE_ID = "profile_id";
    public static final String COLUMN_TRENDING_PROFILE = "profile";
    public static final String COLUMN_TRENDING_SUBCAT = "subcategory";
    public static final String COLUMN_TRENDING_CATEGORY = "category";
    public static final String COLUMN_TRENDING_MY_VALUE = "my_value";
    public static final String COLUMN_TRENDING_COMMON_VALUE = "common_value";
    public static final String COLUMN_TRENDING_USER_PROFILE_ID = "user_profile_id";
    public static final String COLUMN_TRENDING_VOTE_COUNT = "the_count";
    public static final String COLUMN_TRENDING_COMMENT_COUNT = "comment_count";
    public static final String COLUMN_TRENDING_IS_FEATURED = "is_featured";
    public static final String COLUMN_TRENDING_WIKI = "wiki_description";
    public static final String COLUMN_TRENDING_WATCHING = "is_watching";
    public static final String COLUMN_TRENDING_WATCH_COUNT = "watch_count";
    public static final String COLUMN_TRENDING_FEATURED_TITLE = "featured_title";
    public static final String COLUMN_TRENDING_CONTRIBUTOR = "contributor";
    public static final String COLUMN_TRENDING_CONTRIBUTOR_PIC_PATH = "contributor_pic_path";
    public static final String COLUMN_TRENDING_CONTRIBUTOR_USER_ID = "contributor_user_id";
    public static final String COLUMN_TRENDING_CONTRIBUTOR_CREATE_DATE = "contributor_create_date";
    public static final String COLUMN_TRENDING_SUB_CAT_IS_FIXED = "sub_cat_is_fixed";
    public static final String COLUMN_TRENDING_SUB_CAT_ID = "sub_cat_id";
    /**
     * Same column name as in the category table, but the tables are separate, so the names do not
     * clash.
     */
    public static final String COLUMN_TRENDING_CAT_ID = "cat_id";
    public static final String COLUMN_TRENDING_MY_VALUE_ENNEAGRAM = "enneagram_vote";
    public static final String COLUMN_TRENDING_USER_PROFILE_ID_ENNEAGRAM = "enneagram_vote_id";
    public static final String COLUMN_TRENDING_VOTE_COUNT_ENNEAGRAM = "vote_count_enneagram";
    public static final String COLUMN_TRENDING_PROFILE_IMAGE_URL = "profile_image_url";
    public static final String COLUMN_TRENDING_PROFILE_COMMENT_ACCESS = "comment_access";
    public static final String COLUMN_TRENDING_PROFILE_PERSONALITY_TYPE = "personality_type";

    /**
     * The file name SQLiteOpenHelper opens or creates in the app's databases directory.
     */
    public static final String DATABASE_NAME = "mbti.db";
    /**
     * Raising this number runs onUpgrade on the next open and wipes both tables. Because onCreate
     * only runs for a new file, any change to the CREATE strings reaches existing installs only
     * through a bump here.
     */
    private static final int DATABASE_VERSION = 21;

    /**
     * Every column is NOT NULL with a default. A column left out of an insert gets its default,
     * but an explicit null is rejected. is_fixed defaults to 1, and the others default to 0 or
     * empty text.
     */
    private static final String CREATE_TABLE_CAT = "create table "
            + TABLE_CAT + " (" + COLUMN_CATEGORY_ID + " integer primary key autoincrement, "
            + COLUMN_CATEGORY_CAT_ID + " integer not null default 0, "
            + COLUMN_CATEGORY_DISPLAY_ORDER + " integer not null default 0, "
            + COLUMN_CATEGORY_FIXED + " integer not null default 1, "
            + COLUMN_CATEGORY_IS_FICTIONAL + " int not null default 0,"
            + COLUMN_CATEGORY_CAT + " text not null default '',"
            + COLUMN_CATEGORY_ADD_GROUPS + " int not null default 0)";

    /**
     * Column order here differs from allTrendingColumns. That is harmless because reads name their
     * columns in the projection and index into it, not into the table. comment_access defaults to
     * 1, and the other integer columns default to 0.
     */
    private static final String CREATE_TABLE_TRENDING = "create table "
            + TABLE_TRENDING + " (" + COLUMN_TRENDING_ID + " integer primary key autoincrement, "
            + COLUMN_TRENDING_PROFILE_ID + " integer not null default 0, "
            + COLUMN_TRENDING_PROFILE + " text not null default '', "
            + COLUMN_TRENDING_SUBCAT + " text not null default '', "
            + COLUMN_TRENDING_CATEGORY + " text not null default '', "
            + COLUMN_TRENDING_MY_VALUE + " text not null default 'XXXX', "
            + COLUMN_TRENDING_COMMON_VALUE + " text not null default 'XXXX', "
            + COLUMN_TRENDING_USER_PROFILE_ID + " integer not null default 0, "
            + COLUMN_TRENDING_VOTE_COUNT + " integer not null default 0, "
            + COLUMN_TRENDING_COMMENT_COUNT + " integer not null default 0, "
            + COLUMN_TRENDING_IS_FEATURED + " integer not null default 0, "
            + COLUMN_TRENDING_WIKI + " text not null default '', "
            + COLUMN_TRENDING_WATCHING + " integer not null default 0, "
            + COLUMN_TRENDING_WATCH_COUNT + " integer not null default 0, "
            + COLUMN_TRENDING_CONTRIBUTOR + " text not null default '', "
            + COLUMN_TRENDING_CONTRIBUTOR_PIC_PATH + " text not null default '', "
            + COLUMN_TRENDING_CONTRIBUTOR_USER_ID + " integer not null default 0, "
            + COLUMN_TRENDING_CONTRIBUTOR_CREATE_DATE + " text not null default '', "
            + COLUMN_TRENDING_SUB_CAT_ID + " integer not null default 0, "
            + COLUMN_TRENDING_CAT_ID + " integer not null default 0, "
            + COLUMN_TRENDING_MY_VALUE_ENNEAGRAM + " text not null default 'XwX', "
            + COLUMN_TRENDING_VOTE_COUNT_ENNEAGRAM + " integer not null default 0, "
            + COLUMN_TRENDING_USER_PROFILE_ID_ENNEAGRAM + " integer not null default 0, "
            + COLUMN_TRENDING_SUB_CAT_IS_FIXED + " integer not null default 0, "
            + COLUMN_TRENDING_FEATURED_TITLE + " text not null default '', "
            + COLUMN_TRENDING_PROFILE_IMAGE_URL + " text not null default '', "
            + COLUMN_TRENDING_PROFILE_PERSONALITY_TYPE + " text not null default '', "
            + COLUMN_TRENDING_PROFILE_COMMENT_ACCESS + " integer not null default 1)";

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static MySQLiteHelper mInstance = null;

    /**
     * Private, so getInstance is the only way to build the helper. The null factory gives standard
     * cursors.
     */
    private MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs inside SQLiteOpenHelper's transaction. If either statement fails, neither table is
        // kept.
        db.execSQL(CREATE_TABLE_CAT);
        db.execSQL(CREATE_TABLE_TRENDING);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MySQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // IF EXISTS lets the drop succeed even when a table is missing from an older file.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRENDING);
        // Rebuilds both tables with the current CREATE statements, leaving them empty.
        onCreate(db);
    }

    public static MySQLiteHelper getInstance(Context context) {

        // Use the application context so an Activity's context is not leaked.
        if (mInstance == null) {
            // Only the first caller's context is used. Later calls ignore their argument and
            // return the same helper.
            mInstance = new MySQLiteHelper(context.getApplicationContext());
        }
        return mInstance;
    }
}
