// Stand-in for the support library's android.support.v7.app.AlertDialog and its Builder, with the
// obfuscated member names the app's fragments call: the same dialog and builder as the stand-in
// android.support.v7.a.d, which hands on to the framework's android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends android.support.v7.a.d {

    protected AlertDialog(Context context) {
        super(context);
    }

    /** Builder: d.a's settings, applied to a new AlertDialog on b(). */
    public static class Builder extends android.support.v7.a.d.a {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public AlertDialog b() {
            return apply(new AlertDialog(context));
        }
    }
}
