// Stand-in for the support library's fragment manager (obfuscated name android.support.v4.app.o),
// as the app's activities and fragments call it; hands on to the framework's
// android.app.FragmentManager.
package android.support.v4.app;

import android.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class o {
    private final FragmentManager manager;

    public o(FragmentManager manager) {
        this.manager = manager;
    }

    /** Begins a transaction. */
    public q a() {
        return new q(manager.beginTransaction());
    }

    /** The fragments currently added to this manager (hidden ones included) that are stand-in fragments. */
    public List<j> e() {
        List<j> fragments = new ArrayList<j>();
        for (android.app.Fragment fragment : manager.getFragments()) {
            if (fragment instanceof j) {
                fragments.add((j) fragment);
            }
        }
        return fragments;
    }

    /** Pops the top back stack entry (asynchronously, as the framework does). */
    public void c() {
        manager.popBackStack();
    }
}
