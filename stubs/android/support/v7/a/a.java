// Stand-in for the support library's action bar (obfuscated name android.support.v7.a.a), as the
// app's activities call it; hands on to the framework's android.app.ActionBar, or to
// Activity.setTitle when the window has no action bar.
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;

public class a {
    private final Activity activity;

    a(Activity activity) {
        this.activity = activity;
    }

    /** Sets the title shown in the action bar (the activity's title when there is no bar). */
    public void a(CharSequence title) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setTitle(title);
        } else {
            activity.setTitle(title);
        }
    }

    /** Shows or hides the home-as-up affordance; without an action bar there is nothing to show. */
    public void a(boolean showHomeAsUp) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }
}
