/*
 * Drawer page for premium features. Creating its view records the current time under
 * "last_premium". Once the view exists, two status images are dimmed to 0.5 or shown at 0.8. They
 * go by whether any "widgets" entry is stored and whether a "wearmodel" key exists.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;

import java.util.HashSet;

public class PremiumFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come first, since prefs is created in the base class.
        super.onCreateView(inflater, container, savedInstanceState);
        SafeEditor ed = prefs.edit();
        ed.putLongSafe("last_premium", System.currentTimeMillis());
        ed.apply();
        return inflater.inflate(R.layout.fragment_premium, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is set by super.onViewCreated, so this has to follow that call.
        rootView.findViewById(R.id.widget_ok).setAlpha(prefs.getStringSet("widgets", new HashSet<String>()).size() > 0 ? 0.8f : 0.5f);
        rootView.findViewById(R.id.wear_ok).setAlpha(!prefs.contains("wearmodel") ? 0.5f : 0.8f);
    }
}
