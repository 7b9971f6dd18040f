/*
 * Shows the about screen: it inflates a layout without a navigation drawer, hides that layout's
 * sliding panel, puts an AboutFragment into the main frame, and makes the toolbar's up arrow close
 * the activity.
 */
package mbti.kickinglettuce.com.mbtidatabase;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import mbti.kickinglettuce.com.mbtidatabase.fragments.AboutFragment;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout_no_drawer);

        setupActionBar();

        //hide the sliding panel
        SlidingUpPanelLayout slidingUpPanelLayout = findViewById(R.id.sliding_layout);
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace rather than add means that when onCreate runs again after recreation, the
        // restored fragment in main_frag is swapped out and no second copy stacks on top; the tag
        // lets other code find it with findFragmentByTag.
        ft.replace(R.id.main_frag, new AboutFragment(), Constants.FRAG_ABOUT);
        ft.commit();

    }

    private void setupActionBar() {
        Toolbar myToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);

        try {
            getSupportActionBar().setElevation(0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The built-in title is blanked so that only the custom toolbarTitle text view shows the
        // heading.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.about);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
