/*
 * Shows a single-mode app list whose entries come from the "phone_apps" preference set, with an
 * options menu inflated from the add_phone_app resource.
 */
package dyna.logix.bookmarkbubbles;

import android.os.Bundle;
import android.view.Menu;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ListPhoneAppsActivity extends ListAppsActivity {
    private SafePrefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so prefs is already set if the base class calls
        // getIconPackApps during creation.
        prefs = SafePrefs.ofApp(this);
        super.onCreate(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;

        getMenuInflater().inflate(R.menu.add_phone_app, menu);

        return true;
    }

    @Override
    protected List<String> getIconPackApps() {
        List<String> res = new LinkedList<>();
        Set<String> appNicks = prefs.getStringSet("phone_apps", new HashSet<>());
        for (String prefAppNick : appNicks) {
            // entries starting with '!' mark apps to list
            if (prefAppNick.charAt(0) == '!') {
                // For example, entry "!maps" with stored "pn_!maps" value "p" becomes
                // "app:p:maps"; the lookup key keeps the '!' but the output drops it.
                String pn = prefs.getString("pn_" + prefAppNick, null);
                String appPref = prefAppNick.substring(1);
                res.add("app:" + pn + ":" + appPref);
            }
        }
        return res;
    }

    @Override
    protected boolean isSingleMode(){return true;}

}
