// Stand-in for the support library's Fragment: a platform android.app.Fragment whose callbacks hand on to the
// obfuscated names the app's fragments override, with the obfuscated getters they call.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends i {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        d(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        y();
    }

    @Override
    public void onPause() {
        super.onPause();
        z();
    }

    @Override
    public void onStop() {
        super.onStop();
        f();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        g();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        A();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    /** onCreate */
    public void a(Bundle savedInstanceState) {
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onActivityCreated */
    public void d(Bundle savedInstanceState) {
    }

    /** onResume */
    public void y() {
    }

    /** onPause */
    public void z() {
    }

    /** onStop */
    public void f() {
    }

    /** onDestroyView */
    public void g() {
    }

    /** onDestroy */
    public void A() {
    }

    /** onActivityResult */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    /** getActivity */
    public FragmentActivity m() {
        return (FragmentActivity) getActivity();
    }

    /** getContext */
    public Context k() {
        return getContext();
    }

    /** getResources */
    public Resources n() {
        return getResources();
    }

    /** getArguments */
    public Bundle i() {
        return getArguments();
    }

    /** setArguments */
    public void g(Bundle args) {
        setArguments(args);
    }

    /** getString */
    public String a(int resId) {
        return getString(resId);
    }

    /** startActivity */
    public void a(Intent intent) {
        startActivity(intent);
    }

    /** isAdded */
    public boolean r() {
        return isAdded();
    }

    /** getFragmentManager */
    public FragmentManager o() {
        android.app.FragmentManager manager = getFragmentManager();
        return manager == null ? null : new FragmentManager(manager);
    }
}
