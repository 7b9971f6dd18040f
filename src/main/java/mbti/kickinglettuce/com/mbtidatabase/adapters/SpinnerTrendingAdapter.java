package mbti.kickinglettuce.com.mbtidatabase.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter for plain text choices (types, sort orders, groups, boards, sections). Each entry
 * shows in the given TextView layout; type is the spinner's kind as its caller passes it (1 or 3).
 */
public class SpinnerTrendingAdapter extends ArrayAdapter<String> {

    private static final String TAG = SpinnerTrendingAdapter.class.getSimpleName();

    private final int type;

    public SpinnerTrendingAdapter(Context context, int resource, String[] items, int type) {
        super(context, resource, items);
        this.type = type;
    }

    public SpinnerTrendingAdapter(Context context, int resource, List<String> items, int type) {
        super(context, resource, items);
        this.type = type;
    }
}
