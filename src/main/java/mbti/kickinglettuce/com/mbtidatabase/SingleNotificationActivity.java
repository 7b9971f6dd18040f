/*
 * Shows a single notification. onCreate gives the toolbar a back arrow and a fixed title, hides
 * the sliding panel that comes with the layout, and places a SingleNotificationFragment in the
 * main frame. The home arrow finishes the activity.
 */
package mbti.kickinglettuce.com.mbtidatabase;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import mbti.kickinglettuce.com.mbtidatabase.fragments.SingleNotificationFragment;

/**
 * Screen for one notification, started with the Notification under Constants.KEY_NOTIFY_OBJ; the
 * fragment reads it from this activity's intent and finds its views through this activity.
 */
public class SingleNotificationActivity extends AppCompatActivity {
    private static final String TAG = SingleNotificationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout_no_drawer);

        Toolbar myToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        // The action bar title is emptied so that only the layout's own toolbarTitle text shows as
        // the heading.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.notify_single_title);

        SlidingUpPanelLayout slidingUpPanelLayout = findViewById(R.id.sliding_layout);
        // This screen does not use the layout's sliding panel, so the panel is hidden from the
        // start.
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // onCreate does not check savedInstanceState, so after recreation replace swaps any
        // restored fragment for a fresh one under the same tag.
        ft.replace(R.id.main_frag, new SingleNotificationFragment(), Constants.FRAGMENT_SINGLE_NOTIFICATION);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity rather than navigating to a parent, so the user
        // returns to whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
