/*
 * Shows who contributed a profile in a dialog: the contributor's name, a date and the
 * contributor's picture. onCreate only reads the profile and fills the views. For the date, the
 * contributor's own date is used when present, otherwise the profile's creation date, and the date
 * view is hidden when neither is present. The picture is loaded only when a path is given; without
 * one, the image view keeps what the layout sets. The close button is the only control.
 */
package mbti.kickinglettuce.com.mbtidatabase.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.squareup.picasso.Picasso;

import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.utility.CircularTransform;
import mbti.kickinglettuce.com.mbtidatabase.utility.DateConvert;

/**
 * Shows who added a profile and when, from the profile's contributor fields.
 */
public class PortraitCreditsDialog extends AppCompatDialog {
    private static final String TAG = PortraitCreditsDialog.class.getSimpleName();

    private final Context mContext;
    private final MbtiProfile mProfile;

    public PortraitCreditsDialog(Context context, MbtiProfile profile) {
        super(context);
        mContext = context;
        mProfile = profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_credits);
        setTitle(mContext.getString(R.string.credits));

        TextView tvContributor = findViewById(R.id.tvContributor);
        // browse_added_by is a format string, and the contributor name fills its argument.
        tvContributor.setText(mContext.getString(R.string.browse_added_by, mProfile.contributor));

        // The contributor's own date when the server sends one, else the profile's creation date.
        String date = mProfile.contributor_create_date != null ? mProfile.contributor_create_date : mProfile.create_date;
        TextView tvDate = findViewById(R.id.tvDate);
        // An empty string counts as no date, so the row disappears instead of showing blank text;
        // a present date goes through DateConvert.format, which returns the raw text if it does
        // not parse.
        if (date != null && date.length() > 0) {
            tvDate.setText(DateConvert.format(mContext, date));
        } else {
            tvDate.setVisibility(View.GONE);
        }

        ImageView ivContributor = findViewById(R.id.ivContributor);
        // Skipping an empty path avoids asking Picasso to load nothing. ic_nav_profile serves both
        // while loading and on error, and CircularTransform crops the loaded image to a circle.
        if (mProfile.contributor_pic_path != null && mProfile.contributor_pic_path.length() > 0) {
            Picasso.get().load(mProfile.contributor_pic_path)
                    .placeholder(R.drawable.ic_nav_profile)
                    .error(R.drawable.ic_nav_profile)
                    .transform(new CircularTransform())
                    .into(ivContributor);
        }

        Button bClose = findViewById(R.id.bClose);
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
