// Stand-in for the support library's android.support.v4.app.Fragment, which the app's fragments
// extend with both standard and letter-named members; it is the letter-named stand-in j (which
// hands on to the framework's android.app.Fragment), so a Fragment can be handed on as a j.
package android.support.v4.app;

public class Fragment extends j {
}
