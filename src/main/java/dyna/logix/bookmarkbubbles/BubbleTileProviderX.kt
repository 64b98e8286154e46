/*
 * Builds a Wear OS tile that shows a favorites or folder bubble layout, or a placeholder that
 * opens the drawer when no folder is chosen. onCreate picks the folder and creates a
 * BubbleManager. onTileRequest stores the screen metrics in TileMetrics and runs
 * BubbleTileRenderer, which adds one clickable box per bubble to the tile layout and draws the
 * matching views into a FrameLayout kept in bubbleLayout. onResourcesRequest then paints that
 * FrameLayout over the background into a bitmap served as the inline image "bg", so it depends on
 * a tile request having run first. Both requests run as futures on an IO coroutine scope that is
 * cancelled when the service is destroyed.
 */
package dyna.logix.bookmarkbubbles

import android.app.ActionBar
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.wear.tiles.ActionBuilders
import androidx.wear.tiles.ColorBuilders
import androidx.wear.tiles.DimensionBuilders
import androidx.wear.tiles.DeviceParametersBuilders
import androidx.wear.tiles.LayoutElementBuilders
import androidx.wear.tiles.ModifiersBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.ResourceBuilders
import androidx.wear.tiles.TileBuilders
import androidx.wear.tiles.TileService
import androidx.wear.tiles.TimelineBuilders

import com.google.common.util.concurrent.ListenableFuture

import dyna.logix.bookmarkbubbles.shared.Bubble
import dyna.logix.bookmarkbubbles.shared.SafePrefs

import java.io.File
import java.nio.ByteBuffer
import java.util.HashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.guava.future

/** The layout item's radius under the name the tile renderer uses. */
private var Bubble.r: Int
    get() = radius
    set(value) { radius = value }

/** The load task's fields under the names the tile renderer uses. */
private val BubbleLoadTask.owner get() = manager
private val BubbleLoadTask.customOrder get() = useOrder
private val BubbleLoadTask.stopped get() = cancelled
private val BubbleLoadTask.circles get() = bubbles
private val BubbleLoadTask.orderLists get() = orders
private val BubbleLoadTask.defaultOrder get() = order
private val BubbleLoadTask.persist get() = saveLayout
private val BubbleLoadTask.spacing get() = offset

