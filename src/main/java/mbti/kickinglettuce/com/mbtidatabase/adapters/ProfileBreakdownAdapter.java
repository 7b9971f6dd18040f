/*
 * Fills a list with one row per profile, showing its myValue next to its theCount. getView reuses
 * recycled rows through a ViewHolder kept in the row view's tag, and getProfileId maps a row
 * position back to the profile's id.
 */
package mbti.kickinglettuce.com.mbtidatabase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;

public class ProfileBreakdownAdapter extends ArrayAdapter<MbtiProfile> {

    private Context context;
    /**
     * This is the same list handed to ArrayAdapter, so getView's list.get and the inherited
     * getItem read the same items.
     */
    private List<MbtiProfile> list;

    public ProfileBreakdownAdapter(Context context, List<MbtiProfile> list) {
        super(context, 0, list);
        this.context = context;
        this.list = list;
    }

    // holds the views
    static class ViewHolder {
        TextView tvValue;
        TextView tvCount;
    }

    public int getProfileId(int pos) {
        return getItem(pos).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated once and its views are cached in its tag; a recycled row skips
        // both the inflate and the lookups.
        if (convertView == null) {

            // get the view to inflate, then the tv objects
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_profile_breakdown, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvValue = convertView.findViewById(R.id.tvProfile);
            viewHolder.tvCount = convertView.findViewById(R.id.tvProfileType);

            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        // fill in the data
        MbtiProfile profile = list.get(position);
        viewHolder.tvValue.setText(profile.myValue);
        // theCount goes through String.valueOf because setText with an int would treat it as a
        // string resource id.
        viewHolder.tvCount.setText(String.valueOf(profile.theCount));

        return convertView;
    }
}
