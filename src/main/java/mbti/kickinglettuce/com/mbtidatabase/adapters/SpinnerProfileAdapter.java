package mbti.kickinglettuce.com.mbtidatabase.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter for the vote values of one type system: type 2 holds the four-letter types,
 * type 1 the enneagram types. Each entry shows in the given TextView layout.
 */
public class SpinnerProfileAdapter extends ArrayAdapter<String> {

    private static final String TAG = SpinnerProfileAdapter.class.getSimpleName();

    public SpinnerProfileAdapter(Context context, int resource, String[] items, int type) {
        super(context, resource, items);
        setDropDownViewResource(resource);
    }
}
