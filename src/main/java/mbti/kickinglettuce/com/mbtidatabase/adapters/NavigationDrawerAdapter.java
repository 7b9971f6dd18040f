/*
 * Fills the navigation drawer list with Category items drawn as three kinds of row: a divider, a
 * header for items whose id is -1, and a normal entry with an icon. Row kinds and icons depend on
 * a fixed layout of the list: home at position 0, and the last slots for upgrade, settings and
 * about, with the divider set by whether ads can be shown. getView inflates a layout only when no
 * view is passed in to reuse, keeps the looked-up child views in a ViewHolder tag, and then binds
 * text and an icon for the position.
 */
package mbti.kickinglettuce.com.mbtidatabase.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Picasso;

import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.model.Category;
import mbti.kickinglettuce.com.mbtidatabase.utility.BillingHelper;
import mbti.kickinglettuce.com.mbtidatabase.utility.CircularTransform;

public class NavigationDrawerAdapter extends ArrayAdapter<Category> {
    private final Context context;
    private final List<Category> list;
    /**
     * Holds the child views looked up at inflation so reused rows skip findViewById. A divider
     * row's holder has both fields null.
     */
    private static class ViewHolder {
        ImageView iv;
        TextView tv;
    }

    public NavigationDrawerAdapter(Context context, List<Category> list) {
        super(context, R.layout.row_drawer_layout, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public int getViewTypeCount() {
        // Three row kinds, matching the values getItemViewType returns: 0 for the divider, 1 for a
        // normal entry, 2 for a header.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Category item = getItem(position);
        int removeThree = 3;
        int removeFour = 4;
        // The divider sits four slots from the end when ads can be shown and three from the end
        // otherwise. For example, with 10 items it is at position 6 with ads and at 7 without.
        int dividerPosition = (BillingHelper.canShowAds(getContext())) ? list.size() - removeFour : list.size() - removeThree;
        if (position == dividerPosition) {
            return 0;
        } else if (item != null && item.id == -1) {
            return 2;
        }
        return 1;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {


        // The context given to the constructor must be an Activity, since it is cast here.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        View view;
        ViewHolder holder;

        // The layout is chosen only when a new view is inflated. A view passed in for reuse is
        // taken to be of the same kind, since the list reuses views by the type from
        // getItemViewType.
        if (convertView == null) {
            holder = new ViewHolder();

            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    // divider
                    view = inflater.inflate(R.layout.nav_divider, parent, false);
                    view.setOnClickListener(null);
                    view.setTag(holder);
                    break;
                case 2:
                    // header
                    view = inflater.inflate(R.layout.row_drawer_layout_header, parent, false);
                    holder.tv = view.findViewById(R.id.tvHeaderItem);
                    view.setOnClickListener(null);
                    view.setTag(holder);
                    break;
                default:
                    // the rest
                    view = inflater.inflate(R.layout.row_drawer_layout, parent, false);
                    holder.tv = view.findViewById(R.id.tvNavItem);
                    holder.iv = view.findViewById(R.id.navIcon);
                    view.setTag(holder);
                    break;
            }
        } else {
            // recycle existing view if passed as parameter
            // This will save memory and time on Android
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Text is bound for both headers and normal entries; a divider's holder has no tv, so it
        // is skipped.
        int type = getItemViewType(position);
        Category model = getItem(position);

        if (holder.tv != null && model != null) {
            holder.tv.setText(model.category);
        }

        if (type == 1) {
            // Icons are picked by fixed position: 0 is home and the last three slots are upgrade,
            // settings and about; everything else is a category loaded by id. A load still pending
            // for a recycled category row is cancelled first.
            Picasso.get().cancelRequest(holder.iv);
            if (position == 0) {

                // image for home
                holder.iv.setImageResource(R.drawable.ic_nav_home);

            } else if ((position == (list.size() - 3) && (PrefsActivity.getShowUpgrade(getContext())))) {

                // image for upgrade
                holder.iv.setImageResource(R.drawable.ic_nav_upgrade);

            } else if (position == list.size() - 2) {

                // image for settings
                holder.iv.setImageResource(R.drawable.ic_nav_settings);

            } else if (position == list.size() - 1) {

                // image for about
                holder.iv.setImageResource(R.drawable.ic_nav_about);

            } else {

                // image for profile categories
                if (holder.iv != null && model != null) {
                    // Category icons are fetched by the category's id, not by its name, and are
                    // cropped to a circle.
                    String path = "https://www.personality-database.com/category_images/" + model.id + ".png";

                    Picasso.get().load(path)
                            .placeholder(R.drawable.ic_nav_profile)
                            .error(R.drawable.ic_nav_profile)
                            .transform(new CircularTransform()).into(holder.iv);
                }
            }
        } else if (type == 2) {
            // The header text was already set by the general binding above; this sets it again.
            if (model != null && holder.tv != null) {
                holder.tv.setText(model.category);
            }
        }

        return view;
    }
}