open class BubbleTileProviderX : TileService() {
    /**
     * Parent of every future started in scope, so cancelling it in onDestroy also cancels any
     * request still running.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.IO.plus(job))

    /**
     * Null only in folder mode, when folder 0 is selected or the stored folder is no longer
     * listed; every drawing path checks this first.
     */
    private var bubbleManager: BubbleManager? = null
    var folderIndex: Int = 0
        private set
    /**
     * Filled by buildTile during a tile request and read by onResourcesRequest; it stays null
     * until the first tile request.
     */
    var bubbleLayout: FrameLayout? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Favorites-only providers always use folder 0 and always get a manager.
        if (isFavoritesOnly) {
            folderIndex = 0
            bubbleManager = BubbleManager(this, folderIndex)
        } else {
            val prefs = SafePrefs.ofDefault(this)
            // A locked provider always uses 0; otherwise the saved folder is kept only if the
            // "folders" set holds "]" followed by its number, so folder 3 needs "]3".
            folderIndex = if (isFolderLocked) 0 else prefs.getInt("cf_tile_folder", 0)
            var folders = prefs.getStringSet("folders", HashSet<String>())!!
            if (!folders.contains("]$folderIndex")) folderIndex = 0
            // In folder mode, 0 means no valid folder, so no manager is made and both requests
            // fall back to the placeholder.
            bubbleManager = if (folderIndex == 0) null else BubbleManager(this, folderIndex)
        }
    }

    /**
     * Cancelling the job also cancels any future from scope that has not completed yet.
     */
    override fun onDestroy() {
        super.onDestroy()
        // cancels the coroutine job
        job.cancel()
    }

    /**
     * Subclasses override these two flags; with the defaults the provider always shows favorites.
     */
    protected open val isFolderLocked: Boolean
        get() = false
    protected open val isFavoritesOnly: Boolean
        get() = true

    protected override fun onResourcesRequest(request: RequestBuilders.ResourcesRequest): ListenableFuture<ResourceBuilders.Resources> =
        scope.future {
            // The key is "XTileVer" followed by "true" or "false". With no manager, ver is null
            // and becomes the text "null", which is the same text onTileRequest sends, so the
            // versions still match.
            val ver = bubbleManager?.prefs?.getInt("XTileVer" + (folderIndex == 0), 1)
            val ret = ResourceBuilders.Resources.Builder()
                .setVersion(ver.toString())
            if (bubbleManager == null) {
                    // The placeholder needs only the drawer icon, under the id that buildTile's
                    // Image element uses.
                    ret.addIdToImageMapping(TileMetrics.getImageId(),
                        ResourceBuilders.ImageResource.Builder().setAndroidResourceByResId(
                            ResourceBuilders.AndroidImageResourceByResId.Builder().setResourceId(R.drawable.tile)
                    ))
            } else {
                // Pixel size comes from the dp metrics stored by buildTile; for example, 192 dp at
                // density 2.0 gives 384 px.
                val mHeight = (TileMetrics.getHeightDp() * TileMetrics.getDensity()).toInt()
                val mWidth = (TileMetrics.getWidthDp() * TileMetrics.getDensity()).toInt()

                // Measuring and laying out at exactly the screen size gives the detached
                // FrameLayout bounds before it is drawn. If no tile request has run yet,
                // bubbleLayout is null and the bitmap holds only the background.
                bubbleLayout?.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                                      View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY))
                bubbleLayout?.layout(0, 0, mWidth, mHeight)

                // RGB_565 has no alpha and uses two bytes per pixel, so the buffer below holds
                // width × height × 2 bytes, for example 454 × 454 × 2 = 412,232.
                val bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565)
                val canvas = Canvas(bitmap)

                // 0 means no background image, -1 picks the folder's own background, and any other
                // value picks the default or archive background, depending on the folder.
                val hasBgImage = if (folderIndex == 0)
                    bubbleManager!!.prefs.getInt("bg_image_fav", 0)
                else
                    bubbleManager!!.getFolderInt("bg_image_arc", folderIndex, 0)

                // A folder's colour is forced opaque, so 0x00336699 becomes 0xff336699; favorites,
                // and folders that have an image, use the favorites colour instead.
                val bgColor = if (folderIndex != 0 && hasBgImage == 0)
                    bubbleManager!!.getFolderInt("bg_archive", folderIndex, 0xff000000.toInt()) or 0xff000000.toInt()
                else
                    bubbleManager!!.prefs.getInt("bg_favorites", 0xff000000.toInt())

                // The solid colour goes down first so that a background image and then the bubbles
                // are painted over it.
                canvas.drawColor(bgColor)

                if (hasBgImage != 0) {
                    val d = if (hasBgImage == -1) bubbleManager!!.getFolderBackground(folderIndex)
                    else if (folderIndex == 0) bubbleManager!!.getDefaultBackground(false)
                    else bubbleManager!!.getArchiveBackground(true)
                    if (d != null) {
                        // A drawable that fails to draw is logged, and the plain colour stays as
                        // the background.
                        try {
                            d.setBounds(0, 0, mWidth, mHeight)
                            d.draw(canvas)
                        } catch (fail: Exception) {
                            fail.printStackTrace()
                        }
                    }
                }

                bubbleLayout?.draw(canvas)

                // copyPixelsToBuffer writes raw pixels with no header; the width and height set
                // below describe how to read them.
                val pixels = ByteBuffer.allocate(bitmap.byteCount)
                bitmap.copyPixelsToBuffer(pixels)

                // The id "bg" must match the Image resource id that buildTile places behind the
                // bubble boxes.
                ret.addIdToImageMapping("bg",
                    ResourceBuilders.ImageResource.Builder()
                        .setInlineResource(ResourceBuilders.InlineImageResource.Builder()
                            .setFormat(1)
                            .setHeightPx(mHeight)
                            .setWidthPx(mWidth)
                            .setData(pixels.array())
                    )

                )
                // The pixels are already copied into the buffer's own array, so the bitmap can be
                // released here.
                bitmap.recycle()
            }
            ret.build()
        }

    protected override fun onTileRequest(request: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile> =
        scope.future {
            // Uses the same version text as onResourcesRequest so that the renderer asks for the
            // matching resources.
            val ver = bubbleManager?.prefs?.getInt("XTileVer" + (folderIndex == 0), 1)
            TileBuilders.Tile.Builder()
                .setResourcesVersion(ver.toString())
                .setTimeline(TimelineBuilders.Timeline.Builder()
                    .addTimelineEntry(TimelineBuilders.TimelineEntry.Builder()
                        .setLayout(LayoutElementBuilders.Layout.Builder()
                            .setRoot(buildTile(request.deviceParameters!!)))))
                .build()
        }

    private fun buildTile(params: DeviceParametersBuilders.DeviceParameters): LayoutElementBuilders.LayoutElement.Builder {
        // These metrics are shared state: onResourcesRequest and the renderer read them later to
        // size the bitmap and convert pixels to dp.
        TileMetrics.setWidthDp(params.screenWidthDp)
        TileMetrics.setHeightDp(params.screenHeightDp)
        TileMetrics.setDensity(params.screenDensity)
        val accent = ColorBuilders.ColorProp.Builder()
            .setArgb(getColor(R.color.accentColor))
        val root = LayoutElementBuilders.Box.Builder()
            .setWidth(DimensionBuilders.expand())
            .setHeight(DimensionBuilders.expand())
        if (bubbleManager == null) {
            // The whole placeholder is one click target that launches OpenDrawerActivity in this
            // package.
            root.setModifiers(ModifiersBuilders.Modifiers.Builder()
                .setClickable(ModifiersBuilders.Clickable.Builder()
                    .setId("action")
                    .setOnClick(ActionBuilders.LaunchAction.Builder()
                        .setAndroidActivity(ActionBuilders.AndroidActivity.Builder()
                            .setClassName(OpenDrawerActivity::class.java.name)
                            .setPackageName(packageName))))
                .setPadding(ModifiersBuilders.Padding.Builder()
                    .setAll(DimensionBuilders.dp(10f))))
                .addContent(LayoutElementBuilders.Box.Builder()
                    .setVerticalAlignment(1)
                    .setWidth(DimensionBuilders.expand())
                    .setHeight(DimensionBuilders.expand())
                    .addContent(LayoutElementBuilders.Image.Builder()
                        .setResourceId(TileMetrics.getImageId())
                        .setHeight(DimensionBuilders.dp(48f))
                        .setWidth(DimensionBuilders.dp(48f))
                        .setColorFilter(LayoutElementBuilders.ColorFilter.Builder()
                            .setTint(accent))))
                .addContent(LayoutElementBuilders.Text.Builder()
                    .setText(getString(R.string.v1024_folder_tile_desc))
                    .setMaxLines(10)
                    .setFontStyle(LayoutElementBuilders.FontStyle.Builder()
                        .setSize(DimensionBuilders.sp(15f)))
                    .setMultilineAlignment(2)
                    .setModifiers(ModifiersBuilders.Modifiers.Builder()
                        .setPadding(ModifiersBuilders.Padding.Builder()
                            .setTop(DimensionBuilders.dp(24f))
                            .setStart(DimensionBuilders.dp(5f))
                            .setEnd(DimensionBuilders.dp(5f)))))
        } else {
            // Full-screen image of the bitmap built in onResourcesRequest; the renderer adds the
            // touch boxes after it, so they sit over it.
            root.addContent(LayoutElementBuilders.Image.Builder()
                .setResourceId("bg")
                .setWidth(DimensionBuilders.expand())
                .setHeight(DimensionBuilders.expand()))
            // The renderer adds touch boxes to root and returns the matching views, which are kept
            // for the next resource request.
            bubbleLayout = BubbleTileRenderer(bubbleManager, folderIndex, root, isFavoritesOnly, FrameLayout(this))
                .renderBubbles()
        }
        return root
    }

    /**
     * Runs the base load task synchronously and turns each loaded bubble into two parallel
     * outputs: a padded Box with a click action added to frame, and a drawn view added to bubbles.
     * Both paddings are computed from the same pixel numbers, so each touch area lines up with its
     * picture.
     */
    class BubbleTileRenderer(
        private val manager: BubbleManager?,
        folder: Int,
        private val frame: LayoutElementBuilders.Box.Builder,
        private val isFavoritesOnly: Boolean,
        private val bubbles: FrameLayout,
    ) : BubbleLoadTask(manager, folder) {

        /**
         * True only while rendering a folder whose layout mode and settings allow text labels
         * under the bubbles.
         */
        private var haveLabels = false

        /**
         * Runs the whole load and layout on the calling thread, which is the IO coroutine, and
         * then returns the filled frame.
         */
        fun renderBubbles(): FrameLayout {
            doInBackground(1)
            return bubbles
        }

        @Synchronized
        override fun doInBackground(vararg params: Any): Any {
            // With no manager, nothing is drawn and the folder resets to 0.
            if (owner == null) folder = 0
            else {
                // The base task runs before anything below reads apps, circles, colors or the
                // order lists.
                super.doInBackground(params)

                val mWidth = (TileMetrics.getWidthDp() * TileMetrics.getDensity()).toInt()
                val mHeight = (TileMetrics.getHeightDp() * TileMetrics.getDensity()).toInt()
                val lp = ActionBar.LayoutParams(mWidth, mHeight)
                bubbles.setLayoutParams(lp)
                // Clearing views from an earlier render keeps repeated tile requests from stacking
                // bubbles.
                bubbles.removeAllViewsInLayout()

                // Both flags stay false unless the provider is favorites-only.
                val archerColor = if (!isFavoritesOnly) false else customOrder && layoutMode == 2
                val hasBackButton = if (!isFavoritesOnly) false
                else layoutMode == 20 || layoutMode == 18 || layoutMode == 1 || !customOrder

                if (isFavoritesOnly) {
                    // The default 0xffffff has a zero alpha byte, so uniform colouring stays off
                    // unless a colour with alpha was saved.
                    manager!!.uniformColor = manager!!.prefs.getInt("cf_uniform_color", 0xffffff)
                    // A zero alpha byte in the uniform colour turns off uniform colouring.
                    if ((manager!!.uniformColor and -0x1000000) == 0) {
                        manager!!.uniformColor = 0x0
                    } else {
                        if (!manager!!.hideRim) {
                            if (!manager!!.hollow) {
                                // When the rim is shown and bubbles are not hollow, uniform colour
                                // needs the theme's bubble image; if the file is missing or fails
                                // to decode, uniform colour is turned off.
                                val file = File(manager!!.themeDir, "wear_theme_bubble.png")
                                manager!!.bubbleBitmap = if (file.exists()) BitmapFactory.decodeFile(file.path) else null
                                if (manager!!.bubbleBitmap == null) {
                                    manager!!.uniformColor = 0
                                }
                            }
                        }
                    }
                }


                if ( !stopped && owner != null) {

                    val numBubbles = apps.size
                    // A folder's own setting wins; the global "always_hollow" value is only its
                    // default.
                    val alwaysHollow = if (folder == 0) manager!!.prefs.getBoolean("always_hollow", false)
                    else manager!!.getFolderBoolean("always_hollow_arc", folder, manager!!.prefs.getBoolean("always_hollow", false))
                    manager!!.hollow = alwaysHollow
                    // Labels appear only in folders, never in layout modes -3, -14 or 2, and only
                    // when the folder's label setting is above 0.
                    haveLabels = if (folder == 0) false else if (layoutMode == -3 || layoutMode == -14) false else if (layoutMode == 2) false else manager!!.getFolderInt("cf_archive_labels", folder, 0) > 0
                    if (haveLabels) manager!!.labelColor = manager!!.getFolderInt("cf_label_color", folder, -1)
                    manager!!.updateLayout()
                    // baseWidth holds the screen height in pixels and baseHeight holds the width.
                    // cx is half the width, and dw and dh both start at half the height.
                    var baseWidth = (TileMetrics.getHeightDp() * TileMetrics.getDensity()).toInt()
                    var baseHeight = (TileMetrics.getWidthDp() * TileMetrics.getDensity()).toInt()
                    val showBubbles = manager!!.hideRim || manager!!.hollow
                    val cx = baseHeight / 2
                    var dw = baseWidth / 2
                    var dh = baseWidth / 2
                    var diff = 0
                    // For example, on a screen 400 px wide and 360 px tall with spacing 40 in
                    // custom order: diff is 10, dw is 190 and dh is 170. On a non-circular screen
                    // dh then grows by 40 to 210.
                    if (baseWidth < baseHeight && customOrder) diff = spacing / 4
                    dw += diff
                    dh -= diff
                    if (!Bubble.isCircular) dh += baseHeight - baseWidth
                    val folderRows = StringBuilder()
                    val appList = StringBuilder()
                    // apps[0] is read before the loop, so an empty app list throws here and the
                    // tile request fails.
                    var info = apps[0]
                    val iterator = circles.iterator()
                    var flipped = false
                    var index = 0

                    while (iterator.hasNext()) {
                        val item: Bubble
                        val rows: Int
                        try {
                            item = iterator.next()
                            if (customOrder) {
                                // Once index passes the end of the order list it stops advancing,
                                // so every remaining item is skipped as well.
                                if (index >= orderLists[0].size) {
                                    continue
                                }
                                rows = orderLists[0][index] as Int
                            } else {
                                if (index >= defaultOrder.size) {
                                    continue
                                }
                                rows = defaultOrder[index]
                            }
                            // An order entry that points past the app list is skipped but still
                            // uses up its index.
                            if (rows >= apps.size) {
                                index += 1
                                continue
                            }
                            info = apps[rows]
                        } catch (fail: Exception) {
                            fail.printStackTrace()
                            return 0
                        }
                        // flipped is decided from the first item only and then applies to every
                        // later item.
                        if (isFavoritesOnly && index == 0 && item.y > 0 && archerColor) flipped = true
                        val out = item.x
                        try {
                            // Each bubble is saved as "x,y,r#", for example "50,-30,40#"; for
                            // favorites the activity names are saved too, in the same order.
                            if (persist[0]) {
                                folderRows.append(out).append(",").append(item.y).append(",").append(item.r).append(
                                    "#")
                                if (folder == 0) {
                                    appList.append(info.activityInfo.name).append("#")
                                }
                            }
                            manager!!.tagExtra = ""
                            if (hasBackButton) {
                                // With a 400 × 400 layout, a "hide" bubble of radius 100 or more
                                // shrinks to radius 50.
                                if ("hide" == info.activityInfo.name && item.r >= Math.min(Bubble.width,
                                        Bubble.height) / 4) item.r = Bubble.width / 8
                            }
                            val iSize = item.r
                            val r = item.y
                            val cDelta = cx - out
                            val resolution = colors[rows]
                            // cds is built after this call and reads tagKind and tagExtra, so it
                            // carries whatever values the manager holds after creating the view.
                            val bubble = manager!!.createBubbleView(info, showBubbles, iSize, resolution, true)
                            // The action text is package:activity:order index:tag; "hide" and
                            // "lock_bubble" items point to OpenDrawerActivity in this app instead.
                            val cds = if ("hide" == info.activityInfo.name || "lock_bubble" == info.activityInfo.name)
                                ("dyna.logix.bookmarkbubbles:" + "dyna.logix.bookmarkbubbles.OpenDrawerActivity" + ":" + rows + ":" + manager!!.tagKind + manager!!.tagExtra)
                            else
                                (info.activityInfo.packageName + ":" + info.activityInfo.name + ":" + rows + ":" + manager!!.tagKind + manager!!.tagExtra)

                            // The inner box spans the bubble's diameter in dp; for example, radius
                            // 40 px at density 2.0 gives 40 dp.
                            val insetValue = DimensionBuilders.dp(toDpInt(item.r * 2))
                            // add bubble touch bounds
                            val bounds = LayoutElementBuilders.Box.Builder().addContent(LayoutElementBuilders.Box.Builder().setWidth(insetValue).setHeight(insetValue)
                                .setModifiers(ModifiersBuilders.Modifiers.Builder().setClickable(ModifiersBuilders.Clickable.Builder().setId(cds)
                                    .setOnClick(ActionBuilders.LaunchAction.Builder().setAndroidActivity(ActionBuilders.AndroidActivity.Builder().setClassName(XTileClicks::class.java.name)
                                        .setPackageName(manager!!.context.packageName)
                                        .addKeyToExtraMapping("folder", ActionBuilders.AndroidIntExtra.Builder().setValue(folder))
                                        .addKeyToExtraMapping("action", ActionBuilders.AndroidStringExtra.Builder().setValue(cds)))))))

                            if (haveLabels) {
                                val f1 = 2f
                                // With labels, the bubble is lifted by half a label height, and
                                // its bottom padding grows by the same amount.
                                val labelBottom = (dh - r - iSize + labelHeight / f1).toInt()
                                bubble.setPadding(
                                    out - iSize + cx, (r - iSize + dw - labelHeight / f1).toInt(), cDelta - iSize,
                                    labelBottom
                                )
                                // The label is only drawn into the bitmap; the touch box still
                                // covers just the bubble.
                                val txt = TextView(manager!!.context)
                                val appPackage = info.activityInfo.packageName
                                val appClass = info.activityInfo.name
                                val name = manager!!.labelFor(null, appPackage, appClass)
                                txt.text = name
                                txt.maxLines = 1
                                txt.setPadding(
                                    out - iSize + cx, ((r + iSize + dw).toFloat() - f1 * labelHeight / 3f - iSize / 20).toInt(),
                                    cDelta - iSize, (labelBottom - labelHeight - iSize / 20).toInt()
                                )
                                txt.gravity = Gravity.CENTER
                                // Unit 0 sets the size in pixels: two thirds of the label height
                                // plus a tenth of the radius.
                                txt.setTextSize(
                                    0,
                                    labelHeight * f1 / 3f + item.r / 10
                                )
                                txt.setTextColor(manager!!.labelColor)
                                txt.ellipsize = TextUtils.TruncateAt.END
                                bubbles.addView(txt)
                                bounds.setModifiers(ModifiersBuilders.Modifiers.Builder()
                                    .setPadding(ModifiersBuilders.Padding.Builder()
                                        .setStart(DimensionBuilders.dp(toDpInt(out - item.r + cx)))
                                        .setTop(DimensionBuilders.dp(toDpFloat(item.y - item.r + dw - labelHeight / f1)))
                                        .setEnd(DimensionBuilders.dp(toDpInt(cDelta - item.r)))
                                        .setBottom(DimensionBuilders.dp(toDpInt((dh - item.y - item.r + labelHeight / f1).toInt())))
                                    ))
                            } else if (!flipped) {
                                // Left plus diameter plus right equals 2 × cx, and top plus
                                // diameter plus bottom equals dw + dh. With cx 200, dw = dh = 180,
                                // x 50, y -30 and r 40, the paddings are 210, 110, 110 and 170.
                                bubble.setPadding(
                                    out - iSize + cx, r - iSize + dw, cDelta - iSize, dh - r - iSize
                                )
                                // The tile box uses the same pixel paddings converted to dp, so
                                // the click area matches the drawn bubble.
                                bounds.setModifiers(ModifiersBuilders.Modifiers.Builder()
                                    .setPadding(ModifiersBuilders.Padding.Builder()
                                        .setStart(DimensionBuilders.dp(toDpInt(out - item.r + cx)))
                                        .setTop(DimensionBuilders.dp(toDpInt(item.y - item.r + dw)))
                                        .setEnd(DimensionBuilders.dp(toDpInt(cDelta - item.r)))
                                        .setBottom(DimensionBuilders.dp(toDpInt(dh - item.y - item.r)))
                                    ))
                            } else {
                                // Flipped mirrors the vertical position: the top uses dw - y
                                // instead of y + dw, so an item at y 30 is placed as if it were at
                                // -30.
                                bubble.setPadding(
                                    out - iSize + cx, dw - r - iSize, cDelta - iSize, r - iSize + dh
                                )
                                bounds.setModifiers(ModifiersBuilders.Modifiers.Builder()
                                    .setPadding(ModifiersBuilders.Padding.Builder()
                                        .setStart(DimensionBuilders.dp(toDpInt(out - item.r + cx)))
                                        .setTop(DimensionBuilders.dp(toDpInt(dw - item.y - item.r)))
                                        .setEnd(DimensionBuilders.dp(toDpInt(cDelta - item.r)))
                                        .setBottom(DimensionBuilders.dp(toDpInt(item.y - item.r + dh)))
                                    ))
                            }
                            // The click box goes into the tile layout, while the view goes into
                            // the frame that becomes the "bg" bitmap.
                            frame.addContent(bounds)
                            bubbles.addView(bubble)

                            // adds a smaller overlay bubble next to the main one
                            if (DraWearService.showBadges && "tRUDdwW012bs".contains(manager!!.tagKind)) {
                                // The theme bitmap is set aside while the badge is created, so the
                                // badge is made without it, and then restored for the next bubble.
                                val missingR = manager!!.bubbleBitmap
                                manager!!.bubbleBitmap = null
                                val badgeOwner = manager!!
                                val badgeSize = item.r / 3
                                // The badge gets colour 0 when a theme bitmap was set, and
                                // otherwise the bubble's own colour.
                                val badgeColor = if (missingR != null) 0 else colors[rows]
                                val badge = badgeOwner.createBubbleView(info, showBubbles, badgeSize, badgeColor, false)
                                manager!!.bubbleBitmap = missingR
                                // For radius 30, the badge radius is 10 and the inset is 40. The
                                // inset is added to the left and bottom paddings, which moves the
                                // badge right and up from the bubble.
                                val insetSize = item.r / 3 + item.r
                                if (haveLabels) {
                                    val f1 = 2f
                                    badge.setPadding(
                                        out - item.r + cx + insetSize,
                                        (item.y - item.r + dw - spacing - labelHeight / f1).toInt(), cx - out - item.r,
                                        (dh - item.y - item.r + spacing + labelHeight / f1).toInt() + insetSize
                                    )
                                } else if (flipped) {
                                    badge.setPadding(
                                        out - item.r + cx + insetSize, dw - item.y - item.r, cx - out - item.r,
                                        item.y - item.r + dh + insetSize
                                    )
                                } else {
                                    badge.setPadding(
                                        out - item.r + cx + insetSize, item.y - item.r + dw, cx - out - item.r,
                                        dh - item.y - item.r + insetSize
                                    )
                                }

                                bubbles.addView(badge)
                            }
                        } catch (fail: Exception) {
                            // A failure on one bubble is logged, and the loop goes on with the
                            // next index.
                            fail.printStackTrace()
                        }
                        index += 1
                    }
                    // Keys are "circles0" for favorites and "circles]3" for folder 3; both strings
                    // go through one editor and are written by the single apply.
                    if (persist[0]) {
                        val editor = manager!!.prefs.edit()
                        if (folder == 0) editor.putString("favorites", appList.toString())
                        editor.putString(
                            "circles" + (if (folder == 0) "" else ']') + folder, folderRows.toString()
                        ).apply()
                    }
                } else {
                    // When the task was stopped, nothing is drawn and the folder resets to 0.
                    folder = 0
                }
            }
            return 0
        }
        /**
         * Converts pixels to dp by dividing by the stored density, so 80 px at density 2.0 becomes
         * 40.
         */
        private fun toDpInt(px: Int) = px.toFloat() / TileMetrics.getDensity()
        private fun toDpFloat(px: Float) = px / TileMetrics.getDensity()
    }
}
