package mbti.kickinglettuce.com.mbtidatabase;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.IOException;
import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;

import retrofit2.Call;

/**
 * Adds live server matches to search suggestions, each with a downloaded category icon.
 */
public class MyCustomSuggestionProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "mbti.kickinglettuce.com.mbtidatabase.MyCustomSuggestionProvider";
    /**
     * Saves recent queries only, with no second line.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    private static final String[] COLUMN_NAMES = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_QUERY,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION
    };

    /**
     * setupSuggestions must run in the constructor, before the base query is used.
     */
    public MyCustomSuggestionProvider(){
        setupSuggestions(AUTHORITY, MODE);
    }

    /**
     * Called on a worker thread, so the blocking network call and image download below are allowed
     * here.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Recent suggestions from the base provider
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

        // selectionArgs will be the query input by the user
        String userQuery = selectionArgs[0];

        // Queries shorter than three characters return only recent history, which avoids server
        // calls on every key press.
        if (userQuery == null || userQuery.length() < 3) {
            return cursor;
        }

        //Create a new cursor and add hits from the server search for the user query
        MatrixCursor matrixCursor = new MatrixCursor(COLUMN_NAMES);
        // Once the server is asked, the recent-history cursor is closed and only server hits are
        // returned.
        cursor.close();
        final Call<List<MbtiProfile>> call = RestClient.get(getContext())
                .getCustomSearch(userQuery, PrefsActivity.getLoggedInUserId(getContext()));
        List<MbtiProfile> profiles;
        try {
            profiles = call.execute().body();
            // A null body, as on an error reply, gives an empty cursor like a network failure.
            if (profiles == null) {
                return matrixCursor;
            }
            for(MbtiProfile profile: profiles) {

                //Attempt to add the icon to our own cursor
                String category_uri = "https://www.typesite.example/category_images/" + profile.category + "_white.png";

                // Blocks until the icon is cached as a file, so the suggestion icon can be a file
                // URI.
                FutureTarget<File> futureTarget =
                        Glide.with(getContext().getApplicationContext())
                                .load(category_uri)
                                .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

                File imageFile = null;
                try {
                    imageFile = futureTarget.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the download failed imageFile is null and the row has no icon.
                Uri myCategory_uri = (imageFile == null) ? null : Uri.fromFile(imageFile);
                matrixCursor.addRow(new Object[] {
                        profile.id,
                        profile.mbti_profile, //text_1
                        profile.subcategory, //text_2
                        profile.mbti_profile,  //What gets sent back to the SearchableActivity
                        profile.mbti_profile,  //intentData value for the next intent
                        profile.id,
                        myCategory_uri,
                        Intent.ACTION_VIEW
                });
            }
        } catch (IOException e) {
            // A network failure returns the cursor with any rows added before it, and an empty
            // cursor when none were.
            e.printStackTrace();
        }

        //Return our own cursor to the search suggestions
        return matrixCursor;

    }
}
