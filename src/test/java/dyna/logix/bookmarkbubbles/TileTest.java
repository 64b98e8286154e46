package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import androidx.wear.tiles.ActionBuilders;
import androidx.wear.tiles.DeviceParametersBuilders;
import androidx.wear.tiles.LayoutElementBuilders;
import androidx.wear.tiles.RequestBuilders;
import androidx.wear.tiles.ResourceBuilders;
import androidx.wear.tiles.TileBuilders;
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

    static void clickables(LayoutElementBuilders.LayoutElement e, List<ActionBuilders.LaunchAction> out) {
        if (e instanceof LayoutElementBuilders.Box) {
            LayoutElementBuilders.Box box = (LayoutElementBuilders.Box) e;
            if (box.getModifiers() != null && box.getModifiers().getClickable() != null)
                out.add((ActionBuilders.LaunchAction) box.getModifiers().getClickable().getOnClick());
            for (LayoutElementBuilders.LayoutElement c : box.getContents()) clickables(c, out);
        }
    }

    @Test
    public void bubbleTileAnswersWithBubblesThatLaunchThroughXTileClicks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BubbleTileProviderX tile = Robolectric.buildService(BubbleTileProviderX.class).create().get();
        DeviceParametersBuilders.DeviceParameters device = new DeviceParametersBuilders.DeviceParameters.Builder()
                .setScreenWidthDp(227).setScreenHeightDp(227).setScreenDensity(2f).build();
        TileBuilders.Tile t = tile.onTileRequest(new RequestBuilders.TileRequest.Builder().setDeviceParameters(device).build())
                .get(20, TimeUnit.SECONDS);
        List<ActionBuilders.LaunchAction> clicks = new ArrayList<>();
        clickables(t.getTimeline().getTimelineEntries().get(0).getLayout().getRoot(), clicks);
        assertTrue(clicks.size() > 0);
        assertEquals(XTileClicks.class.getName(), clicks.get(0).getAndroidActivity().getClassName());
        ResourceBuilders.Resources res = tile.onResourcesRequest(new RequestBuilders.ResourcesRequest.Builder()
                .setVersion(t.getResourcesVersion()).setDeviceParameters(device).build()).get(20, TimeUnit.SECONDS);
        assertNotNull(res.getIdToImageMapping().get("bg"));
    }

    @Test
    public void bubbleAreaTakesScreenWidthAndHeightAtFullDensity() throws Exception {
        BubbleTileProviderX tile = Robolectric.buildService(BubbleTileProviderX.class).create().get();
        DeviceParametersBuilders.DeviceParameters device = new DeviceParametersBuilders.DeviceParameters.Builder()
                .setScreenWidthDp(200).setScreenHeightDp(100).setScreenDensity(1.5f).build();
        tile.onTileRequest(new RequestBuilders.TileRequest.Builder().setDeviceParameters(device).build())
                .get(20, TimeUnit.SECONDS);
        assertEquals(300, tile.getBubbleLayout().getLayoutParams().width);
        assertEquals(150, tile.getBubbleLayout().getLayoutParams().height);
    }

    @Test
    public void tileTapLaunchesTheBubble() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName("com.example.app", "com.example.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN));
        XTileClicks clicks = Robolectric.buildActivity(XTileClicks.class, new Intent(app, XTileClicks.class)
                .putExtra("action", "com.example.app:com.example.app.Main:0:")).setup().get();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertTrue(clicks.isFinishing());
    }
}
