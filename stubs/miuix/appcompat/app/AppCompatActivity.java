// Stand-in for the vendor UI library's miuix.appcompat.app.AppCompatActivity: an androidx FragmentActivity.
package miuix.appcompat.app;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    /** The panel that holds the activity's content. */
    public View getPanel() {
        return findViewById(android.R.id.content);
    }
}
