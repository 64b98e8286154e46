/*
 * A preference row that shows the chosen option's icon and summary and, when clicked, opens a
 * dialog listing every option whose icon is non-zero. The option arrays are set by initFromPrefs
 * or by one of the set* methods, and each of these ends in setSelected. Picking a row in the
 * dialog calls setSelected and, when prefs is set, writes the value under key. If a click listener
 * was attached before inflation, that listener is then run again with inClick raised, so
 * showDialog does not reopen the dialog.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;

// selector item. Shows dialog with icons when clicked
public class PrefSelector extends PrefButton {
    /**
     * Parallel to values and the label arrays. A 0 entry hides that option from the dialog, and
     * values needs at least icons.length entries because setSelected indexes both with the same i.
     */
    protected int[] icons;
    /**
     * String resource ids for summaries. A 0 entry shows emptyText, and null means labels supplies
     * the text.
     */
    protected int[] summaryResIds;
    /**
     * Holds the value last passed to setSelected even when no option equals it; in that case the
     * dialog highlights no row.
     */
    protected Object selected;
    protected Object[] values;
    protected String key;
    private String emptyText;
    /**
     * The dialog that is open now; it is cleared when a row is picked.
     */
    AlertDialog dialog;
    protected String[] labels = null;
    protected SafePrefs prefs = null;
    /**
     * When set, rows read prefix plus a 1-based index, for example prefix "Slot " gives "Slot 1",
     * "Slot 2", and this overrides every other label source.
     */
    protected String prefix = null;
    /**
     * Non-null only when a click listener was attached before onFinishInflate; after each pick
     * that listener is run again.
     */
    protected View clickTarget = null;
    /**
     * True while that listener runs again, so a showDialog call made from it returns true without
     * opening a second dialog.
     */
    protected boolean inClick = false;

    public PrefSelector(Context context) {
        super(context);
    }

    public PrefSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId(TypedArray a) {
        return R.layout.pref_button;
    }

    /**
     * Returns false without calling finishClick when no icons are set. Otherwise it builds the
     * dialog unless it is inside a repeated click, always calls finishClick, and returns whether
     * it ran inside such a click.
     */
    public boolean showDialog() {
        if (!inClick) {
            if (icons == null) return false;
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setBackgroundColor(Color.BLACK);
            OnClickListener onClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means the dialog is gone even if storing the value throws;
                    // errors from dismiss are ignored.
                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                        dialog = null;
                    }
                    try {
                        // Button ids are 1000 plus the option index, so id 1003 maps back to
                        // values[3] even when earlier rows were skipped for a 0 icon.
                        setSelected(values[v.getId() - 1000]);
                        // Only Integer, String and Boolean values are stored; any other type
                        // updates the row but is not saved.
                        if (prefs != null) {
                            if (selected instanceof Integer) {
                                prefs.edit().putInt(key, (Integer) selected).apply();
                            } else if (selected instanceof String) {
                                prefs.edit().putString(key, (String) selected).apply();
                            } else if (selected instanceof Boolean) {
                                prefs.edit().putBoolean(key, (Boolean) selected).apply();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (clickTarget != null) {
                        // inClick is reset right after the synchronous callOnClick, so only calls
                        // made from inside the listener see it raised.
                        inClick = true;
                        callOnClick();
                        inClick = false;
                    }
                }
            };
            int side_margin = (int) getResources().getDimensionPixelSize(R.dimen.side_margin);
            for (int i = 0; i < icons.length; i++) {
                if (icons[i] != 0) {
                    PrefButton button = new PrefButton(getContext());
                    button.initIcon();
                    button.setIcon(icons[i]);
                    // Label order is prefix first, then plain labels when there are no resource
                    // ids, then emptyText for a 0 id, then "summary [label]" when a label exists,
                    // and otherwise the summary alone.
                    if (prefix != null) {
                        button.setText(prefix + (i + 1));
                    } else if (summaryResIds == null) {
                        button.setText(labels[i]);
                    } else if (summaryResIds[i] == 0) {
                        button.setText(emptyText);
                    } else if (labels != null && labels[i] != null) {
                        button.setText(String.format("%s [%s]", getResources().getString(summaryResIds[i]), labels[i]));
                    } else {
                        button.setText(summaryResIds[i]);
                    }
                    button.setPadding(side_margin, 0, side_margin / 3, 0);
                    button.setId(1000 + i);
                    button.setOnClickListener(onClick);
                    // selected may still be null when no value was set; then no row is highlighted.
                    if (selected != null && selected.equals(values[i])) {
                        button.setBackgroundResource(R.drawable.ripple_selected);
                    }
                    linearLayout.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
            // The dialog title is copied from this row's title view.
            dialog = new DialogBuilder(getContext()).setView(linearLayout).setTitle(titleView.getText()).show();

        }
        finishClick();
        return inClick;
    }

    /**
     * labelIf is either a String prefix or an int[] of summary ids. The stored value is read with
     * the getter that matches defaultValue's type; for any other type selectedValue is null, and
     * setSelected leaves the row unchanged.
     */
    public PrefSelector initFromPrefs(int[] icons, Object labelIf, Object[] values, SafePrefs prefs, String prefKey,
                                                 Object defaultValue, String emptyText) {
        this.prefs = prefs;
        key = prefKey;
        if (labelIf instanceof String) prefix = (String) labelIf;
        Object selectedValue = defaultValue instanceof Integer ? prefs.getInt(prefKey, (Integer) defaultValue) :
                defaultValue instanceof String ? prefs.getString(prefKey, (String) defaultValue) :
                        defaultValue instanceof Boolean ? prefs.getBoolean(prefKey, (Boolean) defaultValue) : null;
        return setItemsWithEmptyText(icons, prefix != null ? null : (int[]) labelIf,
                values, selectedValue, emptyText);
    }
    /**
     * Same as initFromPrefs but passes null as emptyText.
     */
    public PrefSelector initFromPrefsDefault(int[] icons, Object labelIf, Object[] values, SafePrefs prefs, String prefKey,
                                             Object defaultValue) {
        return initFromPrefs(icons, labelIf, values, prefs, prefKey, defaultValue, null);
    }

    /**
     * Replaces only icons, summary ids and values; any labels and emptyText from earlier calls are
     * kept.
     */
    public PrefSelector setItems(int[] icons, int[] labels, Object[] values, Object selectedValue) {
        this.icons = icons;
        this.summaryResIds = labels;
        this.values = values;
        setSelected(selectedValue);
        return this;
    }
    public PrefSelector setItemsWithEmptyText(int[] icons, int[] labels, Object[] values, Object selectedValue, String emptyText) {
        this.icons = icons;
        this.summaryResIds = labels;
        this.values = values;
        this.emptyText = emptyText;
        setSelected(selectedValue);
        return this;
    }
    public PrefSelector setItemsWithLabels(int[] icons, int[] labelResIds, String[] labels, Object[] values, Object selectedValue) {
        this.icons = icons;
        this.summaryResIds = labelResIds;
        this.values = values;
        this.labels = labels;
        setSelected(selectedValue);
        return this;
    }
    /**
     * Clears the summary ids, so both the rows and the summary use labels[i].
     */
    public PrefSelector setLabelItems(int[] icons, String[] labels, Object[] values, Object selectedValue) {
        this.icons = icons;
        this.summaryResIds = null;
        this.values = values;
        this.labels = labels;
        setSelected(selectedValue);
        return this;
    }
    /**
     * An exact equals match sets the icon and summary from that index. Otherwise, for an Integer
     * value, the option with the smallest absolute difference wins, and ties go to the lower
     * index: values {5, 10, 20} with 12 give deltas 7, 2, 8, so index 1 is chosen. A non-Integer
     * value with no match falls back to index 0. One of the set* methods must run first so that
     * icons and values exist.
     */
    public void setSelected(Object selectedValue) {
        // null is ignored, so the previous selection stays.
        if (selectedValue == null) return;
        selected = selectedValue;
        int closestIndex = 0;
        int closestValue = Integer.MAX_VALUE;
        int i = 0;
        for (; i < icons.length; i++) {
            if (values[i].equals(selectedValue)) {
                setIcon(icons[i]);
                if (prefix != null) setSummary(prefix + (i + 1));
                else if (summaryResIds == null) setSummary(labels[i]);
                else if (summaryResIds[i] == 0) setSummary(emptyText);
                else setSummary(summaryResIds[i]);
                return;
            }
            // no exact match: remember the nearest integer value
            if(selectedValue instanceof Integer) {
                int delta = Math.abs((Integer)selectedValue - (Integer)values[i]);
                if(delta < closestValue) {
                    closestValue = delta;
                    closestIndex = i;
                }
            }
        }
        // If the closest option has a 0 icon, the icon and the labels or summary-id text come from
        // index 0 instead; the prefix and emptyText branches still use closestIndex.
        setIcon(icons[icons[closestIndex] == 0 ? 0 : closestIndex]);
        if (prefix != null) setSummary(prefix + (closestIndex + 1));
        else if (summaryResIds == null) setSummary(labels[icons[closestIndex] == 0 ? 0 : closestIndex]);
        else if (summaryResIds[closestIndex] == 0) setSummary(emptyText);
        else setSummary(summaryResIds[icons[closestIndex] == 0 ? 0 : closestIndex]);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With no listener from the layout, a click opens the dialog. Otherwise that listener
        // keeps the click and is run again after each pick through clickTarget.
        if (!hasOnClickListeners()) {
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDialog();
                }
            });
        } else {
            clickTarget = this;
        }
    }

    public Object getSelected() {
        return selected;
    }

}
