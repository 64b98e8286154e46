/*
 * Base class for the drawer fragments: it loads shared preferences and the host activity in
 * onCreateView and reports the first layout of the view to the activity through OnReadyListener.
 * Subclasses call super.onCreateView first, so prefs is ready, then inflate and return their own
 * view. onViewCreated registers a one-shot global layout listener that calls onReady. When the
 * view is destroyed, onDestroyView detaches background callbacks and empties the view tree.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;

public class BaseFragment extends Fragment implements View.OnClickListener {
    protected View rootView;
    protected SafePrefs prefs;
    protected Activity hostActivity;
    public View container;
    /**
     * Set in onCreateView from the activity, which must implement OnReadyListener or the cast
     * fails there.
     */
    private OnReadyListener readyListener;

    public BaseFragment() {
        getClass().getSimpleName();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The checkbox argument is not used; it only calls easyMode(null) on WelcomeActivity.instance2
     * when that is set.
     */
    protected void enableEasyMode(CompoundButton checkBox) {
        if (WelcomeActivity.instance2 != null)
            WelcomeActivity.instance2.easyMode(null);
    }

    /**
     * Depth first, clears each background's callback and then removes the children of each
     * ViewGroup once its children are done.
     */
    protected void recycleViews(View view) {
        if (view.getBackground() != null) view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleViews(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = view;
        // The listener removes itself on its first call, so onReady runs once per created view.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                readyListener.onReady();
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns null; subclasses return their own inflated view after calling this. hostActivity is
     * assigned inside the SafePrefs call, before readyListener is cast from the same activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = new SafePrefs(PreferenceManager.getDefaultSharedPreferences(hostActivity = getActivity()));
        readyListener = (OnReadyListener) getActivity();
        this.container = container;
        return null;
    }

    @Override
    public void onDestroyView() {
        try {
            // Only this fragment's own views: the next page's view may already be in the container.
            recycleViews(rootView);
            System.gc();
        } catch (Exception e) {

        }
        super.onDestroyView();
    }
}
