/*
 * Shows a full-screen circular menu of petals around a bubble's icon and carries out what the user
 * picks. A bookmark whose link template holds bracketed option groups gets one petal per option
 * and fills the picks into the URL; a contact gets action, phone number and email petals. onCreate
 * settles the screen centre or hands off to measuring and finishes, then PetalLayoutTask fills the
 * parallel lists texts, typeHeads, colors and icons and works out the geometry off the UI thread.
 * onPostExecute turns each list entry into a view whose id is its list index. The click listener
 * collects one pick per group in el until none is null, then calls the URL service or runs
 * ActionTask. onDestroyReq is shared by both listeners and blocks further input once closing
 * starts.
 */
package dyna.logix.bookmarkbubbles.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.FloatMeasureService;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.CallURL;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class Flower extends BubbleCloudActivity {
    /**
     * Full-screen root with id -2 and the click listener, so a tap on empty space reaches the
     * listener's final branch and closes the menu.
     */
    FrameLayout popupLayer;
    DisplayMetrics metrics;
    FrameLayout.LayoutParams params;
    private String contactId;

    /**
     * cloudX and cloudY come in as offsets from centerX and centerY and become the icon's top-left
     * screen corner in PetalLayoutTask; radius is the icon radius in pixels.
     */
    int centerX, centerY, cloudX, cloudY, radius, popupType;
    long cloudId;
    /**
     * Petal labels; the list index doubles as the petal view id and matches typeHeads, colors and
     * icons entry for entry.
     */
    List<String> texts = new LinkedList<>();
    /**
     * Group of each petal: the bracket group index for bookmarks; for contacts 0 is an action, 1
     * the open-contact petal, 2 a number and 3 an email.
     */
    List<Integer> typeHeads = new LinkedList<>();
    /**
     * One pick per group, null while that group still needs a choice; an empty string marks a
     * group as settled without a pick.
     */
    String el[];
    /**
     * Set when the intent gives an explicit position; ActionTask then skips the widget refresh.
     */
    boolean ignoreLife = false;
    ImageView iconView;

    private String widgetTag;
    private String actionData;

    int fix;

    private boolean contactMode = false;

    private TextView bubbleLabel;

    /**
     * Stays null until the first hint is posted, so its null state decides whether the hint waits
     * 4000 ms.
     */
    private Handler lifeHandler = null;
    private boolean gotSavedPosition = false;

    /**
     * Default number and email, empty when none; read from link fields 3 and 4 or from rows marked
     * with slotIndex Integer.MAX_VALUE.
     */
    String defNumber = "", defEmail = "";

    /**
     * Long press on a number or email petal toggles it as the contact's default, writes it to the
     * contact and to the stored link, and repaints that group's petals.
     */
    View.OnLongClickListener clyCloudLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onDestroyReq > 1) {
                return false;
            }
            // Changing the default needs write access to contacts, so without it the permission
            // screen opens and the press is consumed.
            if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(appContext, GetPermission.class).putExtra("permission", 19711));
                return true;
            }
            int ii = v.getId();
            // Email petals use the petal_no backgrounds and number petals petal_yes; the _def
            // variant marks the current default.
            int mailResourceId = typeHeads.get(ii) == 3 ? R.drawable.petal_no_def : R.drawable.petal_yes_def;
            int mailResourceIdN = typeHeads.get(ii) == 3 ? R.drawable.petal_no : R.drawable.petal_yes;

            boolean defSet = false;
            // Pressing the current default clears it, any other entry replaces it; e.g. with
            // defNumber "555" a long press on "555" sets defNumber to "" and leaves defSet false.
            if (texts.get(ii).equals(typeHeads.get(ii) == 3 ? defEmail : defNumber)) {
                if (typeHeads.get(ii) == 3)
                    defEmail = "";
                else
                    defNumber = "";
            } else {
                defSet = true;
                if (typeHeads.get(ii) == 3)
                    defEmail = texts.get(ii);
                else
                    defNumber = texts.get(ii);
            }
            try {
                // A failure to mark the primary entry is only logged; the stored default below is
                // still saved.
                ContactLoader.setPrimary(appContext, typeHeads.get(ii) != 3, contactId, texts.get(ii), defSet);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Field 3 of the link holds the default number and field 4 the default email, the same
            // slots PetalLayoutTask reads back.
            saveAction(typeHeads.get(ii) == 3 ? 4 : 3, typeHeads.get(ii) == 3 ? defEmail : defNumber);

            // Only petals of the pressed group are repainted: with a new default the pressed one
            // gets the _def background and the others the plain one, after clearing all get the
            // plain one.
            for (int i = 0; i < typeHeads.size(); i++) {
                if (typeHeads.get(i) == typeHeads.get(ii)) {
                    popupLayer.findViewById(i).setBackgroundResource(defSet ? (i == ii ? mailResourceId : mailResourceIdN) : mailResourceIdN);
                }
            }
            Toast.makeText(getApplicationContext(), getString((defSet ? R.string.default_set : R.string.default_cleared), texts.get(ii)), defSet ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();

            // Returning false lets the normal click run too, which happens only once an action has
            // been chosen (el[0] set).
            return el[0] == null;
        }
    };

    /**
     * 0 while the menu is open, 1 while a delayed close is pending, 2 once finishing; petal picks
     * are taken only at 0 and all input is ignored above 1.
     */
    private int onDestroyReq = 0;

    /**
     * Handles the edit petal (id 1000), choice petals (ids 0 and up) and any other id, which
     * closes the menu.
     */
    View.OnClickListener clyCloudClickListener = new View.OnClickListener() {
        @SuppressLint("ResourceType")
        @Override
        public void onClick(View view) {
            if (onDestroyReq > 1) {
                return;
            }
            int ii = view.getId();
            BubbleHelper.playSound(appContext, prefs.getInt("click", 0));

            if (ii == -3) {
                onDestroyReq = 2;
                finish();
                return;
            }
            // The edit petal hides every choice petal and opens the bubble editor with the bubble
            // id, the widget id and the "amI" value.
            if (ii == 1000) {
                for (int i = 0; i < typeHeads.size(); i++) {
                    findViewById(i).setVisibility(View.GONE);
                }
                Intent intent = new Intent(appContext, EditBubbleTask.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("id", cloudId);
                intent.putExtra("widget", popupType);
                intent.putExtra("amI", fix);
                startActivity(intent);
            } else if (ii > -1 && onDestroyReq == 0) {
                int j = -1;
                int theTypeHead = typeHeads.get(ii);
                // The pick is stored under the petal's group, so a second tap in the same group
                // overwrites the first.
                el[theTypeHead] = CallURL.beforeEquals(texts.get(ii));

                // In contact mode an action pick settles the contact group it does not need:
                // action "3" sets the number slot el[2] to "" and j to 2, actions 1, 2, 4 and 5
                // set the email slot el[3] to "" and j to 3; j names the group to hide.
                if (contactMode) {
                    if (el[theTypeHead].equals("3") && el[2] == null) {
                        el[2] = "";
                        j = 2;
                    } else if ("1245".contains(el[theTypeHead]) && el[3] == null) {
                        el[3] = "";
                        j = 3;
                    } else {
                        if (el[theTypeHead].equals("3"))
                            j = 2;
                        else if ("1245".contains(el[theTypeHead]))
                            j = 3;
                        // Picking a number settles the email group, so only an action can still be
                        // missing.
                        if (theTypeHead == 2) {
                            el[3] = "";
                            j = 3;
                        }
                    }
                    if (theTypeHead == 2 && findViewById(3) != null)
                        findViewById(3).setVisibility(View.GONE);
                }
                // Hides the other petals of the picked group, and in contact mode also those of
                // group j and, after a contact-open or email pick, every petal touched by this
                // test; any group still null sets fillIn.
                boolean fillIn = false;
                for (int i = 0; i < typeHeads.size(); i++) {
                    if (theTypeHead == typeHeads.get(i) || (contactMode && (theTypeHead == 1 || theTypeHead == 3 || typeHeads.get(i) == j))) {
                        if (ii != i && !(contactMode && i == 3 && theTypeHead == 3))
                            findViewById(i).setVisibility(View.GONE);
                    } else if (el[typeHeads.get(i)] == null)
                        fillIn = true;
                }
                if (fillIn) {
                    // If an action was picked and the needed group has a stored default, both
                    // defaults are copied into el and only the default petals stay visible, so the
                    // action runs at once instead of waiting for a second tap.
                    if (theTypeHead == 0 && ((j == 2 && !defEmail.isEmpty()) || (j == 3 && !defNumber.isEmpty()))) {
                        el[3] = defEmail;
                        el[2] = defNumber;
                        for (int i = 0; i < typeHeads.size(); i++) {
                            if ((typeHeads.get(i) == 2 && !texts.get(i).equals(defNumber)) || (typeHeads.get(i) == 3 && !texts.get(i).equals(defEmail))) {
                                findViewById(i).setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // the hint only waits on the first selection, later ones replace it at once
                        int delay = 0;
                        try {
                            if (lifeHandler == null) {
                                lifeHandler = new Handler();
                                delay = 4000;
                            }
                            // After a number pick the label shows that number until the delayed
                            // hint replaces it.
                            if (theTypeHead == 2) {
                                try {
                                    bubbleLabel.setText(texts.get(ii));
                                } catch (Exception ignore) {
                                }
                            }
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                            return;
                        }
                        try {
                            final int finalJ = j;
                            lifeHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bubbleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size));
                                    // Contact mode asks for an action after a number or email
                                    // pick, and for an email or number (plus the default hint)
                                    // after an action pick; bookmarks ask for the next group.
                                    bubbleLabel.setText(contactMode ? (theTypeHead != 0 ? getString(R.string.select_action) : ((finalJ == 2 ? getString(R.string.select_email) : getString(R.string.select_number)) + getString(R.string.default_set_hint))) : getString(R.string.select_next));
                                }
                            }, delay);
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                        // The remaining groups still need taps, so nothing runs yet.
                        return;
                    }
                }

                // All groups are settled from here on, so the edit petal is hidden.
                findViewById(1000).setVisibility(View.GONE);
                if (contactMode) {
                    // The action petals stay visible only when the open-contact petal was picked.
                    if (theTypeHead != 1) {
                        findViewById(0).setVisibility(View.GONE);
                    }
                    // An email picked without an action implies action "3", which ActionTask pairs
                    // with the email slot el[3].
                    if (theTypeHead == 3)
                        el[0] = "3";
                } else {
                    // Rebuilds the URL from the template in field 2: the text before the first '['
                    // and then, per group, its pick plus the text after ']'; e.g. "a[x|y]b[p|q]c"
                    // with el {"x","p"} gives "axbpc".
                    String actionData[] = Flower.this.actionData.split(":")[2].split("\\[");
                    String urlData = actionData[0];
                    int i = 0;
                    for (String action : actionData) {
                        if (action.contains("]")) {
                            String temp[] = action.split("\\]", -1);
                            try {
                                // A part whose pick or suffix is missing is skipped and the rest
                                // of the URL is still built.
                                urlData = urlData + el[i++] + temp[1];
                            }
                            catch (Exception e){
                                continue;
                            }
                        }
                    }
                    // The finished URL goes to the CallURL service as the "url_link" extra.
                    startService(new Intent(appContext, CallURL.class).putExtra("url_link", urlData));
                }
                // The freeze setting is read per widget id with the global "freeze" value as
                // fallback; widget id 0 uses the global key directly.
                boolean freeze = prefs.getBoolean("freeze" + (popupType == 0 ? "" : Math.abs(popupType)), prefs.getBoolean("freeze", false));
                boolean recenter = BubbleHelper.getBoolForId(Math.abs(popupType), prefs, "recenter", false);
                // Contacts, unfrozen menus and recentering close through ActionTask with an
                // hourglass label; a frozen bookmark menu only closes after 300 ms.
                if (contactMode || !freeze || recenter) {
                    onDestroyReq = 2;
                    try {
                        if (lifeHandler != null)
                            lifeHandler.removeCallbacksAndMessages(null);
                        bubbleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(fillIn ? R.dimen.text_size : R.dimen.title_size));
                        bubbleLabel.setText("⏳" + (fillIn ? getString(R.string.default_clear_hint) : ""));
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    new ActionTask().execute();
                } else {
                    // Marks the close as pending so further picks are ignored until finish runs;
                    // onPause drops this callback along with the hint.
                    onDestroyReq = 1;
                    lifeHandler = new Handler();
                    lifeHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 300);
                }
                return;
            }
            // Any other id, such as the background layer, closes the menu.
            onDestroyReq = 2;
            finish();
        }
    };

    /**
     * Keeps only the digits and turns a leading '+' into "00", so "+1 (555) 010" becomes
     * "001555010"; used to spot the same number written in different ways.
     */
    private String normalizePhone(String phone){
        StringBuilder sb = new StringBuilder(phone.startsWith("+") ? "00" : "");
        for(int i = 0; i < phone.length(); i++){
            final String s = phone.substring(i, i + 1);
            if("0123456789".contains(s))
                sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Writes a value into one ':'-separated field of the first "<>" part of actionData, stores
     * that part as the bubble's link and keeps actionData in step.
     */
    private void saveAction(int type, String value) {
        BookmarkDatabase db = new BookmarkDatabase(appContext);
        String temp[] = actionData.split("<>");
        String elements[] = temp[0].split(":", -1);
        // An existing field is replaced; a missing one is reached by padding, e.g. "c:id:Name"
        // with type 4 becomes "c:id:Name::v", giving fields c, id, Name, an empty one and v.
        if (type < elements.length){
            elements[type] = value;
            temp[0] = TextUtils.join(":", elements);
        }
        else {
            for(int i = elements.length; i <= type; i++)
                temp[0] += ":";
            temp[0] += value;
        }
        db.setLink(cloudId, temp[0]);
        db.close();
        actionData = TextUtils.join("<>", temp);
    }

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (getIntent() == null) return;
        Intent i = getIntent();
        widgetTag = i.getStringExtra("widget");
        fix = i.getIntExtra("amI", 0);
        popupType = i.getIntExtra("widgetid", 0);

        metrics = getResources().getDisplayMetrics();
        // The smaller display side goes into the preference keys, so centres and sizes are stored
        // separately per screen size.
        int orientation = Math.min(metrics.widthPixels, metrics.heightPixels);

        // Without an explicit position or any stored centre the menu cannot be placed, so the
        // measuring help screen (when "measure_help" is on) or the measuring service is started
        // instead and this activity ends.
        if (!i.hasExtra("dx") && !prefs.contains("centerX" + orientation + widgetTag) && !prefs.contains("centerX" + widgetTag)) {
            if (prefs.getBoolean("measure_help", true)) {
                Intent helpIntent = new Intent(appContext, HelpMeasure.class);
                helpIntent.putExtra("widget_id", popupType);
                helpIntent.putExtra("who_am_i", fix);
                helpIntent.putExtra("name", R.string.flower);
                helpIntent.putExtra("flower", true);
                helpIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(helpIntent);
            } else {
                Intent intent = new Intent(appContext, FloatMeasureService.class);
                intent.putExtra("launcher_safe", prefs.getBoolean("launcher_safe", false));
                intent.putExtra("widget_id", popupType);
                intent.putExtra("who_am_i", fix);
                intent.putExtra("flower", true);
                intent.putExtra("name", R.string.flower);
                startService(intent);
            }
            finish();
            return;
        }

        cloudX = i.getIntExtra("x", 0);
        cloudY = i.getIntExtra("y", 0);
        radius = i.getIntExtra("r", 0);
        cloudId = i.getLongExtra("id", 0);
        actionData = i.getStringExtra("action");

        popupLayer = new FrameLayout(appContext);
        popupLayer.setId(-2);
        popupLayer.setOnClickListener(clyCloudClickListener);
        params = new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);

        // The window is forced to the full display size so view coordinates match screen pixels in
        // the layout maths.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(popupLayer, params);
        WindowManager.LayoutParams lparams = getWindow().getAttributes();
        lparams.width = metrics.widthPixels;
        lparams.height = metrics.heightPixels;
        getWindow().setAttributes(lparams);

        String key = orientation + widgetTag;

        // Default centre: the horizontal middle and a vertical point derived from fractions of the
        // display height.
        centerX = metrics.widthPixels / 2;
        centerY = (int) ((metrics.heightPixels - metrics.heightPixels / 8.69f + metrics.heightPixels / 19.2f) / 2.0f - metrics.heightPixels / 19.2f);
        // Centre sources in order: explicit dx and dy extras, a centre saved for this screen size,
        // then a generic centre that is copied into the size-specific keys for later runs.
        if (i.hasExtra("dx")) {
            centerX = i.getIntExtra("dx", centerX);
            centerY = i.getIntExtra("dy", centerY);
            ignoreLife = true;
        } else if (prefs.contains("centerX" + key)) {
            centerX = prefs.getInt("centerX" + key, centerX);
            centerY = prefs.getInt("centerY" + key, centerY);
            gotSavedPosition = true;
        } else if (prefs.contains("centerX" + widgetTag)) {
            SafeEditor editor = prefs.edit();
            centerX = prefs.getInt("centerX" + widgetTag, centerX);
            editor.putIntSafe("centerX" + key, centerX);
            centerY = prefs.getInt("centerY" + widgetTag, centerY);
            editor.putIntSafe("centerY" + key, centerY);
            editor.apply();
            gotSavedPosition = true;
        } else radius = (int) (radius * 1.2f);
        // Layout runs in the background; views are added only in its UI-thread callbacks.
        new PetalLayoutTask().execute();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, android.R.anim.fade_out);
        // Pending hint updates and the delayed close are dropped when the menu leaves the
        // foreground.
        if (lifeHandler != null) {
            lifeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Fills the petal lists from the link or the contact, sizes the icon, keeps the petals on
     * screen, then adds the icon view in onProgressUpdate and the petals and title in
     * onPostExecute.
     */
    class PetalLayoutTask extends AsyncTask<Void, Void, Void> {
        /**
         * Petal radius and gap in pixels, from dimension resources.
         */
        private int petalSize, petalGap;
        /**
         * coptic is the angle of the next petal (x uses its sine, y its cosine); phi is half the
         * angular step between petals.
         */
        private double coptic, phi;
        /**
         * Box around the icon and all petals, used to place the title above or below it.
         */
        int bx1, bx2, by1, by2;
        List<Integer> colors = new LinkedList<>();
        List<Integer> icons = new LinkedList<>();
        private Uri iconLink;
        String title = null;

        /**
         * Removes the entry at the given index if it is the only one from there on.
         *
         * @param type the first index to look at
         * @return null if more than one entry follows, an empty string otherwise
         */
        private String removeOverflow(int type) {
            // With 7 entries and type 6 the last entry is removed and "" returned; with 6 entries
            // nothing is removed and "" returned; with 8 entries null is returned.
            if (texts.size() - type > 1)
                return null;
            if (texts.size() - type > 0)
                removeOverflowElement(type);
            return "";
        }

        /**
         * Removes one index from all four parallel lists so they stay aligned.
         */
        private void removeOverflowElement(int type) {
            texts.remove(type);
            typeHeads.remove(type);
            colors.remove(type);
            icons.remove(type);
        }

        /**
         * Builds the text of a text petal: in contact mode the part that sets it apart from other
         * entries of its group, otherwise CallURL.afterEquals of the stored text.
         */
        private String getOverlapText(int i) {
            String overText = texts.get(i);
            if (contactMode) {
                // test the contact fields (phones and emails) for common substrings.
                try {
                    int type = typeHeads.get(i);
                    String prefix = null;

                    if (type == 3 && overText.contains("@"))
                        prefix = "@" + overText.split("@")[1].toLowerCase();

                    while (true) {
                        int max = 0;

                        for (int j = 0; j < texts.size(); ++j) {
                            if (typeHeads.get(j) == type && i != j) {
                                String testText = texts.get(j);

                                if (prefix == null) {
                                    int overlap;
                                    for (overlap = 0; overlap < testText.length()
                                            && overlap < overText.length()
                                            && testText.charAt(overlap) == overText.charAt(overlap);
                                         ++overlap)
                                        ;
                                    if (overlap > max)
                                        max = overlap;
                                } else if (testText.toLowerCase().endsWith(prefix))
                                    max++;
                            }
                        }

                        // Strips the longest leading run shared with another entry of the group
                        // but keeps at least the last four characters, e.g. "5551234" next to
                        // "5559876" shows "1234"; a text shorter than four stays whole.
                        if (prefix == null) {
                            // remove common substring at the beginning of the field
                            return overText.substring(Math.max(0, Math.min(max, overText.length() - 4)));
                        } else {
                            if (max == 0)
                                return prefix.substring(1);

                            // The domain is shared, so the loop runs once more comparing leading
                            // characters instead.
                            prefix = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return overText;
                }
            } else
                return CallURL.afterEquals(overText);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (gotSavedPosition) {
                // check if the window size has changed between service drop and menu tap.
                BookmarkDatabase db = new BookmarkDatabase(appContext);
                try {
                    // Widget tags starting with 'l' read their measures under "l"-prefixed names.
                    String type = (widgetTag.charAt(0) == 'l' ? "l" : "");
                    int orientation = Math.min(metrics.widthPixels, metrics.heightPixels);
                    String key = orientation + widgetTag;
                    // Saved width and height come from the size-specific keys, else from generic
                    // keys that are copied into size-specific ones.
                    int savedH = -popupType;
                    int savedW = -popupType;
                    if (prefs.contains("h" + key)) {
                        savedH = (int) prefs.getFloat("h" + key, -popupType);
                        savedW = (int) prefs.getFloat("w" + key, -popupType);
                    } else if (prefs.contains("h" + widgetTag)) {
                        SafeEditor editor = prefs.edit();
                        savedW = (int) prefs.getFloat("w" + widgetTag, savedW);
                        editor.putFloatSafe("w" + key, savedW);
                        savedH = (int) prefs.getFloat("h" + widgetTag, savedH);
                        editor.putFloatSafe("h" + key, savedH);
                        editor.apply();
                    }

                    int h = db.getMeasure("h" + type, savedH, orientation);
                    int w = db.getMeasure("w" + type, savedW, orientation);

                    // Scales position and radius by the ratio of current to saved size, e.g.
                    // cloudX 100 with saved width 1000 and current width 1080 gives 108; an
                    // exception such as a zero saved size is logged and stops the scaling at that
                    // step.
                    cloudX = cloudX * w / savedW;
                    cloudY = cloudY * h / savedH;
                    radius = (h + w) * radius / (savedH + savedW);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                db.close();
            }

            try {
                // Bookmark links have the form "home:<title>:<url template>"; anything else is
                // treated as a contact.
                if (actionData.startsWith("home:")) {
                    //draw Bookmark menu
                    String urlData = actionData.split(":")[2];
                    title = actionData.split(":")[1];
                    // Without a stored title one is made from the URL: scheme removed, only the
                    // user part before ':' kept ahead of '@', e.g. "user:pw@host/x" shows
                    // "user@host/x", then cut to 30 characters.
                    if (title.isEmpty()) {
                        title = urlData.replace("░", ":");
                        title = title.replace("http://", "");
                        title = title.replace("https://", "");
                        if (title.contains("@")) {
                            String userPart = title.split("@")[0];
                            if (userPart.contains(":"))
                                userPart = userPart.split(":")[0];
                            title = userPart + "@" + title.split("@")[1];
                        }
                        title = title.substring(0, Math.min(title.length(), 30));
                    } else
                        title = title.replace("▓", ":");

                    // Option petals exist only when a '[' comes before a ']'; each bracket group
                    // becomes one group of petals split on '|'.
                    if (urlData.indexOf("[") < urlData.indexOf("]")) {
                        String[] urlParts = urlData.split("\\[");
                        String onName = getString(R.string.on).toLowerCase();
                        String offName = getString(R.string.off).toLowerCase();
                        int tah = 0, blip = R.drawable.petal_blue;
                        for (String ur : urlParts) {
                            if (ur.contains("]")) {
                                String temp[] = ur.split("\\]")[0].split("\\|");
                                for (String r : temp) {
                                    texts.add(r);
                                    typeHeads.add(tah);
                                    r = r.toLowerCase();
                                    String t = CallURL.beforeEquals(r).toLowerCase();
                                    String d = CallURL.afterEquals(r).toLowerCase();
                                    // An option gets yes/no colouring when its group has exactly
                                    // two options, or the template has a single group and its
                                    // label or value starts with 'o'.
                                    boolean ynq = temp.length == 2 || (urlParts.length == 2 && (t.charAt(0) == 'o' || d.charAt(0) == 'o'));
                                    // Off-like words (0, n, no, off, the localised off) give
                                    // petal_no and on-like words petal_yes; others get blue in the
                                    // first group and green in later groups.
                                    colors.add(ynq && (t.equals("0") || t.equals("n") || t.equals("no") || t.equals("off") || t.equals(offName) || d.equals("0") || d.equals("n") || d.equals("no") || d.equals("off") || d.equals(offName)) ? R.drawable.petal_no :
                                            ynq && (t.equals("1") || t.equals("y") || t.equals("yes") || t.equals("on") || t.equals(onName) || d.equals("1") || d.equals("y") || d.equals("yes") || d.equals("on") || d.equals(onName)) ? R.drawable.petal_yes : blip);
                                }
                                tah++;
                                if (blip == R.drawable.petal_blue)
                                    blip = R.drawable.petal_green;
                            }
                        }
                        // el gets one slot per bracket group, all null until picked.
                        el = new String[tah];
                    }
                } else {
                    // Contact mode needs read access to contacts; without it the permission screen
                    // opens and the menu ends.
                    if (!BubbleHelper.hasPermission(appContext, Manifest.permission.READ_CONTACTS)) {
                        BubbleHelper.startActivitySafely(appContext, new Intent(appContext, GetPermission.class).putExtra("permission", 19711));
                        finish();
                        return null;
                    }
                    contactMode = true;
                    System.currentTimeMillis();

                    // The stored link is read again from the database so defaults saved by earlier
                    // long presses replace the intent's copy; a null result keeps the intent's
                    // copy.
                    try {
                        BookmarkDatabase db = new BookmarkDatabase(appContext);
                        String temp[] = actionData.split("<>");
                        temp[0] = db.getLink(cloudId);
                        db.close();
                        if (temp[0] != null)
                            actionData = TextUtils.join("<>", temp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Fixed petals: "9" opens the contact (group 1) and "1" to "4" are actions
                    // (group 0) with dial, call, email and SMS icons.
                    texts.add("9");
                    typeHeads.add(1);
                    icons.add(R.drawable.action_contact);
                    colors.add(R.drawable.petal_green);
                    int[] contactActions = new int[]{R.drawable.action_dial, R.drawable.action_call, R.drawable.action_email, R.drawable.action_sms};
                    for (int i = 1; i < 5; i++) {
                        texts.add("" + i);
                        icons.add(contactActions[i - 1]);
                        typeHeads.add(0);
                        colors.add(R.drawable.petal_blue);
                    }
                    // Action "5" is added only when the package checked here is installed.
                    if (BubbleHelper.isPackageInstalled(appContext, "com.whatsapp")) {
                        texts.add("5");
                        typeHeads.add(0);
                        icons.add(R.drawable.action_whatsapp);
                        colors.add(R.drawable.petal_blue);
                    }
                    // Link fields: 1 is the contact id, 2 the name, 3 and 4 the optional default
                    // number and email.
                    String[] temp = actionData.split("<>")[0].split(":");
                    contactId = temp[1];
                    title = temp[2];
                    if (temp.length > 3) {
                        defNumber = temp[3];
                        if (temp.length > 4)
                            defEmail = temp[4];
                    }
                    String checkedContactIds = "";
                    List<ClockSlot> cli;
                    List<ClockSlot> clo;
                    // check other phone entries with the same name, until one of them might have either a phone number (clo) or an email (cli).
                    do {
                        checkedContactIds += contactId + ",";
                        clo = ContactLoader.queryDataRows(appContext, contactId, true);
                        cli = ContactLoader.queryDataRows(appContext, contactId, false);
                        // A contact id with neither kind of row is swapped for another contact
                        // with the same name, skipping ids already tried; the loop ends on a hit
                        // or when no id is left.
                        if (clo.isEmpty() && cli.isEmpty()) {
                            contactId = ContactLoader.findLookupKey(appContext, title, checkedContactIds);
                        } else {
                            break;
                        }
                    } while (contactId != null);
                    // More than one id was tried, so the matching contact differs from the stored
                    // one; it is saved in field 1 and the title notes the relink.
                    if (contactId != null && checkedContactIds.length() > contactId.length() + 1) {
                        // found another contact entry with the same name to be used
                        saveAction(1, contactId);
                        title += "\n(" + getString(R.string.relinked) + ")";
                    }

                    List<String> numberTexts = new LinkedList<>();
                    List<Integer> numberPositions = new LinkedList<>();

                    // k marks where the number petals start, for removeOverflow below.
                    int k = texts.size();
                    int type = 0;
                    String numberOverflow;
                    if (clo.size() > 0) {
                        // icons by phone type 1 to 20, any other type shows the icon at index 6
                        int[] typeList = new int[]{R.drawable.type_home, R.drawable.type_mobile, R.drawable.type_work, R.drawable.type_fax, R.drawable.type_fax,
                                R.drawable.sound, R.drawable.type_other, R.drawable.swap_horizontal, R.drawable.type_car, R.drawable.type_work,
                                0, R.drawable.type_star, R.drawable.type_fax, R.drawable.type_mobile, R.drawable.type_fax,
                                0, R.drawable.type_work, R.drawable.sound, R.drawable.type_contact, R.drawable.type_mobile};
                        for (ClockSlot c : clo) {
                            if (c.slotIndex != Integer.MAX_VALUE) {
                                String clockName = normalizePhone(c.clockName);
                                // Types 1 to 20 map to indexes 0 to 19, e.g. type 2 gives
                                // type_mobile; any other type uses index 6, and types 11 and 16
                                // map to 0, which shows the number as text.
                                int i2 = c.slotIndex;
                                if (i2 >= 1 && i2 <= 20)
                                    i2--;
                                else
                                    i2 = 6;
                                int icon = typeList[i2];

                                // Counts listed numbers whose type maps to the same icon; when two
                                // or more share it, the new petal shows its number instead.
                                int dupes = 0;
                                for (ClockSlot cs : clo)
                                    if (cs.slotIndex != Integer.MAX_VALUE && typeList[(cs.slotIndex < 1 || cs.slotIndex > 20) ? 6 : (cs.slotIndex - 1)] == icon)
                                        dupes++;

                                // types shared by several numbers show the number instead of an icon
                                int shownIcon = dupes > 1 ? 0 : icon;

                                // A number already listed, exactly or after normalizePhone, only
                                // updates the icon of its petal instead of adding another.
                                if (texts.contains(c.clockName))
                                    icons.set(texts.indexOf(c.clockName), icon);
                                else if (numberTexts.contains(clockName))
                                    icons.set(numberPositions.get(numberTexts.indexOf(clockName)), icon);
                                else if (type < 7) {
                                    // At most seven numbers get petals; numberPositions keeps each
                                    // normalised number's list index.
                                    numberTexts.add(clockName);
                                    numberPositions.add(texts.size());
                                    typeHeads.add(2);
                                    colors.add(R.drawable.petal_yes);
                                    texts.add(c.clockName);
                                    icons.add(shownIcon);
                                    type++;
                                }
                            } else if (defNumber.isEmpty())
                                defNumber = c.clockName;
                        }
                        // A single number is removed and its slot marked "", so no number choice
                        // is asked; several leave null and must be picked.
                        numberOverflow = removeOverflow(k);
                    } else {
                        // Without numbers the number-based actions are removed by their text,
                        // leaving the email action "3" and the open-contact petal.
                        if (texts.contains("5")) {
                            removeOverflowElement(texts.indexOf("5"));
                        }
                        removeOverflowElement(texts.indexOf("4"));
                        removeOverflowElement(texts.indexOf("2"));
                        removeOverflowElement(texts.indexOf("1"));
                        numberOverflow = "";
                    }

                    // Caps each kind by the count of the other: 0, 1, 2 or 3+ numbers allow 10, 6,
                    // 4 or 3 emails, and the same table then trims numbers; e.g. 5 numbers and 2
                    // emails allows both emails, then cuts numbers to 4.
                    int on[] = new int[]{10, 6, 4, 3};
                    int j = 0;
                    k = texts.size();
                    if (cli.size() > 0) {
                        for (ClockSlot c : cli) {
                            // Only rows with an '@', not already listed and within the cap become
                            // email petals; a row with slotIndex Integer.MAX_VALUE only fills the
                            // default email.
                            if (c.slotIndex != Integer.MAX_VALUE && c.clockName != null && c.clockName.contains("@") && !texts.contains(c.clockName) && j < on[Math.min(3, type)]) {
                                typeHeads.add(3);
                                colors.add(R.drawable.petal_no);
                                texts.add(c.clockName);
                                icons.add(0);
                                j++;
                            } else if (c.slotIndex == Integer.MAX_VALUE) {
                                if (defEmail.isEmpty())
                                    defEmail = c.clockName;
                            }
                        }
                        // Without any email petal the email action "3" is removed.
                        if (j == 0) {
                            removeOverflowElement(texts.indexOf("3"));
                        }
                    } else
                        removeOverflowElement(texts.indexOf("3"));
                    // Slot 0 waits for an action, slot 1 starts settled and becomes "9" when the
                    // open-contact petal is picked, slots 2 and 3 hold the number and email
                    // results; removeOverflow(k) may remove a lone email here.
                    el = new String[]{null, "", numberOverflow, removeOverflow(k)};

                    // drop phone numbers from the end when there are many emails
                    while (type > on[Math.min(3, j)]) {
                        // k still points past the last number, so each pass removes the last
                        // number petal.
                        k--;
                        removeOverflowElement(k);
                        type--;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            petalSize = getResources().getDimensionPixelOffset(R.dimen.petal_r);
            petalGap = getResources().getDimensionPixelOffset(R.dimen.petal_gap);
            // Two slots are added to the petal count for the edit petal and spacing.
            float slots = texts.size() + 2;
            // The icon plus two rings of petal and gap must fit across the shorter screen side, so
            // a larger radius is cut down to fit.
            if (radius * 2 + (petalSize + petalGap) * 4 > Math.min(metrics.widthPixels, metrics.heightPixels)) {
                radius = (Math.min(metrics.widthPixels, metrics.heightPixels) - (petalSize + petalGap) * 4) / 2;
            }
            // the icon must be large enough for all petals to fit around it
            double slotAngle = Math.PI / slots;
            // Radius needed so petals of diameter 2·petalSize plus gap fit around the whole
            // circle; e.g. petalSize 40, gap 10 and 6 texts give 8 slots and 90 / (2·sin(π/8)) −
            // 50 ≈ 67.
            radius = (int) Math.max(Math.max(radius, petalSize * 1.2), (petalGap + petalSize * 2) / (Math.sin(slotAngle) * 2.0) - petalGap - petalSize);
            // Kept so an over-wide fan can fall back to the plain radius.
            int oldRadius = radius;
            boolean nearTop = false, nearBottom = false, nearLeft = false, nearRight = false;
            // near a screen edge the petals only cover part of the circle, or the icon is moved away from the edge
            for (int tries = 0; tries < 10; tries++) {
                // Each edge test checks whether icon radius, two petal radii and the gap would
                // cross that edge from the current centre.
                nearTop = cloudY + centerY < petalSize * 2 + radius + petalGap;
                nearBottom = cloudY + centerY > metrics.heightPixels - petalSize * 2 - radius - petalGap;
                nearLeft = cloudX + centerX < petalSize * 2 + radius + petalGap;
                nearRight = cloudX + centerX > metrics.widthPixels - petalSize * 2 - radius - petalGap;
                boolean vertical = nearTop || nearBottom;
                boolean horizontal = nearLeft || nearRight;
                if (!vertical && !horizontal)
                    break;
                // In a corner the petals get a quarter circle, near one edge the wider span set
                // here.
                double span = vertical == horizontal ? Math.PI / 2 : 2.2439947907791415;
                // Enlarges the radius so the petals fit into that span, using the same chord
                // formula as above with slots − 1 steps.
                radius = Math.max(radius, (int) ((petalGap + petalSize * 2) / (Math.sin(span / (slots - 1.0f)) * 2.0) - petalGap - petalSize));
                // A fan too wide for the screen reverts the radius and pushes the icon away from
                // one edge (top, bottom, left, right in that order), then retries.
                if (radius * 2 + (petalSize + petalGap) * 4 > metrics.widthPixels) {
                    radius = oldRadius;
                    if (nearTop)
                        cloudY = petalSize * 2 + oldRadius + petalGap - centerY;
                    else if (nearBottom)
                        cloudY = metrics.heightPixels - petalSize * 2 - oldRadius - petalGap - centerY;
                    else if (nearLeft)
                        cloudX = petalSize * 2 + oldRadius + petalGap - centerX;
                    else if (nearRight)
                        cloudX = metrics.widthPixels - petalSize * 2 - oldRadius - petalGap - centerX;
                    radius = (int) Math.max(Math.max(oldRadius, petalSize * 1.2), (petalGap + petalSize * 2) / (Math.sin(slotAngle) * 2.0) - petalGap - petalSize);
                } else if (radius * 2 + (petalSize + petalGap) * 4 > metrics.heightPixels) {
                    // Same fallback when the fan is too tall, trying the side edges first.
                    radius = oldRadius;
                    if (nearLeft)
                        cloudX = petalSize * 2 + oldRadius + petalGap - centerX;
                    else if (nearRight)
                        cloudX = metrics.widthPixels - petalSize * 2 - oldRadius - petalGap - centerX;
                    else if (nearTop)
                        cloudY = petalSize * 2 + oldRadius + petalGap - centerY;
                    else if (nearBottom)
                        cloudY = metrics.heightPixels - petalSize * 2 - oldRadius - petalGap - centerY;
                    radius = (int) Math.max(Math.max(oldRadius, petalSize * 1.2), (petalGap + petalSize * 2) / (Math.sin(slotAngle) * 2.0) - petalGap - petalSize);
                }
            }

            // Start angle in steps of π/4 picked by the signs of the offsets; replaced below if an
            // edge was detected.
            if (cloudX < 0)
                coptic = cloudY < 0 ? 5.0 : 4.0;
            else
                coptic = cloudY < 0 ? 0.0 : 7.0;
            coptic = coptic * Math.PI / 4.0;

            // Turns the centre offset into the icon's top-left corner, kept at least petalGap
            // inside the screen; the bounds start as the icon box.
            by1 = cloudY = Math.max(petalGap, Math.min(cloudY - radius + centerY, metrics.heightPixels - radius * 2 - petalGap));
            cloudX = Math.max(petalGap, Math.min(cloudX - radius + centerX, metrics.widthPixels - radius * 2 - petalGap));
            bx1 = cloudX;
            by2 = by1 + radius * 2;
            bx2 = cloudX + radius * 2;
            // Uses the bubble's "link" image when that file exists in the app files directory,
            // else its "icon" image, through the app's content provider.
            File filesDir = getFilesDir();
            iconLink = Uri.parse("content://dyna.logix.bookmarkbubbles.provider/"
                    + (!new File(filesDir, "link" + cloudId + ".png").exists() ? "icon" : "link")
                    + cloudId + ".png");
            // Makes onProgressUpdate add the icon now, before the petal angles are finished.
            publishProgress();

            // Near an edge the first petal starts at a fixed angle; with sine for x and cosine for
            // y, 0 points down and π up.
            if (nearTop)
                coptic = Math.PI;
            else if (nearBottom)
                coptic = 0.0;
            else if (nearLeft)
                coptic = -Math.PI / 2;
            else if (nearRight)
                coptic = Math.PI / 2;

            // turn the first petal until it lies on screen
            while (isOutOfBounds((int) (cloudX + radius + Math.sin(coptic) * (petalGap + radius + petalSize)),
                    (int) (cloudY + radius + Math.cos(coptic) * (radius + petalGap + petalSize)))) {
                // Turns back in 0.1 rad steps until the first petal lies fully on screen.
                coptic -= 0.1f;
            }
            // Half the angle a petal plus half a gap fills at distance radius + petalGap +
            // petalSize; e.g. r 67, petal 40, gap 10 gives asin(45/117) ≈ 0.39 rad.
            phi = Math.asin((petalSize + petalGap / 2.0f) / (radius + petalSize + petalGap));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Index 0 is the edit petal with id 1000; index i shows entry i − 1 and gets id i − 1,
            // the id the click listeners look up in the lists.
            for (int i = 0; i <= texts.size(); i++) {
                View clyCloudButton;

                if (i == 0) {
                    clyCloudButton = new ImageView(appContext);
                    ((ImageView) clyCloudButton).setImageResource(R.drawable.ic_edit);
                    ((ImageView) clyCloudButton).setColorFilter(Color.DKGRAY);
                    clyCloudButton.setBackgroundResource(R.drawable.petal_yellow);
                    clyCloudButton.setPadding(petalSize / 3, petalSize / 3, petalSize / 3, petalSize / 3);
                } else {
                    // Contact petals with an icon show it; those with icon 0 and all bookmark
                    // petals show text.
                    if (contactMode && icons.get(i - 1) != 0) {
                        clyCloudButton = new ImageView(appContext);
                        ((ImageView) clyCloudButton).setImageResource(icons.get(i - 1));
                        ((ImageView) clyCloudButton).setColorFilter(Color.WHITE);
                        if (colors.size() > i - 1)
                            clyCloudButton.setBackgroundResource(colors.get(i - 1));
                        clyCloudButton.setPadding(petalSize / 3, petalSize / 3, petalSize / 3, petalSize / 3);
                    } else {
                        clyCloudButton = new TextView(appContext);
                        ((TextView) clyCloudButton).setText(getOverlapText(i - 1));

                        if (colors.size() > i - 1)
                            clyCloudButton.setBackgroundResource(colors.get(i - 1));
                        ((TextView) clyCloudButton).setTextColor(Color.WHITE);
                        ((TextView) clyCloudButton).setTextSize(TypedValue.COMPLEX_UNIT_PX, petalSize * 4 / (contactMode ? 6 : 5));
                        ((TextView) clyCloudButton).setSingleLine(true);
                        ((TextView) clyCloudButton).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                        clyCloudButton.setPadding(petalSize / 4, petalSize / 4, petalSize / 4, petalSize / 4);
                    }
                }
                // Each petal is 2·petalSize square and its position is its top-left corner.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(petalSize * 2, petalSize * 2);
                // cx takes cloudY and cy takes cloudX, each set on its own axis, so petals start
                // at the icon's corner.
                float cx = cloudY;
                clyCloudButton.setY(cx);
                float cy = cloudX;
                clyCloudButton.setX(cy);
                clyCloudButton.setAlpha(0);
                clyCloudButton.setOnClickListener(clyCloudClickListener);

                // Only number and email petals accept long presses, and the current defaults get
                // the _def backgrounds.
                if (contactMode && i != 0 && (typeHeads.get(i - 1) == 2 || typeHeads.get(i - 1) == 3)) {
                    clyCloudButton.setOnLongClickListener(clyCloudLongClickListener);
                    if (typeHeads.get(i - 1) == 2 && texts.get(i - 1).equals(defNumber)) {
                        clyCloudButton.setBackgroundResource(R.drawable.petal_yes_def);
                    } else if (typeHeads.get(i - 1) == 3 && texts.get(i - 1).equals(defEmail)) {
                        clyCloudButton.setBackgroundResource(R.drawable.petal_no_def);
                    }
                }
                clyCloudButton.setId(i < 1 ? 1000 : i - 1);

                popupLayer.addView(clyCloudButton, params);
                // Ring position: centre of the icon plus radius + petalGap + petalSize along
                // coptic, minus petalSize to reach the corner.
                float ex = (float) (cloudX + radius - petalSize + Math.sin(coptic) * (petalGap + radius + petalSize));
                float ey = (float) (cloudY + radius - petalSize + Math.cos(coptic) * (radius + petalGap + petalSize));
                // Later petals take 100 ms longer each, so they fan out in order.
                clyCloudButton.animate().setDuration(300 + i * 100).alpha(1f).x(ex).y(ey).start();

                // calc bounds
                if (ex < bx1) bx1 = (int) ex;
                if (ey < by1) by1 = (int) ey;
                if (ey + 2 * petalSize > by2) by2 = (int) ey + 2 * petalSize;
                if (ex + 2 * petalSize > bx2) bx2 = (int) ex + 2 * petalSize;
                // Moves the angle by one full petal step for the next one.
                coptic -= phi * 2.0;
            }

            // Keeps the icon above petals that start beneath it.
            if (iconView != null)
                iconView.bringToFront();
            bubbleLabel = new TextView(appContext);
            bubbleLabel.setText(title);
            bubbleLabel.setTextColor(Color.WHITE);
            bubbleLabel.setMaxLines(3);

            int textSize = getResources().getDimensionPixelSize(R.dimen.title_size);
            bubbleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            bubbleLabel.setAlpha(0);
            // The title goes below the petals when there is more room below than above, else above
            // them.
            boolean flip = by1 < metrics.heightPixels - by2;
            bubbleLabel.setY(flip ? by2 + metrics.heightPixels / 6 : by1 - metrics.heightPixels / 3);
            bubbleLabel.setX(bx1);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bx2 - bx1, metrics.heightPixels / 6);
            bubbleLabel.setGravity((flip ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER);
            popupLayer.addView(bubbleLabel, params);
            // Fades the title in while sliding it to petalGap from the petal box.
            bubbleLabel.animate().setDuration(1000).alpha(1f).y(flip ? by2 + petalGap : by1 - petalGap - metrics.heightPixels / 6).start();
        }

        @SuppressLint("ResourceType")
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            iconView = new ImageView(appContext);
            iconView.setImageURI(iconLink);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(2 * radius, 2 * radius);
            float cx = cloudY;
            iconView.setY(cx);
            float cy = cloudX;
            iconView.setX(cy);
            iconView.setAlpha(0);
            popupLayer.addView(iconView, params);
            iconView.animate().setDuration(200).alpha(1f).start();
        }

        /**
         * True when a petal centred at (x, y) plus the gap would cross any screen edge.
         */
        boolean isOutOfBounds(int x, int y) {
            return (x + petalSize + petalGap > metrics.widthPixels || x - petalSize - petalGap < 0 || y + petalSize + petalGap > metrics.heightPixels || y - petalSize - petalGap < 0);
        }
    }

    /**
     * Runs the chosen contact action or bumps the bookmark, refreshes widgets when allowed and
     * closes the activity.
     */
    class ActionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            BookmarkDatabase db = new BookmarkDatabase(appContext);
            int aye = 0;
            try {
                if (contactMode) {
                    String e[] = actionData.split("<>");
                    // Code 9 when the open-contact petal was picked, else el[0] parsed as a
                    // number, paired with the email for action "3" or the number otherwise.
                    aye = BubbleHelper.openContact(db, e, 0, prefs, appContext,
                            el[1].equals("9") ? 9 : Integer.parseInt(el[0]),
                            el[1].equals("9") ? null : el[el[0].equals("3") ? 3 : 2]);
                } else
                    aye = db.bumpBookmark(cloudId, prefs, true);
            } catch (NumberFormatException e) {
                // A non-numeric action is logged and leaves the result at 0.
                e.printStackTrace();
            }
            db.close();
            // Widgets are refreshed with the negated result, except when the menu was opened at an
            // explicit position.
            if (!ignoreLife)
                BubbleHelper.refreshWidgets(appContext, fix, -aye);
            finish();
            return null;
        }
    }
}
