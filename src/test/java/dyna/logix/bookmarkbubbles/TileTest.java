/*
 * Checks the watch tile providers under Robolectric on a round 227 dp watch. The newer providers
 * (BubbleTileProviderX, BubbleFolderTileProviderX) are asked for a tile through onTileRequest, and
 * their layout tree is walked to collect the tap actions. The older providers are refreshed by
 * page number, and their RemoteViews are inflated. Before a service is built, tests register
 * launcher activities with the shadow package manager and write SafePrefs default preferences,
 * because the providers read both. Taps are replayed by starting XTileClicks with the extras
 * copied from a tile's LaunchAction, and polling loops idle the main looper while asynchronous
 * work finishes.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import androidx.wear.tiles.ActionBuilders;
import androidx.wear.tiles.DeviceParametersBuilders;
import androidx.wear.tiles.DimensionBuilders;
import androidx.wear.tiles.LayoutElementBuilders;
import androidx.wear.tiles.RequestBuilders;
import androidx.wear.tiles.ResourceBuilders;
import androidx.wear.tiles.ModifiersBuilders;
import androidx.wear.tiles.TileBuilders;
import androidx.wear.tiles.TileService;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.util.Arrays;
import java.util.HashSet;
import tiles.TileProviderBase;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import org.junit.Test;
import static org.robolectric.Shadows.shadowOf;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Kotlin bubble tile answering the tile host's requests (watch side). In this package: the requests are protected. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-226dpi")
public class TileTest {

    /**
     * Collects launch actions depth-first, in layout order. Each Box whose modifiers carry a
     * clickable adds its onClick, and then its children are visited. Elements that are not a Box
     * are neither recorded nor descended into, so the walk covers only Box-in-Box nesting. The
     * cast assumes each click is a LaunchAction.
     */
    static void clickables(LayoutElementBuilders.LayoutElement e, List<ActionBuilders.LaunchAction> out) {
        if (e instanceof LayoutElementBuilders.Box) {
            LayoutElementBuilders.Box box = (LayoutElementBuilders.Box) e;
            // Both checks are needed because a Box's modifiers and its clickable are both
            // optional.
            if (box.getModifiers() != null && box.getModifiers().getClickable() != null)
                out.add((ActionBuilders.LaunchAction) box.getModifiers().getClickable().getOnClick());
            for (LayoutElementBuilders.LayoutElement c : box.getContents()) clickables(c, out);
        }
    }

    @Test
    public void bubbleTileAnswersWithBubblesThatLaunchThroughXTileClicks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate, so the provider is ready before it gets a request.
        BubbleTileProviderX tile = Robolectric.buildService(BubbleTileProviderX.class).create().get();
        // These dimensions match the 227 dp qualifiers in @Config.
        DeviceParametersBuilders.DeviceParameters device = new DeviceParametersBuilders.DeviceParameters.Builder()
                .setScreenWidthDp(227).setScreenHeightDp(227).setScreenDensity(2f).build();
        // The request answers with a future. The 20 s timeout turns a stuck provider into a test
        // failure instead of a hang.
        TileBuilders.Tile t = tile.onTileRequest(new RequestBuilders.TileRequest.Builder().setDeviceParameters(device).build())
                .get(20, TimeUnit.SECONDS);
        List<ActionBuilders.LaunchAction> clicks = new ArrayList<>();
        // Only the first timeline entry's layout is walked.
        clickables(t.getTimeline().getTimelineEntries().get(0).getLayout().getRoot(), clicks);
        assertTrue(clicks.size() > 0);
        // A bubble tap opens XTileClicks, not the target app directly.
        assertEquals(XTileClicks.class.getName(), clicks.get(0).getAndroidActivity().getClassName());
        // Resources are requested with the version the tile reported, as a host would, and the
        // "bg" image id must be mapped.
        ResourceBuilders.Resources res = tile.onResourcesRequest(new RequestBuilders.ResourcesRequest.Builder()
                .setVersion(t.getResourcesVersion()).setDeviceParameters(device).build()).get(20, TimeUnit.SECONDS);
        assertNotNull(res.getIdToImageMapping().get("bg"));
    }

    @Test
    public void favouritesTileShowsEveryFavouriteAndTheClock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] favourites = {"com.example.a", "com.example.b", "com.example.c"};
        // Each favourite becomes a launcher activity with a stored size entry of 1; the assertions
        // below expect every one of them on the tile.
        for (String pkg : favourites) {
            ComponentName c = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c,
                    new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
            // commit() writes synchronously, so the value is stored before the service is built.
            SafePrefs.ofDefault(app).edit().putFloat("size." + pkg + ".Main", 1).commit();
        }
        TileBuilders.Tile t = Robolectric.buildService(BubbleTileProviderX.class).create().get().onTileRequest(
                new RequestBuilders.TileRequest.Builder().setDeviceParameters(new DeviceParametersBuilders.DeviceParameters.Builder()
                        .setScreenWidthDp(227).setScreenHeightDp(227).setScreenDensity(2f).build()).build()).get(20, TimeUnit.SECONDS);
        List<ActionBuilders.LaunchAction> clicks = new ArrayList<>();
        clickables(t.getTimeline().getTimelineEntries().get(0).getLayout().getRoot(), clicks);
        StringBuilder actions = new StringBuilder();
        // The "action" extras are joined with spaces. Each favourite is then found by its
        // "package:" prefix, the same "package:class:..." shape used in the other tests.
        for (ActionBuilders.LaunchAction click : clicks)
            actions.append(((ActionBuilders.AndroidStringExtra) click.getAndroidActivity().getKeyToExtraMapping().get("action")).getValue()).append(' ');
        for (String pkg : favourites)
            assertTrue(actions.toString(), actions.indexOf(pkg + ":") >= 0);
        // the clock's bubble, which opens the drawer, is laid out too
        assertTrue(actions.toString(), actions.indexOf("OpenDrawerActivity") >= 0);
    }

    @Test
    public void bubbleAreaTakesScreenWidthAndHeightAtFullDensity() throws Exception {
        // This device is deliberately not square and not at density 2, so width, height and
        // scaling can be told apart.
        BubbleTileProviderX tile = Robolectric.buildService(BubbleTileProviderX.class).create().get();
        DeviceParametersBuilders.DeviceParameters device = new DeviceParametersBuilders.DeviceParameters.Builder()
                .setScreenWidthDp(200).setScreenHeightDp(100).setScreenDensity(1.5f).build();
        TileBuilders.Tile t = tile.onTileRequest(new RequestBuilders.TileRequest.Builder().setDeviceParameters(device).build())
                .get(20, TimeUnit.SECONDS);
        // The bubble view is sized in pixels: 200 dp × 1.5 = 300 and 100 dp × 1.5 = 150.
        assertEquals(300, tile.getBubbleLayout().getLayoutParams().width);
        assertEquals(150, tile.getBubbleLayout().getLayoutParams().height);
        // a bubble's touch box with its paddings spans the tile: 200 dp across, 100 dp down
        LayoutElementBuilders.Box bounds = (LayoutElementBuilders.Box) ((LayoutElementBuilders.Box) t.getTimeline()
                .getTimelineEntries().get(0).getLayout().getRoot()).getContents().get(1);
        ModifiersBuilders.Padding p = bounds.getModifiers().getPadding();
        float size = ((DimensionBuilders.DpProp) ((LayoutElementBuilders.Box) bounds.getContents().get(0)).getWidth()).getValue();
        // Padding plus size must add up to the screen within 1 dp. For example, a 60 dp bubble
        // leaves 140 dp of horizontal padding and 40 dp of vertical padding.
        assertEquals(200f, p.getStart().getValue() + size + p.getEnd().getValue(), 1f);
        assertEquals(100f, p.getTop().getValue() + size + p.getBottom().getValue(), 1f);
    }

    /**
     * Shared by the folder tests; the old folder tile test expects exactly this component to be
     * started.
     */
    static final ComponentName NOTES = new ComponentName("com.example.notes", "com.example.notes.Main");

    /** The notes app alone in folder 3, the folder the tile shows. */
    static Application notesInFolder3() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(NOTES);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(NOTES,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // The starting size of -34 is the value that the later tap test expects to grow to -34.2.
        // The other two entries set up the folder named in the method's comment.
        SafePrefs.ofDefault(app).edit().putFloat("size.com.example.notes.Main", -34f)
                .putStringSet("folders", new HashSet<>(Arrays.asList("]3"))).putInt("cf_tile_folder", 3).commit();
        return app;
    }

    @Test
    public void folderTileAnswersWithItsFolderBubbles() throws Exception {
        Application app = notesInFolder3();
        BubbleFolderTileProviderX tile = Robolectric.buildService(BubbleFolderTileProviderX.class).create().get();
        TileBuilders.Tile t = tile.onTileRequest(new RequestBuilders.TileRequest.Builder().setDeviceParameters(
                new DeviceParametersBuilders.DeviceParameters.Builder().setScreenWidthDp(227).setScreenHeightDp(227)
                        .setScreenDensity(2f).build()).build()).get(20, TimeUnit.SECONDS);
        List<ActionBuilders.LaunchAction> clicks = new ArrayList<>();
        clickables(t.getTimeline().getTimelineEntries().get(0).getLayout().getRoot(), clicks);
        // Folder 3 holds only the notes app, so exactly one tap target is expected.
        assertEquals(1, clicks.size());
        String action = ((ActionBuilders.AndroidStringExtra) clicks.get(0).getAndroidActivity().getKeyToExtraMapping().get("action")).getValue();
        assertTrue(action, action.startsWith("com.example.notes:com.example.notes.Main:"));
        // the tap refreshes the folder tile, not the favorites tile
        ActionBuilders.AndroidExtra folder = clicks.get(0).getAndroidActivity().getKeyToExtraMapping().get("folder");
        SafePrefs.ofDefault(app).edit().putBoolean("bubble_resizer", true).commit(); // pro: a launched bubble grows
        // setup() takes XTileClicks through create, start and resume, so the tap is handled before
        // the assertions run.
        Robolectric.buildActivity(XTileClicks.class, new Intent(app, XTileClicks.class).putExtra("action", action)
                .putExtra("folder", ((ActionBuilders.AndroidIntExtra) folder).getValue())).setup();
        // After this single tap, the XTileVerfalse preference must read 1.
        assertEquals(1, SafePrefs.ofDefault(app).getInt("XTileVerfalse", 0));
        // The size goes from -34 to -34.2, within 0.001.
        assertEquals(-34.2f, SafePrefs.ofDefault(app).getFloat("size.com.example.notes.Main", 0), 0.001f); // grows in folder 3
    }

    @Test
    public void folderTileKeepsTheSavedFavorites() throws Exception {
        Application app = notesInFolder3();
        // A favourites string is stored before the folder tile renders; it must still be exactly
        // the same afterwards.
        SafePrefs.ofDefault(app).edit().putString("favorites", "com.example.a.Main#").commit();
        Robolectric.buildService(BubbleFolderTileProviderX.class).create().get().onTileRequest(new RequestBuilders.TileRequest.Builder()
                .setDeviceParameters(new DeviceParametersBuilders.DeviceParameters.Builder().setScreenWidthDp(227).setScreenHeightDp(227)
                        .setScreenDensity(2f).build()).build()).get(20, TimeUnit.SECONDS);
        // The old-style provider then renders page 4, and shownOnPage waits until that page's data
        // exists.
        Robolectric.buildService(BubbleTileProvider.class).create().get().onPageRefresh(4);
        shownOnPage(4, R.id.bubble);
        assertTrue(SafePrefs.ofDefault(app).contains("circles]3")); // the folder's layout was saved
        assertEquals("com.example.a.Main#", SafePrefs.ofDefault(app).getString("favorites", ""));
    }

    @Test
    public void updateReceiverAsksTheHostForTheFolderTileOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The favourites tile is captured before the broadcast. assertSame later shows that the
        // receiver did not replace it.
        TileBuilders.Tile favorites = TileService.getTile(BubbleTileProviderX.class);
        // The folder number travels as the "cf_tile_folder" extra to TileUpdateReceiver.
        app.sendBroadcast(new Intent(app, TileUpdateReceiver.class).putExtra("cf_tile_folder", 2));
        // Polls up to 2000 times, 10 ms apart (about 20 s), idling the main looper each round, and
        // stops as soon as a folder tile exists.
        for (int i = 0; i < 2000 && TileService.getTile(BubbleFolderTileProviderX.class) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(TileService.getTile(BubbleFolderTileProviderX.class));
        assertSame(favorites, TileService.getTile(BubbleTileProviderX.class));
    }

    /** The first view with this id in what the old tile host shows for the page. */
    static View shownOnPage(int page, int id) throws Exception {
        // Uses the same bounded poll as above, here for the page's tile data.
        for (int i = 0; i < 2000 && TileProviderBase.getTileData(page) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The RemoteViews are applied into a throwaway FrameLayout parent. findViewById returns
        // the first match, or null when the id is absent.
        return TileProviderBase.getTileData(page).getRemoteViews().apply(app, new FrameLayout(app)).findViewById(id);
    }

    @Test
    public void oldFolderTileSendsItsBubblesAndATapLaunchesOne() throws Exception {
        Application app = notesInFolder3();
        Robolectric.buildService(BubbleTileProvider.class).create().get().onPageRefresh(4);
        // The click runs through the inflated view. Idling the looper then lets its pending launch
        // take effect before the started activity is read.
        shownOnPage(4, R.id.bubble).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NOTES, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void oldSettingsTileSendsShortcutsAndATapOpensThemes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The settings provider renders on page 5, and its themes view is expected to open
        // ThemePackList.
        Robolectric.buildService(BubbleSettingsTileProvider.class).create().get().onPageRefresh(5);
        shownOnPage(5, R.id.themes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ThemePackList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tileTapLaunchesTheBubble() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName("com.example.app", "com.example.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // This filter has only ACTION_MAIN and no launcher category, yet the tap must still start
        // the activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN));
        // The action string names the package, then the class, then the further fields that the
        // tile itself produces.
        XTileClicks clicks = Robolectric.buildActivity(XTileClicks.class, new Intent(app, XTileClicks.class)
                .putExtra("action", "com.example.app:com.example.app.Main:0:")).setup().get();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // After starting the target, XTileClicks finishes itself.
        assertTrue(clicks.isFinishing());
    }
}
