package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

/**
 * A spinner whose dropdown is a dialog of check boxes, so several items can be chosen. The
 * spinner itself shows the chosen items joined by ", ". The listener hears each change made in the
 * dialog, after it is closed.
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {
    private String[] items = new String[0];
    private boolean[] selection = new boolean[0];
    private final ArrayAdapter<String> adapter;
    private PropertyChangeListener listener;

    public MultiSelectionSpinner(Context context) {
        super(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(adapter);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(adapter);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (which >= 0 && which < selection.length) {
            selection[which] = isChecked;
        }
    }

    @Override
    public boolean performClick() {
        final String before = getSelectedItemsAsString();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selection, this)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        String after = getSelectedItemsAsString();
                        showSelection();
                        if (listener != null && !after.equals(before)) {
                            listener.propertyChange(new PropertyChangeEvent(MultiSelectionSpinner.this, "selection", before, after));
                        }
                    }
                }).show();
        return true;
    }

    public void setListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the items and clears the selection; returns the number of items.
     */
    public int setItems(String[] newItems) {
        items = newItems.clone();
        selection = new boolean[items.length];
        showSelection();
        return items.length;
    }

    public int setItems(List<String> newItems) {
        return setItems(newItems.toArray(new String[0]));
    }

    /**
     * Selects every item whose text is found in the given text, and only those.
     */
    public void setSelection(String chosen) {
        for (int i = 0; i < items.length; i++) {
            selection[i] = chosen != null && chosen.contains(items[i]);
        }
        showSelection();
    }

    /**
     * Selects or clears all items.
     */
    public void setSelection(boolean all) {
        for (int i = 0; i < selection.length; i++) {
            selection[i] = all;
        }
        showSelection();
    }

    /**
     * Adds the item at index to the selection.
     */
    @Override
    public void setSelection(int index) {
        // the base constructor may call this before the fields are set
        if (selection != null && index >= 0 && index < selection.length) {
            selection[index] = true;
        }
        showSelection();
    }

    public List<Integer> getSelectedIndicies() {
        List<Integer> selected = new LinkedList<>();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) {
                selected.add(i);
            }
        }
        return selected;
    }

    public String getSelectedItemsAsString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (selection[i]) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(items[i]);
            }
        }
        return text.toString();
    }

    /**
     * A short name for the selection: the first chosen item, followed by more when there are
     * others.
     */
    public String buildName(String more) {
        List<Integer> selected = getSelectedIndicies();
        if (selected.isEmpty()) {
            return "";
        }
        return items[selected.get(0)] + (selected.size() > 1 ? " " + more : "");
    }

    private void showSelection() {
        if (adapter == null) {
            return;
        }
        adapter.clear();
        adapter.add(getSelectedItemsAsString());
        adapter.notifyDataSetChanged();
    }
}
