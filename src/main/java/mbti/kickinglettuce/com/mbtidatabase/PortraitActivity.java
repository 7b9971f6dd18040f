package mbti.kickinglettuce.com.mbtidatabase;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import mbti.kickinglettuce.com.mbtidatabase.fragments.PortraitFragment;
import mbti.kickinglettuce.com.mbtidatabase.interfaces.OnSnackBarShowListener;
import mbti.kickinglettuce.com.mbtidatabase.model.MbtiProfile;
import mbti.kickinglettuce.com.mbtidatabase.utility.SignInHelper;

/**
 * Profile screen: hosts PortraitFragment for the MbtiProfile in the "profileObj" extra under a
 * toolbar with an up button. The fragment handles the options menu items and sets the result;
 * the sliding panel holds the reply list that openPanel() shows.
 */
public class PortraitActivity extends AppCompatActivity implements OnSnackBarShowListener {

    private static final String TAG = PortraitActivity.class.getSimpleName();

    /**
     * The shown screen's reply panel, so the fragment can open it through openPanel().
     */
    private static SlidingUpPanelLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout_no_drawer);

        Toolbar myToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MbtiProfile p = (MbtiProfile) getIntent().getSerializableExtra("profileObj");
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        if (p != null) {
            toolbarTitle.setText(p.subcategory);
        }

        // The panel stays hidden until a comment's replies are loaded into it.
        mLayout = findViewById(R.id.sliding_layout);
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_frag, new PortraitFragment(), Constants.FRAG_PROFILE);
            ft.commit();
        }
    }

    /**
     * Opens the reply panel of the profile screen on display.
     */
    public static void openPanel() {
        if (mLayout != null) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_portrait, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open reply panel before it closes the screen.
        if (mLayout != null && mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mLayout == findViewById(R.id.sliding_layout)) {
            mLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void showSnackbar(String message, boolean showAction) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.main_frag), message, Snackbar.LENGTH_LONG);
        if (showAction) {
            snackbar.setAction(R.string.snackbar_sign_in, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignInHelper.signIn(PortraitActivity.this, null);
                }
            });
        }
        snackbar.show();
    }
}
