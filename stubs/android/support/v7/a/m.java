// Stand-in for the support library's compat dialog (obfuscated name android.support.v7.a.m), as
// the app's dialogs extend it; hands on to the framework's android.app.Dialog.
package android.support.v7.a;

import android.app.Dialog;
import android.content.Context;

public class m extends Dialog {
    public m(Context context) {
        super(context);
    }
}
