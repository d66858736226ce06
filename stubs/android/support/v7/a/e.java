// Stand-in for the support library's compat activity (obfuscated name android.support.v7.a.e),
// as the app's activities call it; hands on to the framework's android.app.Activity, its action
// bar (through the stand-in a) and its android.app.FragmentManager (through the stand-in o).
package android.support.v7.a;

import android.app.Activity;
import android.support.v4.app.o;

@SuppressWarnings("deprecation")
public class e extends Activity {
    private a actionBar;

    /** The action bar stand-in for this activity. */
    public a h() {
        if (actionBar == null) {
            actionBar = new a(this);
        }
        return actionBar;
    }

    /** The fragment manager stand-in over this activity's framework fragment manager. */
    public o f() {
        return new o(getFragmentManager());
    }
}
