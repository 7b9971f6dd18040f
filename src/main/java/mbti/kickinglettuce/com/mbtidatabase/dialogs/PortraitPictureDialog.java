/*
 * Shows a profile's image large with the profile name under it, loaded by Picasso from
 * profile_image_url with ic_nav_profile as placeholder and error image; tapping the picture closes
 * the dialog.
 */
package mbti.kickinglettuce.com.mbtidatabase.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.squareup.picasso.Picasso;

import mbti.kickinglettuce.com.mbtidatabase.R;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;

/**
 * Shows a profile's picture large, with the profile's name under it.
 */
public class PortraitPictureDialog extends AppCompatDialog {

    private static final String TAG = PortraitPictureDialog.class.getSimpleName();

    private final MbtiProfile p;

    public PortraitPictureDialog(Context context, MbtiProfile p) {
        super(context);
        this.p = p;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_portrait_picture);

        TextView tvName = findViewById(R.id.tvPictureName);
        tvName.setText(p.mbti_profile);

        ImageView ivPicture = findViewById(R.id.ivPicture);
        // Picasso's load throws for an empty path. The catch prints the trace and leaves the image
        // view as laid out, so the name and the tap-to-close still work.
        try {
            Picasso.get()
                    .load(p.profile_image_url)
                    .placeholder(R.drawable.ic_nav_profile)
                    .error(R.drawable.ic_nav_profile)
                    .into(ivPicture);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The image itself is the only close control in this dialog.
        ivPicture.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dismiss();
            }
        });
    }
}
