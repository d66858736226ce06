// Stand-in for the support library's fragment transaction (obfuscated name
// android.support.v4.app.q), as the app's activities call it; hands on to the framework's
// android.app.FragmentTransaction.
package android.support.v4.app;

import android.app.FragmentTransaction;

@SuppressWarnings("deprecation")
public class q {
    private final FragmentTransaction transaction;

    q(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** Adds the fragment to the container view with this id. */
    public q a(int containerViewId, j fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    /** Hides the fragment. */
    public q b(j fragment) {
        transaction.hide(fragment);
        return this;
    }

    /** Shows the fragment. */
    public q c(j fragment) {
        transaction.show(fragment);
        return this;
    }

    /** Commits the transaction; it runs on the main thread afterwards, as the framework's does. */
    public int a() {
        return transaction.commit();
    }
}
