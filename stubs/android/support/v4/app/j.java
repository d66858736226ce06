// Stand-in for the support library's fragment (obfuscated name android.support.v4.app.j), as the
// app's fragments call it; hands on to the framework's android.app.Fragment.
//
// Each framework callback calls its letter-named counterpart, and each letter-named callback's
// default body runs the framework's own implementation (super.onX), so a subclass may override
// either name and call super: Fragment's own work runs exactly once and nothing recurses.
//   onCreateView       -> a(LayoutInflater, ViewGroup, Bundle)
//   onCreate           -> a(Bundle)
//   onActivityCreated  -> d(Bundle)
//   onResume           -> q()
//   onActivityResult   -> a(int, int, Intent)
//   onDestroyView      -> s()
//   onDestroy          -> b()
//   onDetach           -> c()
// (the last three are teardown steps only: none runs while the fragment is merely paused or hidden.)
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("deprecation")
public class j extends android.app.Fragment {

    // ---- framework callbacks, handed on to the letter names ----

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        d(savedInstanceState);
    }

    @Override
    public void onResume() {
        q();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        s();
    }

    @Override
    public void onDestroy() {
        b();
    }

    @Override
    public void onDetach() {
        c();
    }

    // ---- letter-named callbacks, defaulting to the framework's own work ----

    /** Creates the fragment's view; null (no view) by default. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** Fragment created. */
    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Host activity created and this fragment's view in place. */
    public void d(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /** Fragment resumed. */
    public void q() {
        super.onResume();
    }

    /** Result of an activity started with a(Intent, int). */
    public void a(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** The fragment's view is being removed. */
    public void s() {
        super.onDestroyView();
    }

    /** The fragment is being destroyed. */
    public void b() {
        super.onDestroy();
    }

    /** The fragment is being detached from its activity. */
    public void c() {
        super.onDetach();
    }

    // ---- accessors ----

    /** Starts an activity whose result comes back to a(int, int, Intent). */
    public void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /** The arguments given with g(Bundle), or null. */
    public Bundle g() {
        return getArguments();
    }

    /** Sets the arguments (before the fragment is added). */
    public void g(Bundle arguments) {
        setArguments(arguments);
    }

    /** The host activity, or null when not attached. */
    public Activity h() {
        return getActivity();
    }

    /** The host activity's resources. */
    public Resources i() {
        return getResources();
    }

    /** The view made by a(LayoutInflater, ViewGroup, Bundle), or null. */
    public View p() {
        return getView();
    }

    /** The fragment manager stand-in over the manager this fragment is in. */
    public o j() {
        return new o(getFragmentManager());
    }

    /** Whether the fragment is added, not hidden, and its view is attached and visible. */
    public boolean n() {
        return isVisible();
    }
}
