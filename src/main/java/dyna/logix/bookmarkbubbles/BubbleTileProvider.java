/*
 * Serves a Wear tile that shows a folder's app bubbles, or a grid of settings buttons while
 * DraWearService.ambientMode3 is set or the class is in fallback mode. onCreate loads preferences,
 * registers a TileReceiver for "bbc_set" broadcasts carrying this class's data scheme, and picks a
 * BubbleManager through refreshDrawer. Page selection and refresh call updateTile, which either
 * sends a fixed layout at once or starts a TileUpdateTask that lays out the bubbles in the
 * background and then sends its RemoteViews. Each bubble tap comes back as a broadcast whose URI
 * holds package, activity, app index and tag, and TileReceiver routes it to the drawer, the
 * auto-open toggle or a settings screen.
 */
package dyna.logix.bookmarkbubbles;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import dyna.logix.bookmarkbubbles.shared.Bubble;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;
import tiles.TileProviderBase;
import tiles.TileUpdater;

/**
 * The four small hook methods below return the base behaviour: a folder tile, not in fallback
 * mode, receiver slot 0 and scheme "fld"; subclasses can override them.
 */
public class BubbleTileProvider extends TileProviderBase {
    Context context;
    private SafePrefs settings;
    private Intent drawerServiceIntent;
    private BubbleManager drawer;
    /**
     * Last page index seen; onPageRefresh treats 0 as not yet assigned.
     */
    int pageIndex = 0;
    /**
     * Zero means no folder drawer is shown; otherwise it must match a "]"-prefixed entry in the
     * "folders" preference set.
     */
    int folderId = 0;
    /**
     * Set only when updateTile sent the settings-button layout outside fallback mode, so
     * TileReceiver then reads taps as button ids.
     */
    boolean fallbackShown = false;

    /**
     * Parallel to tileTargets: the button at index i opens the activity at index i, and its id
     * also serves as PendingIntent request code and as the URI text that comes back.
     */
    static final int tileIds[] = {R.id.title, R.id.themes, R.id.clock, R.id.expert, R.id.shortcut, R.id.favorites, R.id.archive};
    /**
     * Both the favorites and the archive button open SettingsCloud; the "favorites" extra set in
     * TileReceiver tells them apart.
     */
    static final Class<?> tileTargets[] = {SettingsActivity.class, ThemePackList.class, SettingsClock.class, ExpertSettings.class, ShortcutSettings.class, SettingsCloud.class, SettingsCloud.class};


    /**
     * Static and indexed by receiverSlot(), so a new instance can unregister the receiver left by
     * an earlier instance using the same slot.
     */
    private static TileReceiver[] receivers = {null, null, null};

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        settings = SafePrefs.ofDefault(this);
        // Extras ask DraWearService to show the drawer and keep the panel; launchDrawer and the
        // complication reset reuse this one intent.
        drawerServiceIntent = new Intent(context, DraWearService.class).putExtra("show", true)
                .putExtra("keep_panel", true);

        // Only "bbc_set" broadcasts whose URI uses this class's scheme reach the receiver, so
        // different tile classes do not catch each other's taps.
        IntentFilter filter = new IntentFilter("bbc_set");
        filter.addDataScheme(getDataScheme());
        // Refresh broadcasts are accepted only outside fallback mode.
        if (!isFallbackMode()) filter.addDataScheme("refresh");

        try {
            // Drops any earlier receiver in this slot before the new one takes its place, so one
            // slot never keeps two registrations.
            unregisterTileReceiver();
            TileReceiver receiver = receivers[receiverSlot()] = new TileReceiver();
            // From API 33 a runtime receiver needs an export flag, and it is registered as not
            // exported; older releases use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Picks folderId and the BubbleManager before the first page event needs them.
        refreshDrawer();
    }

    @Override
    public void onDestroy() {
        unregisterTileReceiver();
        super.onDestroy();
    }

