/*
 * Lists a category's subcategories in a RecyclerView. Rows with id 0 are group headers that show
 * group_name; every other row is a subcategory with its name, an optional description and optional
 * top profiles. Tapping a subcategory row hands it to OnSubcategorySelectedListener. The row's
 * menu button, shown only to logged-in users, opens a popup whose items MenuHelper enables from
 * the subcategory's edit lock: report it, rename it, or move it to another group. A move tells
 * OnUpdateGroupingListener once the server accepts it; a rename edits the shared list item in
 * place.
 */
package mbti.kickinglettuce.com.mbtidatabase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mbti.kickinglettuce.com.mbtidatabase.PrefsActivity;
import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.EditProfileNameDialog;
import mbti.kickinglettuce.com.mbtidatabase.dialogs.ReportChoiceDialog;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnSubcategorySelectedListener;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.model.SubCategory;
import mbti.kickinglettuce.com.mbtidatabase.rest.ErrorUtils;
import mbti.kickinglettuce.com.mbtidatabase.rest.RestClient;
import mbti.kickinglettuce.com.mbtidatabase.utility.MenuHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A category's subcategories: group header rows (id 0, group_name as label) and subcategory rows.
 * A tap opens the subcategory; the row menu renames it, moves it to another group or reports it.
 */
