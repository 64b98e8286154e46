/*
 * Lays out a URL template's choices as a ring of petals around an app icon and builds the final
 * URL from the petals the user taps. The template in package_name holds bracketed groups of
 * "|"-separated options; PetalLayoutTask parses them into labels, with petalIds giving each
 * petal's group, sizes the ring off the UI thread and animates the petals out in onPostExecute. A
 * petal's view id is its index in labels, which the click listener uses to store that group's
 * value in urls; once every group has a value, the URL is opened on the watch or passed to the
 * phone. onPause may instead leave it as a pending preview launch.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.shared.CallURL;
import dyna.logix.bookmarkbubbles.shared.WearSync;

import dyna.logix.bookmarkbubbles.shared.SharedUtils;

import java.util.LinkedList;
import java.util.List;

public class FlowerActivity extends BubbleBaseActivity {
    /**
     * labels holds each option's raw text and petalIds its group number, both indexed by petal;
     * urls holds the chosen value per group and stays null until picked.
     */
    List<String> labels = new LinkedList<>();
    List<Integer> petalIds = new LinkedList<>();
    boolean ready = false;
    boolean editing = false;
    String[] urls;
    int currentIndex = 0;
    private Context context;
    String activityName;
    String packageName;
    ImageView centerImage;
    int centerX, centerY, radius;
    private WearSync urlLoader;
    /**
     * The view id decides the action: -3 (center icon) and -2 (background) only close, 1000 is the
     * edit petal, and 0 and up index labels.
     */
    View.OnClickListener petalClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            final int id = v.getId();
            vibrate(20);
            switch (id) {
                case -3:
                    break;
                case 1000:
                    // Set so that onPause neither treats this close as a launch nor reshows the
                    // service.
                    editing = true;
                    context.startActivity(new Intent(context, EditBubbleActivity.class).putExtra("activity", activityName)
                            .putExtra("package_name", packageName).putExtra("folders",false));
                    break;
                default:
                    if (id > -1 && petalIds.size() > id){
                        // Returning here skips finish, so the user can go on picking petals in the
                        // groups still open.
                        if (hasUnresolved(id)) return;
                        findViewById(1000).setVisibility(View.GONE);
                        final String url = buildUrl(id);
                        // When the URL can't be opened locally, a WearSync is created whose
                        // callback hands it to BubbleManager.openOnPhone.
                        if (!BubbleManager.openLocally(appPrefs, context, url)) urlLoader = new WearSync(context, new Runnable() {@Override public void run() {
                            BubbleManager.openOnPhone(urlLoader, url);}});
                    }
                    break;
            }
            finish();
        }
    };

    /**
     * Records the tapped option for its group, hides the group's other petals, then splices each
     * group's value back into the template in order; pieces "pre", "opts]mid", "opts2]end" give
     * "pre" + urls[0] + "mid" + urls[1] + "end".
     */
    private String buildUrl(int id) {
        String[] pieces = packageName.split("\\[");
        String pn = pieces[0];
        int idx = petalIds.get(id);
        urls[idx] = CallURL.beforeEquals(labels.get(id));
        for (int i = 0; i < petalIds.size(); i++)
            if (idx == petalIds.get(i))
                if (id != i) findViewById(i).setVisibility(View.GONE);
        // placeholders are filled in order, starting with the first group
        int part = 0;
        for (String piece : pieces)
            if (piece.contains("]"))
                try {pn = pn + urls[part++] + piece.split("\\]", -1)[1];} catch (Exception ignored){}
        return pn;
    }

    /**
     * Records the option like buildUrl and hides the rest of its group, then reports whether any
     * other group still has no value.
     */
    private boolean hasUnresolved(int id) {
        boolean unknownUrl = false;
        int idx = petalIds.get(id);
        urls[idx] = CallURL.beforeEquals(labels.get(id));
        for (int i = 0; i < petalIds.size(); i++)
            if (idx == petalIds.get(i)){
                if (id != i) findViewById(i).setVisibility(View.GONE);
            } else if (urls[petalIds.get(i)] == null) unknownUrl = true;
        return unknownUrl;
    }


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) return;
        Intent intent = getIntent();
        context = this;
        DraWearService.cacheScreenSize(this);

        activityName = intent.getStringExtra("activity");
        // Each "░" is turned back into ":" before the template is parsed.
        packageName = intent.getStringExtra("package_name").replace("░",":");
        frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Color.BLACK);
        // Id -2 sends a tap outside the petals to the listener's default case, which only closes.
        frameLayout.setId(-2);
        frameLayout.setOnClickListener(petalClickListener);
        setContentView(frameLayout, new FrameLayout.LayoutParams(DraWearService.screenSize.x, DraWearService.screenSize.y));
        new PetalLayoutTask().execute();
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    /**
     * Parses the template and searches for a petal size in the background; onPostExecute then
     * builds and animates the views, so labels, colors and the geometry fields must all be set
     * first.
     */
    class PetalLayoutTask extends AsyncTask<Void, Void, Void> {
        private int petalRadius;
        private int petalGap;
        private double angle;
        private double angleStep;
        Bitmap icon;
        String title;
        int top, bottom, left, right;
        List<Integer> colors = new LinkedList<>();
        List<Integer> spare = new LinkedList<>();
        @Override protected Void doInBackground(Void... params) {
            String pn = packageName;
            title = "\uD83D\uDCA1 " + appPrefs.getString("tasker_name"+activityName,"");
            try {
                // Without a stored tasker_name the title comes from the template.
                if (appPrefs.getString("tasker_name"+activityName,"").isEmpty()){
                    title = pn.replace("░",":");
                    title = title.replace("http://","").replace("https://","");
                    // Text between ":" and "@" is dropped, so "user:pw@host/x" becomes
                    // "user@host/x".
                    if (title.contains("@")) {
                        String host = title.split("@")[1];
                        title = title.split("@")[0];
                        if (title.contains(":")) title = title.split(":")[0];
                        title += "@" + host;
                    }
                    title = title.substring(0,Math.min(title.length(),30));
                }
                // Only a template whose first "[" comes before its first "]" gets petals;
                // otherwise labels stays empty and urls null.
                if (pn.indexOf("[") > -1 && pn.indexOf("[") < pn.indexOf("]")){
                    int color = R.drawable.petal_blue;
                    int id = 0;
                    String onString = getString(R.string.on).toLowerCase();
                    String offString = getString(R.string.off).toLowerCase();
                    for (String petal: pn.split("\\["))
                        if (petal.contains("]")) {
                            String p = petal.split("\\]")[0];
                            for (String sub : p.split("\\|")){
                                labels.add(sub); petalIds.add(id);
                                String url = CallURL.beforeEquals(sub).toLowerCase();
                                String label = CallURL.afterEquals(sub).toLowerCase();
                                // A group counts as yes/no when it has two options, or when the
                                // template has a single group and this option's value or label
                                // starts with "o"; such options get petal_no or petal_yes for off-
                                // or on-style words, the localized ones included, and the rest
                                // take the group color, blue for the first group and green after.
                                boolean binary = p.split("\\|").length == 2 || (pn.split("\\[").length == 2 && (url.charAt(0) == 'o' || label.charAt(0) == 'o'));
                                colors.add(binary &&
                                        (url.equals("0") || url.equals("n") || url.equals("no") || url.equals("off") || url.equals(offString) ||
                                        label.equals("0") || label.equals("n") || label.equals("no") || label.equals("off") || label.equals(offString))?R.drawable.petal_no
                                        : binary &&
                                        (url.equals("1") || url.equals("y") || url.equals("yes") || url.equals("on") || url.equals(onString) ||
                                       label.equals("1") || label.equals("y") || label.equals("yes") || label.equals("on") || label.equals(onString))? R.drawable.petal_yes
                                        :color);
                            } id++;
                            color = color == R.drawable.petal_blue? R.drawable.petal_green : color;
                        }
                    urls = new String[id];
                }
            } catch (Exception ignored){ignored.printStackTrace();}
            petalRadius = getResources().getDimensionPixelOffset(R.dimen.petal_r);
            petalGap = getResources().getDimensionPixelOffset(R.dimen.petal_gap);
            icon = BitmapFactory.decodeFile(getFilesDir()+"/wear_"+activityName+".png");
            // shrink the petals until the whole ring fits above the bottom edge
            while (petalRadius > petalGap * 2){
                // The center circle's diameter is the shorter screen side less one petal and two
                // gaps on each side; 320 px with petal_r 20 and gap 5 gives (320 - 80 - 20) / 2 =
                // 110.
                radius = (Math.min(DraWearService.screenSize.x, DraWearService.screenSize.y) - petalRadius * 4 - petalGap * 4) / 2;
                angle = 0;
                centerY = top = DraWearService.screenSize.y / 2 - radius;
                centerX = left = DraWearService.screenSize.x / 2 - radius;
                bottom = top + radius * 2;
                // Starting straight below the center at angle 0, the first petal is turned 0.1 rad
                // at a time until its lower edge is no lower than the circle's bottom.
                right = left + radius * 2;
                while ((int)(centerY + radius + Math.cos(angle) * (radius + petalGap + petalRadius)) + petalRadius > bottom) angle-= 0.1f;
                // Half the angle a petal plus half a gap spans on the ring of petal centers, so
                // petals 2 × angleStep apart don't overlap.
                angleStep = Math.asin((petalRadius + petalGap / 2f) / (radius + petalRadius + petalGap));
                // One step past the last of the labels.size() + 1 petals, edit petal included; the
                // size is kept when that spot is within one turn and above the bottom edge.
                double lastAngle = angle - angleStep * 2 * (labels.size() + 1);
                if (lastAngle > - 2 * Math.PI &&
                        (int)(centerY + radius + Math.cos(lastAngle) * (radius + petalGap + petalRadius)) + petalRadius <= bottom) return null;
                // The center resets before each shrink, so if no size fits the icon is drawn at
                // the top-left corner.
                centerX = centerY = 0;
                petalRadius--;
            }
            return null;
        }
        @Override protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            centerImage = new ImageView(context);
            centerImage.setImageBitmap(icon);
            centerImage.setY(centerY); centerImage.setX(centerX); centerImage.setId(-3);
            centerImage.setOnClickListener(petalClickListener);
            frameLayout.addView(centerImage, new FrameLayout.LayoutParams(radius * 2, radius * 2));

            FrameLayout.LayoutParams petalParams; petalParams = new FrameLayout.LayoutParams(petalRadius * 2, petalRadius * 2);
            // Index 0 is the edit petal with id 1000; each later petal's id is its labels index,
            // which the click listener maps to a group.
            for (int idx = 0; idx <= labels.size(); idx++) {
                View petal;
                if (idx == 0) {
                    petal = new ImageView(context);
                    ((ImageView) petal).  setImageResource(R.drawable.ic_edit);
                    ((ImageView) petal).setColorFilter(Color.DKGRAY);
                    petal.setBackgroundResource(R.drawable.petal_yellow);
                    int pdd = petalRadius / 3;
                    petal.setPadding(pdd,pdd,pdd,pdd);
                } else {
                    petal = new TextView(context);
                    ((TextView) petal).setText(CallURL.afterEquals(labels.get(idx - 1)));
                    petal.setBackgroundResource(colors.get(idx - 1));
                    ((TextView) petal).setTextColor(Color.WHITE);
                    ((TextView) petal).setTextSize(TypedValue.COMPLEX_UNIT_PX, petalRadius * 4 / 5);
                    ((TextView) petal).setSingleLine(true);
                    ((TextView) petal).setGravity(Gravity.CENTER);
                    int pdd = petalRadius / 4;
                    petal.setPadding(pdd,pdd,pdd,pdd);
                }
                // Every petal starts invisible at the center and animates to its ring spot, each
                // later one taking 100 ms longer; while selectedIndex is set they stop at 0.6
                // alpha.
                petal.setY(centerY);
                petal.setX(centerX);
                petal.setAlpha(0);
                petal.setOnClickListener(petalClickListener);
                petal.setId(idx < 1 ? 1000 : idx - 1);
                frameLayout.addView(petal, petalParams);
                float petalX = (float) (centerX + radius - petalRadius + Math.sin(angle) * (radius + petalGap + petalRadius));
                float petalY = (float) (centerY + radius - petalRadius + Math.cos(angle) * (radius + petalGap + petalRadius));
                petal.animate().setDuration(300 + idx * 100).alpha(selectedIndex < 0 ? 1 : 0.6f).x(petalX).y(petalY).start();
                // left, top, right and bottom grow to the ring's bounding box, and bottom then
                // places the title.
                if (petalX  < left) left = (int) petalX;
                if (petalY  < top) top = (int) petalY;
                if (petalY + petalRadius * 2 > bottom) bottom = (int) petalY + petalRadius * 2;
                if (petalX + petalRadius  * 2> right) right = (int) petalX + petalRadius * 2;
                // A smaller angle puts the next petal clockwise, from the bottom toward the left.
                angle-=angleStep * 2;

            }
            // The petals start stacked at the center spot, so the icon covers them until they move
            // out.
            if (centerImage != null)
                centerImage.bringToFront();

            TextView tv = new TextView(context);
            tv.setText(title);
            tv.setTextColor(Color.WHITE);
            tv.setMaxLines(3);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.biggest_text));
            tv.setAlpha(0);
            // Starts below the screen and slides up to just under the ring.
            tv.setY(DraWearService.screenSize.y);
            tv.setX(0);
            tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            frameLayout.addView(tv, new FrameLayout.LayoutParams(DraWearService.screenSize.x, DraWearService.screenSize.y / 2));
            tv.animate().setDuration(1000).alpha(1).y(bottom + petalGap).start();
            if (selectedIndex > -1) selectedIndex = labels.size() + 1;
        }
    }
    @Override protected void onPause() {
        super.onPause();
        overridePendingTransition(0, android.R.anim.fade_out);
        if (!editing) {
            if (BubbleManager.previewSupported && previewReady)
                try {
                    // With previews supported, the view shown at full scale decides the pending
                    // launch: a label petal whose groups all have values gives an http launch of
                    // the built URL, anything else clears it.
                    int id = viewAt(1f).getId();
                    if (id > -1 && petalIds.size() > id && !hasUnresolved(id))
                        FolderActivity.pendingLaunch = new String[]{"http", buildUrl(id)};
                    else FolderActivity.pendingLaunch = null;
                    FolderActivity.paused_at = System.currentTimeMillis();
                } catch (Exception e) {e.printStackTrace();}
            // The service is reshown, with idleSince 1 s ahead, only when not opened from a folder
            // and when DraWearService.ambientMode3 is set or the "edge" setting is non-zero.
            if ((getIntent() == null || !getIntent().hasExtra("folders")) &&
                    (getIntent() == null || getIntent().getIntExtra("source_folder",0) == 0) &&
                    (DraWearService.ambientMode3 || appPrefs.getInt("edge",1) != 0)) {
                DraWearService.idleSince = 1000 + System.currentTimeMillis();
                SharedUtils.startServiceCompat(context, new Intent(this, DraWearService.class).putExtra("show", true));
            }
        }
        finish();
        DraWearService.burnInActive = false;
    }
    @Override protected void click(View v) { v.callOnClick(); }
    /**
     * Counts the center icon and the edit petal along with one petal per label.
     */
    @Override protected int getBubbleCount() { return labels.size() + 2; }
    @Override public View onCreateView(String name, Context context, AttributeSet attrs) { return super.onCreateView(name, context, attrs); }
    @Override protected float getScale() { return 0.6f; }
    /**
     * Honours the "vibrate" setting, which defaults to on.
     */
    @Override void vibrate(int ms) { if (appPrefs.getBoolean("vibrate", true)) SharedUtils.vibrate(context, ms); }
}
