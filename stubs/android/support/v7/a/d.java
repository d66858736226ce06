// Stand-in for the support library's alert dialog (obfuscated name android.support.v7.a.d) and its
// builder d.a, as the app's activities call them; hands on to the framework's
// android.app.AlertDialog (title, message, positive/negative/neutral buttons, cancelable).
package android.support.v7.a;

import android.content.Context;
import android.content.DialogInterface;

public class d extends android.app.AlertDialog {

    protected d(Context context) {
        super(context);
    }

    /** Builder: collects the settings and applies them to a new d on b(). */
    public static class a {
        protected final Context context;
        private CharSequence title;
        private CharSequence message;
        private boolean cancelable = true;
        private CharSequence positiveText, negativeText, neutralText;
        private DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;

        public a(Context context) {
            this.context = context;
        }

        /** Title. */
        public a a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Whether back (and a touch outside) cancels the dialog. */
        public a a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Positive button. */
        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        /** Negative button. */
        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /** Neutral button. */
        public a c(CharSequence text, DialogInterface.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
            return this;
        }

        /** Creates the dialog (not yet shown). */
        public d b() {
            return apply(new d(context));
        }

        /** Gives the dialog the collected settings. */
        protected <T extends d> T apply(T dialog) {
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (neutralText != null) {
                dialog.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
            }
            dialog.setCancelable(cancelable);
            if (cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            return dialog;
        }
    }
}