public class SubCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Told which subcategory changed group, so the list reloads and scrolls to it.
     */
    public interface OnUpdateGroupingListener {
        /**
         * Called only after the server accepted the move; subCatId is the id of the subcategory
         * that was moved.
         */
        void onUpdateGroup(int subCatId);
    }

    /**
     * These two values are returned by getItemViewType and tested again in onCreateViewHolder to
     * pick the layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SUBCATEGORY = 1;
    private final String TAG = SubCategoryAdapter.class.getSimpleName();

    /**
     * Public and held by reference, so the caller may change it but must then notify the adapter.
     * getItemCount treats a null list as empty.
     */
    public List<SubCategory> mList;
    private final Context mContext;
    private final OnUpdateGroupingListener mGroupCallback;
    private final OnSubcategorySelectedListener mCallback;

    /**
     * groupList holds the header labels (the rows with id 0 carry the same ones), so the group
     * choice is read from the rows.
     */
    public SubCategoryAdapter(Context context, List<SubCategory> list, List<String> groupList,
                              OnUpdateGroupingListener groupListener, OnSubcategorySelectedListener callback) {
        mContext = context;
        mList = list;
        mGroupCallback = groupListener;
        mCallback = callback;
    }

    @Override
    public int getItemViewType(int position) {
        // Only id 0 marks a header; any other id is treated as a subcategory row.
        return getItem(position).id == 0 ? TYPE_HEADER : TYPE_SUBCATEGORY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new ViewHolderHeader(LayoutInflater.from(mContext).inflate(R.layout.row_subcategory_list_divider, parent, false));
        }
        return new ViewHolderSubCategory(LayoutInflater.from(mContext).inflate(R.layout.row_subcategory_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SubCategory sc = getItem(position);
        // Header rows only show the group label and have no menu or click handling.
        if (holder instanceof ViewHolderHeader) {
            ((ViewHolderHeader) holder).title.setText(sc.group_name);
            return;
        }
        ViewHolderSubCategory h = (ViewHolderSubCategory) holder;
        h.name.setText(sc.subcategory);
        setOptionalText(h.description, sc.description);
        setOptionalText(h.topProfiles, sc.top_profiles);
        // Visibility is set on every bind, so a recycled row never keeps a menu button after the
        // user has logged out.
        h.popUpButton.setVisibility(PrefsActivity.getUserLoggedInStatus(mContext) ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the text only when it is non-null and non-empty. Visibility is set both ways so a
     * recycled row does not keep the state of an earlier item; for example, a description of ""
     * hides the view.
     */
    private void setOptionalText(TextView tv, String text) {
        tv.setText(text);
        tv.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return (null == mList ? 0 : mList.size());
    }

    public SubCategory getItem(int position) {
        return mList.get(position);
    }

    public class ViewHolderHeader extends RecyclerView.ViewHolder {
        private final TextView title;

        ViewHolderHeader(View v) {
            super(v);
            title = v.findViewById(R.id.tvText);
        }
    }

    /**
     * One listener serves both the whole row and the menu button, and onClick tells them apart by
     * view id.
     */
    public class ViewHolderSubCategory extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView name;
        private final TextView description;
        private final TextView topProfiles;
        private final ImageButton popUpButton;

        ViewHolderSubCategory(View v) {
            super(v);
            name = v.findViewById(R.id.tvSubcat);
            description = v.findViewById(R.id.tvDescription);
            topProfiles = v.findViewById(R.id.tvTopProfiles);
            popUpButton = v.findViewById(R.id.ibPopUp);
            popUpButton.setOnClickListener(this);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int pos = getAdapterPosition();
            // A tap while the list is updated has no position and is ignored.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // The row is read at the moment of the click. Any click not coming from the menu
            // button counts as a tap on the row.
            final SubCategory sc = getItem(pos);
            if (v.getId() != R.id.ibPopUp) {
                mCallback.onSubcategorySelected(pos, sc);
                return;
            }
            // pos is captured when the menu opens, so a later rename redraws that same index.
            PopupMenu popup = new PopupMenu(mContext, v);
            popup.inflate(R.menu.pop_up_edit);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.reportAs) {
                        new ReportChoiceDialog(mContext, "subcat", sc.id).show();
                    } else if (id == R.id.editItem) {
                        renameSubcategory(sc, pos);
                    } else if (id == R.id.changeGroup) {
                        changeGroup(sc);
                    } else {
                        // Returning false for other items lets the popup treat them as unhandled.
                        return false;
                    }
                    return true;
                }
            });
            // The subcategory's lock stands in for a profile's, so MenuHelper decides.
            MbtiProfile lock = new MbtiProfile();
            lock.subcategory_edit_lock = sc.edit_lock;
            MenuHelper mh = new MenuHelper(mContext);
            mh.setProfile(lock);
            Menu menu = popup.getMenu();
            // Every item is hidden first, so only the three items below can ever show. Report
            // follows canShowReport; rename and change group both follow canShowModification.
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
            menu.findItem(R.id.reportAs).setVisible(mh.canShowReport());
            menu.findItem(R.id.editItem).setVisible(mh.canShowModification());
            menu.findItem(R.id.changeGroup).setVisible(mh.canShowModification());
            popup.show();
        }
    }

    /**
     * The name dialog, sending the subcategory's new name.
     */
    private void renameSubcategory(final SubCategory sc, final int position) {
        // The profile and listener are passed as null. That works because getText, send and
        // onSaved, the only base methods that read them, are all overridden here.
        new EditProfileNameDialog(mContext, null, null) {
            {
                // This instance initializer runs right after the base constructor, so errors from
                // this dialog are logged under the adapter's name.
                TAG = SubCategoryAdapter.class.getSimpleName();
            }

            @Override
            protected String getText() {
                return sc.subcategory;
            }

            @Override
            protected Call<Boolean> send(String name) {
                return RestClient.get(mContext).updateSubcategory(sc.id, name, PrefsActivity.getLoggedInUserId(mContext));
            }

            @Override
            protected void onSaved(String name) {
                // Runs only after a successful response. It changes the shared list item in place
                // and redraws just that row.
                sc.subcategory = name;
                notifyItemChanged(position);
            }
        }.show();
    }

    /**
     * Picks one of the category's groups (the header labels), or, where the category lets users
     * add groups or for moderators, a typed new one, then sends it.
     */
    private void changeGroup(final SubCategory sc) {
        final String everythingElse = mContext.getString(R.string.everything_else);
        final List<String> groups = new ArrayList<>();
        // Groups are collected from the header rows in list order, so the spinner offers exactly
        // the headers shown. For example, headers "A" and "B" give the choices A, B.
        for (SubCategory s : mList) {
            if (s.id == 0) {
                groups.add(s.group_name);
            }
        }
        final AppCompatDialog dialog = new AppCompatDialog(mContext);
        dialog.setContentView(R.layout.dialog_change_group);
        dialog.setTitle(R.string.change_group);
        final Spinner spGroup = dialog.findViewById(R.id.spGroup);
        SpinnerTrendingAdapter adapter = new SpinnerTrendingAdapter(mContext, R.layout.spinner_textview, groups, 3);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGroup.setAdapter(adapter);
        final EditText etGrouping = dialog.findViewById(R.id.etGrouping);
        // The field for typing a new group is made visible only when the category allows adding
        // groups (category_add_groups 1) or the user is a moderator.
        if (sc.category_add_groups == 1 || PrefsActivity.getIsMod(mContext)) {
            etGrouping.setVisibility(View.VISIBLE);
        }
        dialog.findViewById(R.id.bClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.bSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A typed group wins; the catch-all label stands for the empty group.
                String group = etGrouping.getText().toString().trim();
                // With nothing typed and no spinner selection, group stays "", which is the empty
                // group.
                if (group.length() == 0 && spGroup.getSelectedItem() != null) {
                    group = spGroup.getSelectedItem().toString();
                    if (group.equals(everythingElse)) {
                        group = "";
                    }
                }
                // Choosing the current group sends nothing. For example, a subcategory in "A" with
                // "A" picked shows a toast, and so does one whose group_name is "" when the
                // catch-all label is picked.
                if (group.equals(sc.group_name)) {
                    Toast.makeText(mContext, R.string.browse_same_group, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog stays open until the call succeeds, so after an error the choice is
                // still there to submit again.
                RestClient.get(mContext).updateSubcategoryGrouping(sc.id, group, PrefsActivity.getLoggedInUserId(mContext))
                        .enqueue(new Callback<Boolean>() {
                            @Override
                            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                                if (response.isSuccessful()) {
                                    dialog.dismiss();
                                    // Nothing is changed locally; the listener is expected to
                                    // reload the list and scroll to this id.
                                    mGroupCallback.onUpdateGroup(sc.id);
                                } else {
                                    ErrorUtils.handleError(response, mContext, TAG);
                                }
                            }

                            @Override
                            public void onFailure(Call<Boolean> call, Throwable t) {
                                ErrorUtils.handleFailure(t, mContext, null, TAG);
                            }
                        });
            }
        });
        dialog.show();
    }
}
