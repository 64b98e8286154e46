/*
 * Checks how the apps widget is drawn: placeAppsWidget creates a widget through the shadow
 * AppWidgetManager, waits for the provider's refresh to end, stores bubbles for it and sends an
 * options-changed broadcast with a 200dp size so the provider draws the bubble row. The drawn
 * views are read back from the shadow manager, and drawable() gives the resource each bubble image
 * was created from. MyWidgetProvider.activeRefresh is static, so it is cleared before each test
 * and polled until null to know a refresh is over.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** A large portrait screen, so the launcher draws the bubbles from resources, not provider images. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1500dp-h2000dp-mdpi")
public class WidgetTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** The launcher places an apps widget holding these bubbles and sizes it 200dp square; returns the drawn bubbles. */
    ViewGroup placeAppsWidget(int[] id, int bubbles) throws Exception {
        // Opens the bookmark database and runs one count before the widget exists.
        new BookmarkDatabase(app).countBookmarks(0);
        // The widget starts on the placeholder layout widget_wait; the array slot hands its id
        // back to the caller.
        id[0] = widgets.createWidget(MyAppsWidgetProvider.class, R.layout.widget_wait);
        // Bubbles are inserted only after the refresh started by creating the widget has ended.
        waitFor(() -> MyWidgetProvider.activeRefresh == null);
        BookmarkDatabase db = new BookmarkDatabase(app);
        // Bubble i links to the package com.a<i>, takes 2 and 3 in turn as its second argument and
        // i as its third.
        for (int i = 0; i < bubbles; i++) db.insertBookmark(new Bookmark("app:com.a" + i + ":com.a.Main", 2 + i % 2, i, id[0]));
        db.close();
        // Minimum and maximum width and height are all 200, so the widget gets one fixed size.
        Bundle size = new Bundle();
        for (String key : new String[]{AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT}) size.putInt(key, 200);
        // The broadcast is aimed at MyAppsWidgetProvider by component and carries the widget id
        // and the size bundle.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(app, MyAppsWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id[0]).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size));
        // The bubbles container appears only once the provider has replaced the placeholder
        // layout.
        waitFor(() -> widgets.getViewFor(id[0]).findViewById(R.id.bubbles) != null);
        return widgets.getViewFor(id[0]).findViewById(R.id.bubbles);
    }

    static int drawable(ViewGroup bubbles, int index) {
        ImageView bubble = bubbles.getChildAt(index).findViewById(R.id.bubble);
        // The shadow records the resource id a drawable was created from, so bubble images are
        // told apart without comparing bitmaps.
        return shadowOf(bubble.getDrawable()).getCreatedFromResId();
    }

    /** Each test is a fresh process: no widget refresh left over from an earlier test. */
    @Before
    public void freshProcess() {
        MyWidgetProvider.activeRefresh = null;
    }

    @Test
    public void appsWidgetDrawsItsBubblesFromTheBookmarkStore() throws Exception {
        int[] id = new int[1];
        ViewGroup bubbles = placeAppsWidget(id, 2);
        // two bubbles from the store, then the edit pencil
        assertEquals(3, bubbles.getChildCount());
        assertEquals(android.R.drawable.ic_menu_edit, drawable(bubbles, 2));
        // The "widgets" pref set holds the new widget id and nothing else.
        assertEquals("[" + id[0] + "]", SafePrefs.ofDefault(app).getStringSet("widgets", null).toString());
        // its taps are broadcasts the system accepts from API 31 on: immutable
        PendingIntent edit = PendingIntent.getBroadcast(app, 0, new Intent(app, MyAppsWidgetProvider.class)
                .setAction("edithit<>" + id[0] + "<>" + id[0]), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // FLAG_NO_CREATE returns null unless the provider already made a matching broadcast for
        // the action "edithit<>id<>id", so a non-null result shows the tap target exists.
        assertNotNull(edit);
        assertTrue(shadowOf(edit).isImmutable());
    }

    @Test
    public void freeUserPastFiveBubblesGetsTheBuyBubbleUnlessTheHiddenLicenceSaysExpired() throws Exception {
        int[] id = new int[1];
        ViewGroup bubbles = placeAppsWidget(id, 6);
        // Six bubbles, the buy bubble and the pencil make 8 views, and the buy drawable must
        // appear exactly once.
        assertEquals(8, bubbles.getChildCount());
        int buy = 0;
        for (int i = 0; i < 8; i++) if (drawable(bubbles, i) == R.drawable.go_pro_apps) buy++;
        assertEquals(1, buy);

        // These two stored values are what the test name calls the hidden licence saying expired;
        // the update then runs directly on the provider with the widget id negated.
        SafePrefs.ofDefault(app).edit().putInt("fajta", 1).putLong("delete", 1500000000000L).commit();
        new MyAppsWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{-id[0]});
        // With them set the buy bubble is gone: six bubbles plus the pencil make 7.
        waitFor(() -> ((ViewGroup) widgets.getViewFor(id[0]).findViewById(R.id.bubbles)).getChildCount() == 7);
    }
}