    /**
     * With applyDelay true the auto-open lock button is shown and the hint depends on the folder
     * settings; with false the no-folder hint is always shown.
     */
    private RemoteViews buildRemoteViews(boolean applyDelay) {
        RemoteViews remoteViews = new RemoteViews("dyna.logix.bookmarkbubbles", R.layout.tile);

        // Masking with 0x7fffffff clears the sign bit, so the time-based request code is never
        // negative and differs between builds.
        remoteViews.setOnClickPendingIntent(R.id.title,
                PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0x7fffffff), new Intent(this, OpenDrawerActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        remoteViews.setViewVisibility(R.id.auto, applyDelay ? View.VISIBLE : View.GONE);
        if (applyDelay) {
            // Shows the lock icon when cf_tile_auto is nonzero, the unlocked one when it is 0.
            remoteViews.setImageViewResource(R.id.auto, settings.getInt("cf_tile_auto", 0) == 0 ? R.drawable.unlock : R.drawable.lock);
            remoteViews.setOnClickPendingIntent(R.id.auto,
                    PendingIntent.getBroadcast(context, (int) (System.currentTimeMillis() & 0x7fffffff),
                            new Intent("bbc_set").setData(Uri.fromParts(getDataScheme(), "cf_tile_auto", null)),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The no-folder hint wins when no folders exist; the choose-folder hint shows when folders
        // exist but none is picked for the tile; otherwise the hint is hidden.
        if (!applyDelay || settings.getStringSet("folders", new HashSet<>()).isEmpty()) {
            setHintText(remoteViews, R.string.tile_no_folder_hint);
        } else if (!settings.contains("cf_tile_folder")) {
            setHintText(remoteViews, R.string.tile_folder_hint);
        } else {
            remoteViews.setViewVisibility(R.id.hint, View.GONE);
        }
        return remoteViews;
    }

    /**
     * Chooses which folder the tile shows and builds a BubbleManager for it, or sets drawer to
     * null when there is nothing to draw.
     */
    private void refreshDrawer() {
        if (isFavoritesTile()) {
            folderId = 0;
            drawer = DraWearService.ambientMode3 ? null : new BubbleManager(context, folderId);
        } else {
            // In ambient or fallback mode the stored folder is ignored and 0 is used.
            folderId = DraWearService.ambientMode3 || isFallbackMode() ? 0 : settings.getInt("cf_tile_folder", 0);
            // A stored id must still be listed; for example cf_tile_folder 5 needs "]5" in
            // "folders", or the tile falls back to 0 and no drawer.
            if (!settings.getStringSet("folders", new HashSet<>()).contains("]" + folderId)) folderId = 0;
            drawer = folderId == 0 ? null : new BubbleManager(context, folderId);
        }
    }

    private void setHintText(RemoteViews remoteViews, int resource) {
        String hint = getString(resource);
        // Split the hint into two lines at the first space after the middle
        int pos = Math.max(hint.length() / 2, hint.indexOf(' ', hint.length() / 2));
        remoteViews.setTextViewText(R.id.hint1, hint.substring(0, pos));
        remoteViews.setTextViewText(R.id.hint2, hint.substring(pos + 1));
        remoteViews.setViewVisibility(R.id.hint, View.VISIBLE);
    }

    @Override
    public void onPageSelected(int page) {
        pageIndex = page;
        if (!(DraWearService.ambientMode3 || isFallbackMode())) updateTile(pageIndex, false);
        AppDrawerComplicationProvider.resetEdgeIfVertical(context, settings, drawerServiceIntent);
        if (!DraWearService.ambientMode3 && folderId == 0 && !isFavoritesTile() && !isFallbackMode())
            launchDrawer();
        super.onPageSelected(page);
    }

    @Override
    public void onPageRefresh(int page) {
        // Accepts a refresh for the current page, or for any positive page while no page has been
        // recorded yet.
        if (pageIndex == page || (pageIndex == 0 && page > 0)) {
            pageIndex = page;
            updateTile(page, true);
            // Called right after the forced update starts.
            DraWearService.suppressBriefly();
        }
    }

    boolean isFavoritesTile() {
        return false;
    }

    boolean isFallbackMode() {
        return false;
    }

    /**
     * Index into the static receivers array; each subclass needs its own slot to keep its receiver
     * apart.
     */
    int receiverSlot() {
        return 0;
    }

    /**
     * Used in the intent filter and in every URI this class builds, so taps return to this
     * instance's receiver.
     */
    String getDataScheme() {
        return "fld";
    }

    /**
     * Starts the drawer only when cf_tile_auto is on and AnimationTicker is not running; if
     * starting the service throws, OpenDrawerActivity is opened in a new task instead.
     */
    public void launchDrawer() {
        if (!AnimationTicker.isRunning()) if (settings.getInt("cf_tile_auto", 0) != 0) try {
            startService(drawerServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
            startActivity(new Intent(this, OpenDrawerActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        }
    }

    /**
     * Background job that fills the superclass's layout data and turns it into a tile_folder
     * RemoteViews with one view per bubble.
     */
    class TileUpdateTask extends BubbleLoadTask {
        /**
         * skipDelay true skips the cf_tile_delay sleep; hasLabels decides whether each bubble gets
         * a text label under it.
         */
        boolean skipDelay, hasLabels;
        int pageId;

        TileUpdateTask(BubbleManager drawer, int folderId, int pageIndex, boolean skipDelay) {
            super(drawer, folderId);
            this.pageId = pageIndex;
            this.skipDelay = skipDelay;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            synchronized (this) {
                RemoteViews remoteViews = null;
                // Without a BubbleManager the task sends the no-folder hint layout.
                if (manager == null) {
                    folder = 0;
                    remoteViews = buildRemoteViews(false);
                } else {
                    // Fills the superclass fields read below, such as apps, bubbles, order,
                    // orders, colors, layoutMode, useOrder, offset and saveLayout.
                    super.doInBackground(params);

                    int shrinkDrawer = 0;
                    boolean useFrame = false;
                    if (isFavoritesTile()) {
                        // The favorites tile uses frame mode only for ordered layout mode 2, and
                        // shrinks the drawer-launcher bubble in modes 20, 18 and 1 or when
                        // unordered.
                        useFrame = useOrder && layoutMode == 2;
                        shrinkDrawer = (layoutMode == 20 || layoutMode == 18 || layoutMode == 1 || !useOrder) ? 1 : 0;
                        drawer.uniformColor = drawer.prefs.getInt("cf_uniform_color", 0xffffff);
                        // A uniform color with zero alpha turns the feature off; with a visible
                        // rim it also needs wear_theme_bubble.png to decode, or it is turned off
                        // too.
                        if ((drawer.uniformColor & 0xff000000) == 0) drawer.uniformColor = 0;
                        else if (!(drawer.hideRim || drawer.hollow)) {
                            File s = new File(drawer.themeDir, "wear_theme_bubble.png");
                            drawer.bubbleBitmap = s.exists() ? BitmapFactory.decodeFile(s.getPath()) : null;
                            if (drawer.bubbleBitmap == null) drawer.uniformColor = 0;
                        }
                    }
                    // A cancelled task or a missing drawer sends the plain layout in place of
                    // half-built bubbles.
                    if (cancelled || drawer == null) {
                        folder = 0;
                        remoteViews = buildRemoteViews(false);
                    } else {
                        int m = apps.size();
                        // A folder's own hollow setting overrides the global always_hollow, which
                        // is also its default.
                        drawer.hollow = folder == 0 ? drawer.prefs.getBoolean("always_hollow", false) :
                                drawer.getFolderBoolean("always_hollow_arc", folder, drawer.prefs.getBoolean("always_hollow", false));
                        // Labels appear only in a folder, outside layout modes -3, -14 and 2, and
                        // only when cf_archive_labels is positive.
                        hasLabels = folder != 0 && layoutMode != -3 && layoutMode != -14 && layoutMode != 2 && drawer.getFolderInt("cf_archive_labels", folder, 0) > 0;
                        if (hasLabels) drawer.labelColor = drawer.getFolderInt("cf_label_color", folder, Color.WHITE);
                        drawer.updateLayout();
                        remoteViews = new RemoteViews(getPackageName(), R.layout.tile_folder);
                        remoteViews.removeAllViews(R.id.bubbles);
                        int h2 = DraWearService.screenSize.y;
                        int w = DraWearService.screenSize.x;
                        // 0 means no background image; -1 uses the folder's own background; any
                        // other value uses the default favorites or archive background.
                        int backgroundTransparency = (folder == 0) ? drawer.prefs.getInt("bg_image_fav", 0) : drawer.getFolderInt("bg_image_arc", folder, 0);
                        if (backgroundTransparency != 0) {
                            RemoteViews ghost = new RemoteViews(getPackageName(), R.layout.clock_ghost);
                            Drawable dBG = backgroundTransparency == -1 ? drawer.getFolderBackground(folder) :
                                    (folder == 0 ? drawer.getDefaultBackground(false) : drawer.getArchiveBackground(true));
                            try {
                                if (dBG != null) {
                                    // The drawable is rendered into a screen-sized bitmap and
                                    // added first, so every bubble view added later stacks above
                                    // it.
                                    Bitmap bBG = Bitmap.createBitmap(w, h2, Bitmap.Config.ARGB_8888);
                                    Canvas cBG = new Canvas(bBG);
                                    dBG.setBounds(0, 0, w, h2);
                                    dBG.draw(cBG);
                                    ghost.setImageViewBitmap(R.id.bubble, bBG);
                                } else {
                                    // With no drawable a warning icon is shown, inset by a fifth
                                    // of the screen height on each side.
                                    ghost.setImageViewResource(R.id.bubble, android.R.drawable.stat_sys_warning);
                                    ghost.setViewPadding(R.id.bubble, h2 / 5, h2 / 5, h2 / 5, h2 / 5);
                                }
                                remoteViews.addView(R.id.bubbles, ghost);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            remoteViews.setInt(R.id.bubbles, "setBackgroundColor", drawer.prefs.getInt("bg_favorites", 0xff000000));
                        } else if (folder == 0) {
                            remoteViews.setInt(R.id.bubbles, "setBackgroundColor", drawer.prefs.getInt("bg_favorites", 0xff000000));
                        } else {
                            // Folder background color is made fully opaque by OR-ing in
                            // 0xff000000.
                            remoteViews.setInt(R.id.bubbles, "setBackgroundColor", 0xff000000 | drawer.getFolderInt("bg_archive", folder, 0xff000000));
                        }

                        boolean trans = drawer.hideRim || drawer.hollow;
                        // pX and pY are the screen center; on a wide screen with ordered layout
                        // the center moves by offset/4, and pYR adds w - h2 on non-round screens.
                        int pX = w / 2, pY = h2 / 2 + (h2 < w && useOrder ? (offset / 4) : 0),
                                pYR = h2 / 2 - (h2 < w && useOrder ? (offset / 4) : 0) + (Bubble.isCircular ? 0 : w - h2);

                        StringBuilder circleSB = new StringBuilder();
                        StringBuilder favoriteSB = new StringBuilder();
                        String pa = getPackageName();
                        ResolveInfo empty = apps.get(0);
                        int r = 0, maxH = 0;
                        // r walks the order list in step with the bubbles, and mi is the index of
                        // the app placed at position r.
                        Iterator<Bubble> iterator = bubbles.iterator();
                        while (iterator.hasNext()) {
                            Bubble ii;
                            int mi;
                            ResolveInfo ri;
                            try {
                                ii = iterator.next();
                                if (useOrder) {
                                    // Once r passes the end of the order, each later bubble is
                                    // skipped as well, since r no longer grows.
                                    if (r >= orders[0].size()) continue;
                                    mi = orders[0].get(r);
                                } else {
                                    if (r >= order.length) continue;
                                    mi = order[r];
                                }
                                // An app index beyond the loaded list skips the bubble but still
                                // moves r on.
                                if (mi >= m) {
                                    r++;
                                    continue;
                                }
                                ri = apps.get(mi);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failure reading the order ends the task without sending any
                                // tile data.
                                return null;
                            }
                            // In frame mode a first favorite with positive y sets maxH, which
                            // flips every later bubble vertically around pY.
                            if (isFavoritesTile() && r == 0 && ii.y > 0 && useFrame) maxH = 1;
                            try {
                                // Records "x,y,radius#" for each bubble, plus activity names for
                                // favorites, to be stored after the loop.
                                if (saveLayout[0]) {
                                    circleSB.append(ii.x).append(",").append(ii.y).append(",").append(ii.radius).append("#");
                                    if (folder == 0)
                                        favoriteSB.append(ri.activityInfo.name).append("#");
                                }
                                // Cleared before each bubbleViews call so no value from the
                                // previous bubble reaches this bubble's click URI.
                                drawer.tagExtra = "";
                                RemoteViews rv = drawer.bubbleViews(ri, trans, ii.radius, colors.get(mi), apps);
                                // A large drawer-launcher bubble, at least a quarter of the
                                // smaller Bubble dimension, is cut to width/8; the new radius
                                // affects the padding and badge below.
                                if (shrinkDrawer == 1 && "dyna.logix.bookmarkbubbles.OpenDrawerActivity".equals(ri.activityInfo.name) &&
                                        ii.radius >= Math.min(Bubble.width, Bubble.height) / 4) ii.radius = Bubble.width / 8;
                                if (hasLabels) {
                                    // Labeled bubbles are raised by half a label height; the label
                                    // view sits under the bubble with text size two thirds of
                                    // labelHeight plus radius/10.
                                    rv.setViewPadding(R.id.bubbles, ii.x - ii.radius + pX, (int) (ii.y - ii.radius + pY - labelHeight / 2f),
                                            pX - ii.x - ii.radius, (int) (pYR - ii.y - ii.radius + labelHeight / 2f));
                                    RemoteViews tv = new RemoteViews(pa, R.layout.tile_label);
                                    tv.setTextViewText(R.id.text, drawer.labelFor(null, ri.activityInfo.packageName, ri.activityInfo.name));
                                    tv.setViewPadding(R.id.text, ii.x - ii.radius + pX, (int) (ii.y + ii.radius + pY - labelHeight * 2f / 3f - ii.radius / 20), pX - ii.x - ii.radius, (int) ((int) (pYR - ii.y - ii.radius + labelHeight / 2f) - labelHeight - ii.radius / 20));
                                    tv.setTextViewTextSize(R.id.text, TypedValue.COMPLEX_UNIT_PX, labelHeight * 2f / 3f + ii.radius / 10f);
                                    tv.setTextColor(R.id.text, drawer.labelColor);
                                    remoteViews.addView(R.id.bubbles, tv);
                                } else if (maxH == 1) {
                                    // Top padding pY - y - r centers the bubble at pY - y,
                                    // mirroring it vertically.
                                    rv.setViewPadding(R.id.bubbles, ii.x - ii.radius + pX, pY - ii.y - ii.radius, pX - ii.x - ii.radius, ii.y - ii.radius + pYR);
                                } else {
                                    // Opposite paddings center a 2r box at (pX + x, pY + y); for w
                                    // 400, x 50, r 30 the left is 220 and the right 120, leaving
                                    // 60 pixels centered at 250.
                                    rv.setViewPadding(R.id.bubbles, ii.x - ii.radius + pX, ii.y - ii.radius + pY, pX - ii.x - ii.radius, pYR - ii.y - ii.radius);
                                }
                                // The request code is 2000 + r for favorites and 1000 + r for
                                // folders, so each position has its own PendingIntent, and
                                // FLAG_UPDATE_CURRENT replaces its URI on rebuild.
                                Intent launchIntent = new Intent("bbc_set").setPackage(pa);
                                rv.setOnClickPendingIntent(R.id.bubble,
                                        PendingIntent.getBroadcast(getApplicationContext(),
                                                isFavoritesTile() ? 2000 + r : (1000 + r),
                                                launchIntent.setData(Uri.fromParts(getDataScheme(), ri.activityInfo.packageName + ":" + ri.activityInfo.name + ":" + mi + ":" + drawer.tagKind + drawer.tagExtra, null)),
                                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                                remoteViews.addView(R.id.bubbles, rv);

                                // Badges are added only for the tag kinds in this string, as a
                                // third-radius bubble moved right and up by 4/3 of the radius.
                                if (DraWearService.showBadges && "tRUDdwW012bs".contains(drawer.tagKind)) {
                                    // The theme bitmap is held aside while the badge is built and
                                    // then restored, so the badge is drawn without it and gets a
                                    // color only when no bitmap was set.
                                    Bitmap sb = drawer.bubbleBitmap;
                                    drawer.bubbleBitmap = null;
                                    rv = drawer.bubbleViews(ri, trans, ii.radius / 3, sb == null ? colors.get(mi) : 0, null);
                                    drawer.bubbleBitmap = sb;
                                    if (hasLabels)
                                        rv.setViewPadding(R.id.bubbles, ii.x - ii.radius + pX + ii.radius * 4 / 3, (int) (ii.y - ii.radius + pY - offset - labelHeight / 2f),
                                                pX - ii.x - ii.radius, (int) (pYR - ii.y - ii.radius + offset + labelHeight / 2f) + ii.radius * 4 / 3);
                                    else if (maxH == 1)
                                        rv.setViewPadding(R.id.bubbles, ii.x - ii.radius + pX + ii.radius * 4 / 3, pY - ii.y - ii.radius,
                                                pX - ii.x - ii.radius, ii.y - ii.radius + pYR + ii.radius * 4 / 3);
                                    else
                                        rv.setViewPadding(R.id.bubbles, ii.x - ii.radius + pX + ii.radius * 4 / 3, ii.y - ii.radius + pY,
                                                pX - ii.x - ii.radius, pYR - ii.y - ii.radius + ii.radius * 4 / 3);
                                    remoteViews.addView(R.id.bubbles, rv);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            r++;
                        }
                        if (saveLayout[0]) {
                            SafeEditor edit = drawer.prefs.edit();
                            if (folder == 0) edit.putString("favorites", favoriteSB.toString());
                            // The key is "circles" for favorites and "circles]" plus the id for a
                            // folder, for example "circles]5".
                            edit.putString("circles" + (folder == 0 ? "" : "]") + folder, circleSB.toString()).apply();
                        }
                    }
                }
                if (!skipDelay) {
                    // Defaults to 2000 ms; forced updates pass skipDelay true and send at once.
                    int delay = settings.getInt("cf_tile_delay", 2000);
                    if (delay > 0) try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Copying next_update_* into last_update_* makes updateTile's staleness test false
                // until next_update_* moves on.
                if (isFavoritesTile())
                    settings.edit().putLong("last_update_favtile", settings.getLong("next_update_favtile", 0)).apply();
                else
                    settings.edit().putLong("last_update_tile", settings.getLong("next_update_tile", 0)).apply();
                sendTileData(pageId, new TileUpdater.Builder().setRemoteViews(remoteViews).build());
            }
            return null;
        }
    }

    /**
     * In ambient or fallback mode the settings-button grid is sent at once; otherwise a folder or
     * favorites tile starts a TileUpdateTask, and a folder tile with no folder gets the hint
     * layout.
     */
    public void updateTile(int side, boolean force) {
        RemoteViews remoteViews;
        if (DraWearService.ambientMode3 || isFallbackMode()) {
            remoteViews = new RemoteViews("dyna.logix.bookmarkbubbles", R.layout.tile_wf);
            // Each button's id serves as the request code and, as decimal text, as the URI part
            // that TileReceiver parses back.
            for (int i = 0; i < tileIds.length; i++)
                remoteViews.setOnClickPendingIntent(tileIds[i],
                        PendingIntent.getBroadcast(context, tileIds[i],
                                new Intent("bbc_set").setData(Uri.fromParts(getDataScheme(), String.valueOf(tileIds[i]), null)),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // The fallback marker view is shown only in ambient mode, not in real fallback mode.
            if (!isFallbackMode()) {
                remoteViews.setViewVisibility(R.id.fallback, View.VISIBLE);
                fallbackShown = true;
            }
        } else {
            fallbackShown = false;
            if (folderId != 0) {
                // With nothing stored, last is -1 and next is 0, so the first check finds the tile
                // stale and updates it.
                if (force || settings.getLong("last_update_tile", -1) < settings.getLong("next_update_tile", 0))
                    new TileUpdateTask(drawer, folderId, side, force).execute();
                return;
            }
            if (isFavoritesTile()) {
                if (force || settings.getLong("last_update_favtile", -1) < settings.getLong("next_update_favtile", 0))
                    new TileUpdateTask(drawer, folderId, side, force).execute();
                return;
            }
            remoteViews = buildRemoteViews(true);
        }
        sendTileData(side, new TileUpdater.Builder().setRemoteViews(remoteViews).build());
    }

    /**
     * The slot is cleared even if unregistering throws.
     */
    protected void unregisterTileReceiver() {
        if (receivers[receiverSlot()] != null) try {
            unregisterReceiver(receivers[receiverSlot()]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        receivers[receiverSlot()] = null;
    }

    /**
     * Routes by URI: refresh scheme first, then settings buttons, then the auto toggle, then
     * bubble taps.
     */
    public class TileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            final Uri data = intent.getData();
            if (data == null) return;
            String scheme = data.getScheme(), spec = data.getSchemeSpecificPart();
            if ("refresh".equals(scheme)) {
                if (drawer == null) refreshDrawer();
                if (drawer == null) {
                    updateTile(pageIndex, true);
                } else {
                    // Removing the pending reload first means a burst of refresh broadcasts leads
                    // to one reload, 2000 ms after the last.
                    drawer.handler.removeCallbacks(reloadTask);
                    drawer.handler.postDelayed(reloadTask, 2000);
                }
            } else if (isFallbackMode() || fallbackShown) {
                // Text that is not a number leaves 0, which matches no button since generated
                // resource ids are nonzero.
                int mainTileId = 0;
                try {
                    mainTileId = Integer.parseInt(spec);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                // Vibration errors are ignored so the button still opens its screen.
                if (settings.getBoolean("vibrate", true)) try {
                    SharedUtils.vibrate(context, 40);
                } catch (Exception e) {
                }
                for (int i = 0; i < tileIds.length; i++)
                    if (tileIds[i] == mainTileId) {
                        startActivity(new Intent(context, tileTargets[i])
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("go", true).putExtra("favorites", mainTileId == R.id.favorites));
                        break;
                    }
            } else if (spec.equals("cf_tile_auto")) {
                // Flips between 0 and 1: 1 - 0 = 1 and 1 - 1 = 0; the lock toast shows only when
                // it turns on.
                int auto = 1 - settings.getInt("cf_tile_auto", 0);
                settings.edit().putInt("cf_tile_auto", auto).apply();
                updateTile(pageIndex, true);
                if (auto != 0) ToastCompat.makeTextResourceWithIcons(context, R.string.intro3_tile_lock, 0, R.drawable.lock).show();
            } else if (drawer == null) launchDrawer();
            else {
                // For "pkg:activity:3:t" tapParts[1] is the activity name, used for the size key
                // and the checks below.
                drawer.tapParts = spec.split(":");
                drawer.vibrate(20);
                boolean doFreeze = isFavoritesTile() ? drawer.prefs.getBoolean("freeze_favorites", false) :
                        drawer.getFolderBoolean("freeze_archive", folderId, false);
                // Marked pending before handleTap; if it is still pending afterwards and
                // shouldRebuild agrees, using the stored "size." scale with default 1, the tile is
                // rebuilt without delay.
                drawer.tapPending = true;
                if (drawer.tapParts.length > 1) {
                    // refreshTask is passed in only when the tile is not frozen.
                    drawer.handleTap(null, null, null, null, doFreeze ? null : refreshTask);
                    if (drawer.tapPending && drawer.shouldRebuild(drawer.prefs.getFloat("size." + drawer.tapParts[1], 1f), doFreeze, drawer.tapParts[1]))
                        new TileUpdateTask(drawer, folderId, pageIndex, true).execute();
                } else ToastCompat.makeTextResourceWithIcons(context, R.string.open_error, 0, R.drawable.awcp_cancel).show();
                // A malformed tap, or an activity starting with '-' or ending in "_bubble", gets a
                // forced tile update after 4 seconds.
                if (drawer.tapParts.length < 2 || drawer.tapParts[1].charAt(0) == '-' || drawer.tapParts[1].endsWith("_bubble"))
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            updateTile(pageIndex, true);
                        }
                    }, 4000);
            }
        }
    }

    /**
     * Runs the same rebuild check as a tap, keyed by drawer.activeKey, and rebuilds without delay
     * when needed; failures are only printed.
     */
    Runnable refreshTask = new Runnable() {
        public void run() {
            try {
                if (drawer != null && drawer.shouldRebuild(drawer.prefs.getFloat("size." + drawer.activeKey, 1f),
                        isFavoritesTile() ? drawer.prefs.getBoolean("freeze_favorites", false) :
                                drawer.getFolderBoolean("freeze_archive", folderId, false), drawer.activeKey))
                    new TileUpdateTask(drawer, folderId, pageIndex, true).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posted by refresh broadcasts: rereads the folder choice, then forces an update.
     */
    Runnable reloadTask = new Runnable() {
        public void run() {
            refreshDrawer();
            updateTile(pageIndex, true);
        }
    };

    @Override
    public void onSizeChanged(int width) {
        super.onSizeChanged(width);
    }
}
