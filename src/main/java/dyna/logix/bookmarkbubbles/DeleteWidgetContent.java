/*
 * Shows a dialog for removed bookmark widgets that lets the user delete their stored bubbles, keep
 * them, or merge them into another target. onCreate reads the widget kind and ids from the intent.
 * For a single id it fills choiceIds and choiceLabels from live app and contact widgets, the
 * "orphans" preference set and the main list. If the removed widget holds no bookmarks, it cleans
 * up and closes at once. The Delete, Keep and merge buttons lead to clearOrphans, dismissDialog or
 * applyChoice, and every one of these paths finishes the activity.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DeleteWidgetContent extends BubbleCloudActivity {

    /**
     * Both arrays are indexed by widgetKind, so the "iam" extra must be 0, 1 or 2.
     */
    private final static int[] deleteTitleIds = {R.string.delete_links_title, R.string.delete_apps_title, R.string.delete_contacts_title};
    private final static int[] deletePromptIds = {R.string.delete_links_prompt, R.string.delete_apps_prompt, R.string.delete_contacts_prompt};

    private int[] widgetIds;
    private int widgetKind;
    /**
     * Parallel to the dialog labels: position i maps to the target id at i. 399996 means "create
     * folder", 0 means the main bookmark list, and negated ids stand for contact widgets.
     */
    private List<Integer> choiceIds;

    /**
     * -1 means nothing is picked. The list listener stores the clicked position, and applyChoice
     * later overwrites it with the resolved target id.
     */
    private int selectedIndex = -1;

    /**
     * For widget kinds other than 0, removes each deleted id in both signed forms from "orphans"
     * and drops every BubbleHelper.prefKeys setting suffixed with it. For example, id 57 removes
     * "57", "-57" and key+"57". Errors are only printed.
     */
    private void clearOrphans() {
        try {
            // drop the orphan entries and per-widget settings of the deleted ids
            if (widgetKind != 0) {
                // The set from getStringSet is copied before editing, because SharedPreferences
                // forbids modifying the instance it returns.
                Set<String> orphans = new HashSet<>(preferences.getStringSet("orphans", new HashSet<String>()));
                SafeEditor editor = preferences.edit();

                for (int widgetId : widgetIds) {
                    orphans.remove("" + widgetId);
                    orphans.remove("-" + widgetId);
                    for (String key : BubbleHelper.prefKeys) {
                        editor.removeKey(key + widgetId);
                    }
                }
                editor.putStringSetSafe("orphans", orphans);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissDialog() {
        // Widgets are refreshed only when premium bit 1 is clear; the activity closes either way.
        if ((premiumFlags & 1) == 0) BubbleHelper.refreshWidgets(appContext, 1, 0);
        finish();
    }

    /**
     * If the position is out of range or is the create-folder entry, a fresh id from nextWidgetId
     * becomes the target. It inherits the removed widget's name, or a built title, and a folder
     * intent is prepared. Otherwise the chosen entry's id is the target. Then the removed widget's
     * data is merged via mergeWidgets(target, removed), and its bubble settings are copied across.
     */
    public void applyChoice() {
        BookmarkDatabase db = new BookmarkDatabase(appContext);
        Intent intent = null;
        // With selectedIndex -1, the first test short-circuits before choiceIds is read. This lets
        // the frozen prompt's button work even when no choice list was built, for example when
        // several ids were passed.
        if ((this.selectedIndex < 0) || (this.selectedIndex >= choiceIds.size()) || choiceIds.get(this.selectedIndex) == 399996) {
            selectedIndex = db.nextWidgetId();

            String newFolderName = preferences.getString("name" + widgetIds[0], BubbleHelper.buildWidgetTitle(appContext, selectedIndex, widgetKind));
            SafeEditor editor = preferences.edit();
            editor.putStringSafe("name" + selectedIndex, newFolderName);
            editor.apply();
            intent = BubbleHelper.createFolderIntent(true, appContext, selectedIndex, newFolderName, widgetKind);
        } else {
            selectedIndex = choiceIds.get(this.selectedIndex);
        }

        db.mergeWidgets(selectedIndex, widgetIds[0]);
        db.close();

        SafeEditor editor = BubbleHelper.copyBubbleSettings(preferences, selectedIndex, widgetIds[0]);
        editor.apply();

        // The contact action is stored under the absolute target id. The default 9 is never used
        // because contains was checked first.
        if ((widgetKind != 2) && preferences.contains("revised_contact_action" + widgetIds[0])) {
            editor = preferences.edit();
            editor.putIntSafe("revised_contact_action" + Math.abs(selectedIndex), preferences.getInt("revised_contact_action" + widgetIds[0], 9));
            editor.apply();
        }

        clearOrphans();
        // Mode: target > 0 gives 1; target 0, or premium bit clear, gives 0; anything else gives
        // 2. The second argument is 0 without premium; otherwise a positive target is negated. For
        // example, with premium, target 12 gives (1, -12) and target -12 gives (2, -12).
        BubbleHelper.refreshWidgets(appContext, selectedIndex > 0? 1 : (selectedIndex == 0 || ((premiumFlags & 1) == 0))? 0 : 2, (premiumFlags & 1) == 0? 0 : (selectedIndex > 0)? -selectedIndex : selectedIndex);
        if (intent != null) {
            // Only a newly created folder target has an intent, and it is started before
            // finishing.
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent ownIntent = getIntent();
        widgetKind = ownIntent.getIntExtra("iam", 0);
        widgetIds = ownIntent.getIntArrayExtra("ids");
        boolean hasAllWidgetsBeenFreezed = true;

        // Closes the activity held in instance; any exception, including a null reference, is
        // ignored.
        try {
            instance.finish();
        } catch (Exception e) {}
        super.onCreate(savedInstanceState);

        Context context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        List<CharSequence> choiceLabels = new ArrayList<>();

        // The choice list is built only for exactly one id. With several ids,
        // hasAllWidgetsBeenFreezed stays true, so the plain delete prompt is shown.
        if (widgetIds.length == 1) {
            BookmarkDatabase db = new BookmarkDatabase(appContext);

            if (widgetKind == 0) {
                // Kind 0 always works on the shared id 0, so counting and deleting target the main
                // list.
                widgetIds[0] = 0;
            }
            AppWidgetManager manager = AppWidgetManager.getInstance(getApplication());
            int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(appContext, MyWidgetProvider.class));

            // Leaves without a dialog when nothing is stored, or for kind 0 while MyWidgetProvider
            // widgets still exist.
            if ((db.countBookmarks(widgetIds[0]) == 0) || ((widgetKind == 0) && (appWidgetIds.length > 0))) {
                try {
                    db.close();
                    clearOrphans();
                    dismissDialog();
                    this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            } else {
                choiceIds = new LinkedList<>();
                // With premium bit 1, the create-folder entry comes first, at position 0.
                if ((premiumFlags & 1) > 0) {
                    choiceIds.add(399996);
                    choiceLabels.add(getString(R.string.pop_create_folder));
                }

                // Other app widgets are offered under their own positive ids; the removed widget
                // itself is skipped.
                for (int widgetId : manager.getAppWidgetIds(new ComponentName(appContext, MyAppsWidgetProvider.class))) {
                    try {
                        if (widgetIds[0] != widgetId) {
                            int amountLeft = db.countBookmarks(widgetId);
                            choiceIds.add(widgetId);
                            choiceLabels.add(BubbleHelper.buildItemLabel(appContext, preferences, widgetId, Math.abs(widgetId), amountLeft));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if ((premiumFlags & 1) > 0) {
                    // Contact widgets are counted and stored under negated ids, while the label
                    // gets the positive number.
                    for (int widgetId : manager.getAppWidgetIds(new ComponentName(appContext, MyContactsWidgetProvider.class))) {
                        try {
                            if (widgetIds[0] != widgetId) {
                                int amountLeft = db.countBookmarks(-widgetId);
                                choiceIds.add(-widgetId);
                                choiceLabels.add(BubbleHelper.buildItemLabel(appContext, preferences, -widgetId, Math.abs(widgetId), amountLeft));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Orphan keys are parsed as signed ints. Only those whose absolute value lies in
                // 100000..399995 are offered, and empty ones only with premium.
                for (String key : preferences.getStringSet("orphans", new HashSet<String>())) {
                    int oldId = Integer.parseInt(key);
                    int oldWidgetKind = Math.abs(oldId);
                    if ((oldWidgetKind > 99999) && (oldWidgetKind < 399996) ) {
                        int amountLeft = db.countBookmarks(oldId);
                        if ((amountLeft > 0) || ((premiumFlags & 1) > 0)) {
                            choiceIds.add(oldId);
                            choiceLabels.add(BubbleHelper.buildItemLabel(appContext, preferences, oldId, oldWidgetKind, amountLeft));
                        }
                    }
                }

                // The dialog is frozen when there is no real choice beyond the create-folder entry
                // and no link widgets exist. This is computed before the main-list entry is added,
                // so that entry does not count. For example, premium with only the folder label
                // and zero link widgets gives true.
                hasAllWidgetsBeenFreezed = (choiceLabels.size() <= ((premiumFlags & 1) > 0? 1 : 0)) && (appWidgetIds.length <= 0);
                int amountLeft = db.countBookmarks(0);
                // The main list is a merge target only for kinds 1 and 2, labelled with its
                // bookmark count.
                if (widgetKind != 0) {
                    choiceIds.add(0);
                    choiceLabels.add("" + amountLeft + " " + getResources().getString(R.string.bookmark));
                }
            }
            db.close();
        }

        builder
                .setIcon(BubbleHelper.smallTypeIcons[widgetKind])
                .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            BookmarkDatabase db = new BookmarkDatabase(appContext);
                            // delete cloud(s)
                            db.deleteWidgets((widgetKind == 0) ? new int[]{0} : widgetIds);
                            db.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        clearOrphans();
                        dismissDialog();
                    }
                })
                .setNeutralButton(R.string.keep, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismissDialog();
                    }
                })
                .setCancelable(false);

        if (hasAllWidgetsBeenFreezed) {
            // The positive button calls applyChoice with selectedIndex still -1, which always
            // creates a new folder.
            builder.setTitle(deleteTitleIds[widgetKind])
                    .setPositiveButton(R.string.pop_create_folder, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            applyChoice();
                        }
                    })
                    .setMessage(deletePromptIds[widgetKind]);
        } else {
            builder.setTitle(R.string.add_to_cloud)
                    .setSingleChoiceItems(choiceLabels.toArray(new CharSequence[choiceLabels.size()]), -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            DeleteWidgetContent.this.selectedIndex = item;
                        }
                    })
                    .setPositiveButton(R.string.merge_into, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing merge with nothing picked behaves like Keep.
                            if (DeleteWidgetContent.this.selectedIndex > -1) {
                                applyChoice();
                            } else {
                                dismissDialog();
                            }
                        }
                    });
        }
        builder.show();
    }

}
