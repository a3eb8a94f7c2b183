package android.support.v4.b;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Bridge for the shrunk name of the support library's Fragment: the real lifecycle calls are
 * handed to the shrunk hooks, onCreateView to a(...) and onStop to s().
 */
public class r extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /**
     * Builds the fragment's view. The base has no view, like Fragment.onCreateView.
     */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onStop() {
        super.onStop();
        s();
    }

    /**
     * Called when the fragment stops. The base does nothing.
     */
    public void s() {
    }

    /**
     * The activity the fragment is attached to, or null when detached.
     */
    public final FragmentActivity i() {
        return getActivity();
    }

    public final Resources j() {
        return getResources();
    }

    public void a(Intent intent) {
        startActivity(intent);
    }
}
