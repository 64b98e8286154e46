/*
 * Runs the screen where a grid of bubble views in bubbleContainer is resized, moved and
 * recoloured, next to a ListView of AppEntry rows in bubbles2. Each child view's id indexes
 * bubbles, which holds its grid position and radius, and bubbleKeys, which holds its key;
 * placeBubble turns those grid units into pixels. Display toggles and the sort mode are saved in
 * prefs, while the custom layout and per-entry keys live in prefs2. Editing a selected row either
 * opens a dedicated screen or dialog for special keys, or falls through to a colour picker.
 * Layouts can be copied to or pasted from the clipboard as text.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.shared.KeyValue;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.BubbleEditDialog;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.ClockBubble;
import dyna.logix.bookmarkbubbles.util.NotificationBubble;
import dyna.logix.bookmarkbubbles.util.PickLiveInfo;
import dyna.logix.bookmarkbubbles.util.WeatherService;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class WearAppListActivity extends AppCompatActivity {
    public static WearAppListActivity      activeInstance;
    /**
     * ITEM_IDS, ITEM_FLAGS and archiveTextFlags each have 20 entries and are meant to be read with
     * the same index; the value 2 appears twice in ITEM_IDS, so a search by value finds index 1
     * first.
     */
    public static final  int[]     ITEM_IDS      = { 1, 2, 3, 4, 5, 14, 17, 18, 19, 20, 21, 2, 9, 10, 15, 16, -3, -5, -17, -14 };
    public static final boolean[]  ITEM_FLAGS    = { false, false, false, false, false, false, false, false, false, false, false,
                                                     false, true, true, true, true, false, true, true, false };
    public static final boolean[]  archiveTextFlags    = { true, false, false, false, false, false, false, true, true, true, false, false,
                                                           false, false, false, false, false, false, false, false };

    String[]                       bubbleKeys;
    /**
     * Indexed by a bubble view's getId(), so every view in bubbleContainer that placeBubble
     * handles must have an id between 0 and bubbles.length - 1.
     */
    BubbleSlot[]                   bubbles;
    Context                        context;
    float                          startX;
    float                          startY;
    ImageView                      archiveButton;
    ImageView                      archiveIcon;
    ImageView                      arrowView;
    ImageView                      helpIcon4;
    /**
     * These four flags are recomputed from the alpha of four toggle views whenever FilterSort
     * flips a filter; alpha 1 means true.
     */
    boolean                        archiveShown;
    boolean                        batteryEnabled;
    boolean                        gridTool;
    boolean                        ambientMode2;
    AlertDialog dialog;
    private SeekBar                alphaSeekBar;
    private File                   iconDir;
    protected int                  selectedIndex2;
    ListView                       appList;
    private CheckBox               enabledBox;
    int bubbleBaseSize;
    SafePrefs                      prefs2;
    protected List<AppEntry>       bubbles2;
    FrameLayout                    bubbleContainer;
    AppListAdapter                 adapter;
    CheckBox                       autoLayoutBox;
    MenuItem                       menuItem;
    private View                   rootView;
    SeekBar                        sizeSeekBar2;
    SafePrefs                      prefs;
    protected WearSync             bubbleConfig;
    boolean                        busy;
    Set<String>                    exitApps;
    String                         batteryActivity;
    String                         calendarActivity;
    String                         todayActivity;
    String                         weatherActivity;
    String                         stepsActivity;
    String                         sunActivity;
    String                         readActivity;
    String                         unreadActivity;
    String                         dualActivity;
    String[]                       allowedKeys;
    private int                    cloudEditMode;
    private boolean isBlackText;
    private Drawable defaultIcon;
    private int                    hideSize;
    long lastClickTime;
    protected AppEntry             selectedItem;
    /**
     * Divisor in every grid-to-pixel conversion in placeBubble, setBubbleSize and growBubbles, so
     * it must be non-zero before any bubble is laid out.
     */
    int gridSize;
    int                            baseSize;
    int                            baseSize2;
    BubbleSlot[]                   bubblesBackup;
    /**
     * Passed to copyCells together with bubbles whenever a different bubble becomes selected.
     */
    BubbleSlot[]                   columnBubbles;
    View selectedView;
    boolean hasChanges2;
    /**
     * The view id of the selected bubble, used as the index into both bubbles and bubbleKeys.
     */
    int selectedIndex;
    /**
     * Subtracted from pixel positions only in compact mode.
     */
    int dragOffsetX;
    int dragOffsetY;
    int gridColumns;
    boolean isCompact;
    boolean bubblesDirty;
    int                            layoutMode;
    int []appSizes;
    DialogInterface.OnClickListener dialogClickListener;
    private boolean                dialogShown;
    boolean                        isReady;

    /**
     * Used by addPlaceholders to pair an index into bubbles2 (first) with that entry's drawableRes
     * (height).
     */
    class IndexedHeight {
        public int first;
        public int height;

        public IndexedHeight(int first, int height) {
            this.first = first;
            this.height = height;
        }
    }

    /**
     * One bubble in grid units; posX/posY and radius are scaled by bubbleBaseSize/gridSize in
     * placeBubble.
     */
    class BubbleSlot {
        public int posX;
        public int posY;
        public int radius;
        int extra;
    }

    /**
     * Stored min/max are converted only when the unit actually changes, using integer maths that
     * truncates toward zero: 50°F gives (50-32)*5/9 = 10°C, and 10°C gives 10*9/5+32 = 50°F.
     */
    void setWeatherMetric(boolean metric){
        int min = prefs.getInt("min_today",999);
        int max = prefs.getInt("max_today",-999);
        boolean was = prefs.getBoolean("weather_metric", true);
        if(was!=metric) {
            if(metric) {
                min = ((min - 32) * 5 / 9);
                max = ((max - 32) * 5 / 9);
            }else {
                min = (min * 9 / 5 + 32);
                max = (max * 9 / 5 + 32);
            }
        }

        SafeEditor edit = prefs.edit();
        edit.putBooleanSafe("weather_metric",metric);
        edit.putIntSafe("min_today",min);
        edit.putIntSafe("max_today",max);
        edit.putLongSafe("last_weather",0L);
        edit.apply();

        // Preferences are saved either way; the weather service is only started when
        // requestLocationPermission returns true.
        if(requestLocationPermission(19716,R.string.v984_location_why_weather,R.drawable.live_weather_today)) {
            context.startService(new Intent(context, WeatherService.class));
        }
    }

    /**
     * Applies one radius to every child whose alpha is exactly 1, which is how selected bubbles
     * are marked, then re-sizes and re-places each one.
     */
    void setBubbleSize(int size){
        for(int i =0; i < bubbleContainer.getChildCount(); i++){
            View child = bubbleContainer.getChildAt(i);
            if(child.getAlpha()==1){
                int id = child.getId();
                bubbles[id].radius = size;
                ViewGroup.LayoutParams params = child.getLayoutParams();
                // All operands are ints, so the division truncates before Math.round; for example,
                // bubbleBaseSize 400, radius 20 and gridSize 200 give 400*40/200 = 80 px.
                params.height = params.width = Math.round(bubbleBaseSize* (bubbles[id].radius*2)/gridSize);
                child.setLayoutParams(params);
                placeBubble(child);
            }
        }
    }

    public void ConfigFolder(View v) {
        // The RowHolder is read from the tag on the clicked view's grandparent, so the row layout
        // must keep the button exactly two levels below the tagged view.
        FolderAdapter.RowHolder holder = (FolderAdapter.RowHolder) ((View) v.getParent().getParent()).getTag();
        selectBubble(v, holder.folderId);
        dialog.dismiss();
    }

    /**
     * The positive (colors) and neutral (sizes) buttons share dialogClickListener, which has to
     * tell them apart by the button argument it receives.
     */
    public void ConfirmAction(MenuItem v) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.action_restore_default)
                .setMessage(R.string.are_you_sure).setPositiveButton(R.string.action_restore_colors, dialogClickListener)
                .setNeutralButton(R.string.action_restore_sizes, dialogClickListener)
                .setNegativeButton(android.R.string.no, null).setIcon(R.drawable.bce_layout).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // Runs in onShow because dialog buttons only exist once the dialog has been shown.
                BubbleHelper.fixButtonRowLayout(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        dialog.show();
    }

    public void CopyPasteLayout(MenuItem v) {
        String clip="";
        boolean valid = false;
        final View pasteLayout = LayoutInflater.from(this).inflate(R.layout.copy_paste_layout, null);
        final RadioButton copyButton = pasteLayout.findViewById(R.id.action_copy_layout);
        final RadioButton pasteButton  = pasteLayout.findViewById(R.id.action_paste_layout);

        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Keeps only '#', digits, '-' and ','; for example "A#1,2 #3" becomes "#1,2#3". A
            // missing clip or null text throws here and lands in the catch, which disables paste.
            clip = clipboard.getPrimaryClip().getItemAt(0).getText().toString().replaceAll("[^\\#0-9-,]", "");
            // split drops trailing empty parts, so "1,2#3,4#" counts 2. Fewer parts than
            // bubbleKeys shows a warning, and fewer than 3 disables paste entirely.
            int count = clip.split("#").length;
            if(count<bubbleKeys.length){
                pasteLayout.findViewById(R.id.not_enough_bubbles).setVisibility(View.VISIBLE);
                if(count<3){
                    pasteButton.setEnabled(false);
                }else{
                    valid = true;
                    // Shows paste_warning only while paste is checked, and hides the no-copy note
                    // once the user moves to paste.
                    pasteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            pasteLayout.findViewById(R.id.paste_warning).setVisibility(isChecked? View.VISIBLE: View.GONE);
                            if(!copyButton.isEnabled()) {
                                pasteLayout.findViewById(R.id.no_layout_to_copy).setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }else{
                valid=true;
                pasteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        pasteLayout.findViewById(R.id.paste_warning).setVisibility(isChecked? View.VISIBLE: View.GONE);
                        if(!copyButton.isEnabled()) {
                            pasteLayout.findViewById(R.id.no_layout_to_copy).setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            pasteLayout.findViewById(R.id.no_paste).setVisibility(View.VISIBLE);
            e.printStackTrace();
            pasteButton.setEnabled(false);
        }

        // With no list entries or no bubble slots, copy is disabled and paste is preselected only
        // if the clipboard passed the checks; otherwise nothing is checked, so OK does nothing.
        if (bubbles2 == null || bubbles2.size() == 0 || bubbles == null || bubbles.length == 0) {
            pasteLayout.findViewById(R.id.no_layout_to_copy).setVisibility(View.VISIBLE);
            copyButton.setEnabled(false);
            if(valid){pasteButton.setChecked(true);}
        }else{
            copyButton.setChecked(true);}

        // The inner click listener needs an effectively final copy of the filtered clipboard text.
        final String clipText = clip;
        final AlertDialog enablePro = new AlertDialog.Builder(this).setView(pasteLayout)
                .setIcon(R.drawable.bce_layout).setTitle(R.string.action_copy_paste_layout)
                .setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(copyButton.isChecked()){
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            // The copied text is whatever saveFavoritesOnly(false) returns, under
                            // the clip label "Layout".
                            ClipData clip = ClipData.newPlainText("Layout", saveFavoritesOnly(false));
                            clipboard.setPrimaryClip(clip);
                            BubbleHelper.showMessageRes(context, R.string.layout_copied, rootView);
                        }else if(pasteButton.isChecked()) {
                            try {
                                showSwapHint();
                                // The paste order is fixed: the hint, then Layout(null) if the
                                // empty view is showing, then custom_layout is written, and only
                                // then does AutoLayoutCheck run with the box unchecked.
                                if(!isEmptyViewHidden()){
                                    Layout(null);
                                }
                                SafeEditor edit = prefs2.edit();
                                edit.putStringSafe("custom_layout",swapHideEntry(clipText));
                                edit.apply();
                                autoLayoutBox.setChecked(false);
                                AutoLayoutCheck(autoLayoutBox);

                            } catch (Exception e) {
                                // Any exception during paste only shows a not_pasted message;
                                // preferences written before the failure stay written.
                                BubbleHelper.showMessageRes(context, R.string.not_pasted, rootView);
                                e.printStackTrace();
                            }
                        }
                    }
                }).create();
        enablePro.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                BubbleHelper.fixButtonRowLayout(enablePro.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        enablePro.show();
    }

    /**
     * Changes the radius of each selected bubble by amount, clamped to [baseSize2, baseSize2 +
     * sizeSeekBar2 max].
     */
    void growBubbles(int amount) {
        for(int i =0; i < bubbleContainer.getChildCount(); i++){
            View child = bubbleContainer.getChildAt(i);

            if(child.getAlpha()==1){
                int id = child.getId();
                bubbles[id].radius += amount;

                if(bubbles[id].radius>baseSize2+sizeSeekBar2.getMax()){
                    bubbles[id].radius=baseSize2+sizeSeekBar2.getMax();
                }
                if(bubbles[id].radius <baseSize2){bubbles[id].radius = baseSize2;}

                // The position shift uses the unclamped amount; with baseSize2 10, a max of 30,
                // radius 38 and amount 5, the radius stops at 40 while posX and posY still move by
                // 10.
                bubbles[id].posX += amount*2;
                bubbles[id].posY += amount*2;

                ViewGroup.LayoutParams params = child.getLayoutParams();
                params.height = params.width = Math.round(bubbleBaseSize* (bubbles[id].radius*2)/gridSize);
                child.setLayoutParams(params);
                placeBubble(child);
            }
        }
    }

    /**
     * Every matching row triggers a scroll, so the last match in bubbles2 is where the list ends
     * up.
     */
    void scrollToKey( String key){
        for(int i=0;i<bubbles2.size(); i++){
            if(keysMatch(bubbles2.get(i).key,key)){
                appList.smoothScrollToPosition(i);
            }
        }
    }

    public void EditBubble(View v) {
        // Clicks within one second of the previous one are ignored; the timestamp is updated
        // before selection, so a click whose selection fails still starts the one-second window.
        if (System.currentTimeMillis() - lastClickTime < 1000) { return; }
        lastClickTime=System.currentTimeMillis();
        TextView view;
        try {
            view = selectItemView(v);
        } catch (Exception e) {
            return;
        }
        if(selectedItem==null) {return;}

        // Special keys get their own screens only when a single item is selected; with several
        // selected, everything goes to the multi-colour picker below.
        boolean multiSelect = moreThanOneSelected();

        if(!multiSelect){
            if(selectedItem.key.equals("hide")) {
                startActivity(new Intent(this, ClockBubble.class));
                selectedItem = null;
                return;}
            if(selectedItem.key.equals("phone2_bubble")) {
                if(prefs.getBoolean("layout_tool_tips",true))
                    BubbleHelper.showMessageRes(this, R.string.battery_color, rootView);
                selectedItem = null;
                return;}
            if(keysMatch(selectedItem.key,calendarActivity)) {
                startActivity(new Intent(this, ClockBubble.class).putExtra("who_am_i",1));
                selectedItem = null;
                return;}
            if(keysMatch(selectedItem.key,todayActivity)) {
                showWeatherTodayDialog();
                selectedItem = null;
                return;}
            if(keysMatch(selectedItem.key,stepsActivity)) {
                showStepsGoalDialog();
                selectedItem = null;
                return;}
            if(keysMatch(selectedItem.key,weatherActivity)) {
                showWeatherCityDialog();
                selectedItem = null;
                return;}
            if(selectedItem.key.equals("lock_bubble")) {
                showLockBubbleDialog();
                selectedItem = null;
                return;}
            if("dynalogix.bubblecloud.themepack1.NotificationList".equals(selectedItem.key)) {
                startActivity(new Intent(this, NotificationBubble.class).putExtra("back",true));
                selectedItem = null;
                return;}
            // Unlike the other branches, the isTasker and live-info routes return without clearing
            // selectedItem.
            if(selectedItem.isTasker) {
                openTaskerSettings();
                return;
            }
            if(keysMatch(selectedItem.key,batteryActivity)
                    || keysMatch(selectedItem.key,sunActivity)
                    || keysMatch(selectedItem.key,readActivity)
                    || keysMatch(selectedItem.key,unreadActivity)
                    || keysMatch(selectedItem.key,dualActivity)) {
                LiveInfo(view);
                return; }
            // Loops over the length of PickLiveInfo.worldClockIds but indexes allowedKeys, so
            // allowedKeys must be at least that long.
            for(int i=0; i< PickLiveInfo.worldClockIds.length;i++){
                if(keysMatch(selectedItem.key,allowedKeys[i])){
                    LiveInfo(view);
                    return;
                }
            }
        }

        // The starting colour is the item's own, except that the calendar key uses cf_date_back
        // and the hide, phone2_bubble and lock_bubble keys use cf_digital_back, both defaulting to
        // opaque white.
        int color = selectedItem.color;
        if(!selectedItem.key.equals("hide")
                && !selectedItem.key.equals("phone2_bubble")
                && !selectedItem.key.equals("lock_bubble")
                ) {
            if(keysMatch(selectedItem.key,calendarActivity)){
                color = prefs2.getInt("cf_date_back",0xFFFFFFFF);
            }
        }else{
            color = prefs2.getInt("cf_digital_back",0xFFFFFFFF);
        }

        // Several selected items open the shared picker; a single non-pro item goes to
        // pickBubbleColor; a pro item opens complication settings.
        if(multiSelect){
            showColourPicker(multiSelect,color);
        }else if(!selectedItem.isPro) {
            pickBubbleColor(v, color);
        }else {
            showComplicationSettings();
        }
    }

    void selectBubbleView(boolean scrollToKey){
        // hasChanges2 is true only when the tapped view was already selected (alpha 1) and
        // layoutMode is 3; this must be read before the alpha is forced to 1.
        hasChanges2 = selectedView.getAlpha() == 1 && layoutMode == 3;
        selectedView.setAlpha(1);

        // Switching to a different bubble calls copyCells(bubbles, columnBubbles) and clears
        // bubblesDirty; tapping the same bubble again leaves both unchanged.
        if(selectedIndex!=selectedView.getId()){
            copyCells(bubbles, columnBubbles);
            bubblesDirty=false;
        }
        selectedIndex = selectedView.getId();

        if(scrollToKey){
            scrollToKey(bubbleKeys[selectedIndex]);
        }
        // The seek bar measures radius above baseSize2, which matches the lower clamp used in
        // growBubbles.
        sizeSeekBar2.setProgress(bubbles[selectedIndex].radius-baseSize2);
    }

    public void FilterSort(View v) {
        // All filter and sort clicks are ignored while busy is set.
        if (busy) {return;}

        switch (v.getId()) {
            case R.id.showFavorites:
            case R.id.showArchive:
            case R.id.showSystem:
            case R.id.showHidden:
                // the four filter toggles flip their alpha and store the flag
                float newAlpha = 1.2f - v.getAlpha();
                v.setAlpha(newAlpha);

                adapter.notifyDataSetChanged();
                switch (v.getId()) {  // save optional flag
                    case R.id.showFavorites:
                        SafeEditor edit = prefs.edit();
                        edit.putBooleanSafe("show_favorites",newAlpha == 1);
                        edit.apply();
                        break;
                    case R.id.showArchive:
                        edit = prefs.edit();
                        edit.putBooleanSafe("show_archive",newAlpha == 1);
                        edit.apply();
                        break;
                    case R.id.showSystem:
                        edit = prefs.edit();
                        edit.putBooleanSafe("show_system",newAlpha == 1);
                        edit.apply();
                        break;
                    case R.id.showHidden:
                        edit = prefs.edit();
                        edit.putBooleanSafe("show_hidden",newAlpha == 1);
                        edit.apply();
                        break;
                }
                // The derived booleans come from the alpha of four views, not from the clicked
                // one, so they are refreshed after every toggle before updateLayoutMode runs.
                archiveShown = (archiveIcon.getAlpha() == 1);
                batteryEnabled = (archiveButton.getAlpha() == 1);
                gridTool = (arrowView.getAlpha() == 1);
                ambientMode2 = (helpIcon4.getAlpha() == 1);
                updateLayoutMode();
                break;
            // sort_az and sort_size act as a radio pair: tapping the lit one does nothing,
            // otherwise it lights up, the other dims to 0.2, and sort_mode is stored as true for
            // A-Z and false for size before re-sorting.
            case R.id.sort_az:
                if (v.getAlpha() == 1) {
                    return;
                }
                v.setAlpha(1);
                findViewById(R.id.sort_size).setAlpha(0.2f);
                // save in flags
                SafeEditor edit = prefs.edit();
                edit.putBooleanSafe("sort_mode",true);
                edit.apply();
                sortItems();
                adapter.notifyDataSetChanged();
                break;
            case R.id.sort_size:
                if (v.getAlpha() == 1) {
                    return;
                }
                v.setAlpha(1);
                findViewById(R.id.sort_az).setAlpha(0.2f);
                // save in flags
                edit = prefs.edit();
                edit.putBooleanSafe("sort_mode",false);
                edit.apply();
                sortItems();
                adapter.notifyDataSetChanged();
                break;
        }
    }

    void loadPiece(String type){
        // Pushes the stored long for "piece_"+type into bubbleConfig, defaulting to 0 when absent.
        // A provider content URI is added only if a file with that name exists in iconDir.
        bubbleConfig.putItem("piece_"+type,prefs.getLong("piece_"+type,0L));
        if(new File(iconDir,type).exists()) {
            bubbleConfig.setItem(new KeyValue(type, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + type)));
        }
    }

    void resetSelection(){
        selectedItem=null;
        // Passing a null view and colour 0 to pickBubbleColor is how the colour picker is reset.
        pickBubbleColor(null,0);
    }

    // grid coordinates to pixels, offset by the bubble radius
    void placeBubble(View bubble){
        int id = bubble.getId();
        // Views whose id is not a valid slot index are left where they are.
        if(id< 0 || id>= bubbles.length){ return;}
        if(isCompact){
            // Converts the centre to a top-left corner; with bubbleBaseSize 400, gridSize 200,
            // posX 0 and radius 20, x = 400*(0+100-20)/200 = 160. The Y axis offsets by baseSize/2
            // instead of gridSize/2, and compact mode also subtracts the drag offsets.
            bubble.setX(bubbleBaseSize * (bubbles[id].posX + gridSize/2 - bubbles[id].radius) / gridSize - dragOffsetX);
            bubble.setY(bubbleBaseSize * (bubbles[id].posY + baseSize/2 - bubbles[id].radius) / gridSize - dragOffsetY);
        }else{
            bubble.setX(bubbleBaseSize * (bubbles[id].posX + gridSize/2 - bubbles[id].radius) / gridSize);
            bubble.setY(bubbleBaseSize * (bubbles[id].posY + baseSize/2 - bubbles[id].radius) / gridSize);
        }
    }

    void startTaskerSetup(){
        // Without defaultIcon, or when no isTasker entry has position 0 or a '?' key, setup falls
        // through to the error toast and the store page.
        if(defaultIcon != null) {
            addPlaceholders();
            for (int i = 0; i < bubbles2.size(); i++) {
                AppEntry item = bubbles2.get(i);
                if(item.isTasker&& ( item.position == 0 || item.key.contains("?"))){
                    selectedItem = item;
                    selectedIndex2 = i;
                    openTaskerSettings();
                    return;

                }
            }
        }

        Toast.makeText(context, R.string.tasker_error, Toast.LENGTH_LONG).show();
        try {
            // Opens the store listing through a market: URI pinned to the com.android.vending
            // package; if no app handles it, the exception is swallowed and the activity stays
            // open.
            startActivity(new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=net.dinglisch.android.taskerm"))
                .setPackage("com.android.vending"));
            // The activity finishes only if checkIconsLoaded returns true after the store was
            // opened.
            if(checkIconsLoaded()){
                finish();
            }
        } catch (Exception e) {

        }
    }

    // keeps one empty Tasker placeholder and drops surplus ones with their stored settings
    void addPlaceholders(){
        if(defaultIcon == null) {return;}

        List<IndexedHeight> placeholders = new LinkedList<>();
        // The count starts at 1, so with two isTasker entries the new placeholder key becomes
        // "-3:?:0".
        int taskerCount = 1;
        int placeholderCount = 0;
        int currentMax = 0;
        for(int i=0;i<bubbles2.size();i++){
            AppEntry item = bubbles2.get(i);
            if(item.isTasker) {
                taskerCount ++;
                // An isTasker entry with position 0 counts as a placeholder. Entries whose key
                // contains '?' are collected with their drawableRes for possible removal.
                if(item.position==0 ){
                    placeholderCount++;
                }
                if(!item.key.contains("?")){
                    // currentMax starts at 0 and keeps the smallest drawableRes among isTasker
                    // entries without '?'.
                    currentMax = Math.min(currentMax, item.drawableRes);
                }else{
                    placeholders.add(new IndexedHeight(i,item.drawableRes));
                }
            }
        }
        // Only one placeholder is added, and only when none exists.
        if(placeholderCount==0) {
            bubbles2.add(new AppEntry("-" + taskerCount + ":?:0", null, 0, BubbleEditDialog.randomColor(), null));
        }
        // Walking backwards means removing by index (first is an int, so remove(int) is used)
        // never shifts the positions still to be visited.
        for(int i = placeholders.size()-1; i >= 0; i--) {
            if(placeholderCount>1 && placeholders.get(i).height<currentMax){
                bubbles2.remove(placeholders.get(i).first);
                SafeEditor edit = prefs2.edit();
                // The removed entry's activity, fcolor, size. and color. keys in prefs2, suffixed
                // with its drawableRes, are deleted with it.
                edit.removeKey("activity"+placeholders.get(i).height);
                edit.removeKey("fcolor"+placeholders.get(i).height);
                edit.removeKey("size." +placeholders.get(i).height);
                edit.removeKey("color."+placeholders.get(i).height);
                edit.apply();
            }
        }

    }

    boolean keysMatch(String key, String key2){
        // Either null gives false. Otherwise keys match when they are equal or one equals the
        // other plus a ':' suffix: "a:1" matches "a", but "ab" does not.
        return key!=null
                && key2!=null
                && (key.equals(key2)|| key.startsWith(key2+":") || key2.startsWith(key+":"));
    }
}
