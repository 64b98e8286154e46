package dyna.logix.bookmarkbubbles.tasker;

import android.content.Context;
import android.content.Intent;

/**
 * Title of a plug-in edit screen on hosts older than API 11: the host's breadcrumb extra followed
 * by this screen's own crumb.
 */
public final class BreadCrumber {

    private BreadCrumber() {
    }

    public static CharSequence generateBreadcrumb(Context context, Intent intent, String currentCrumb) {
        String breadcrumb = intent == null ? null : intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
        if (breadcrumb == null || breadcrumb.length() == 0)
            return currentCrumb;
        return breadcrumb + " > " + currentCrumb;
    }
}
