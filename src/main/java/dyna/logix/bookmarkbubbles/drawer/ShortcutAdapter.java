/*
 * RecyclerView adapter for a list of ShortcutItem rows, one row per widget, bubble cloud or
 * folder. onBindViewHolder writes each item's type text, label, preview icon, per-type counts and
 * selection state into a RowHolder and stores the position as the row's tag. The two shared click
 * listeners read that tag: a row click toggles the item's selected flag, updates that row's views
 * directly and runs the change callback. The config button opens the app list, contact list or
 * folder dialog for the item. The item list is shared with the caller, and the adapter reads it
 * without copying.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dyna.logix.bookmarkbubbles.ListAppsActivity;
import dyna.logix.bookmarkbubbles.ListContactsActivity;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.FolderDialog;

import java.util.List;

public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.RowHolder> {
    private final Context context;
    private List<ShortcutItem> items;
    private Runnable changeListener;
    /**
     * Format strings resolved once per adapter from folderTitles, indexed by item category.
     */
    String[] typeNames = new String[BubbleHelper.folderTitles.length];
    /**
     * Resolved from typeTitles and indexed by item kind; each fills the category's format string.
     */
    String[] subNames = new String[BubbleHelper.typeTitles.length];
    private int accentColor;

    public ShortcutAdapter(Context c, List<ShortcutItem> items_, Runnable changeListener_) {
        items = items_;
        context = c;
        changeListener = changeListener_;
        for (int i = 0; i < typeNames.length; i++) {
            typeNames[i] = c.getString(BubbleHelper.folderTitles[i]);
        }
        for (int i = 0; i < subNames.length; i++) {
            subNames[i] = c.getString(BubbleHelper.typeTitles[i]);
        }
        accentColor = c.getResources().getColor(R.color.accentColorBright);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        ShortcutItem item = items.get(position);

        // The kind's name is put into the category's format string and the result is capitalized.
        holder.typeText.setText(BubbleHelper.capitalize(String.format(typeNames[item.category], subNames[item.kind])));
        holder.nameText.setText(item.label);
        holder.selectIcon.setAlpha(item.selected ? 1.0f : 0.0f);
        holder.mainIcon.setAlpha(item.selected ? 0.3f : 1.0f);
        holder.rowView.setBackgroundResource(item.selected ? R.drawable.ripple_gray : R.drawable.ripple);
        // Three icons per category: category 2 with kind 1 uses entry 7, so categories 0..3 and
        // kinds 0..2 span entries 0..11.
        holder.mainIcon.setImageResource(BubbleHelper.previewIcons[item.category * 3 + item.kind]);
        // Categories 1 and 3 get the accent tint. The filter is cleared otherwise, because
        // recycled holders keep the previous row's tint.
        if (item.category == 3 || item.category == 1)
            holder.mainIcon.setColorFilter(accentColor);
        else
            holder.mainIcon.clearColorFilter();
        // A zero count hides its number and dims its icon to 0.15; the same pattern repeats for
        // contacts, bookmarks and tasker entries.
        holder.appsText.setText("" + item.appCount);
        holder.appsText.setVisibility(item.appCount == 0 ? View.GONE : View.VISIBLE);
        holder.appsIcon.setAlpha((item.appCount == 0 ? 0.15f : 1.0f));
        holder.contactsText.setText("" + item.contactCount);
        holder.contactsText.setVisibility(item.contactCount == 0 ? View.GONE : View.VISIBLE);
        holder.contactsIcon.setAlpha((item.contactCount == 0 ? 0.15f : 1.0f));
        holder.bookmarkText.setText("" + item.bookmarkCount);
        holder.bookmarkText.setVisibility(item.bookmarkCount == 0 ? View.GONE : View.VISIBLE);
        holder.bookmarkIcon.setAlpha((item.bookmarkCount == 0 ? 0.15f : 1.0f));
        holder.taskerText.setText("" + item.taskerCount);
        holder.taskerText.setVisibility(item.taskerCount == 0 ? View.GONE : View.VISIBLE);
        holder.taskerIcon.setAlpha((item.taskerCount == 0 ? 0.15f : 1.0f));
        // A plus icon marks category 0 rows of kind 1 or 2, which open a list to add entries;
        // every other row shows the open icon.
        holder.configIcon.setImageResource((item.kind != 0 && item.category == 0) ? R.drawable.ic_circle_plus : R.drawable.ic_open);

        // Both click listeners read the position from this tag, so it must be reset on every bind.
        holder.rowView.setTag(position);
    }

    @Override
    public ShortcutAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cloud_list_row, parent, false);
        // Each row view gets the shared listeners once at creation; binding only changes the tag.
        rowView.setOnClickListener(rowClickListener);
        rowView.findViewById(R.id.config).setOnClickListener(configClickListener);
        return new RowHolder(rowView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    final View.OnClickListener configClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position comes from the config button's parent, so the button must sit directly
            // inside the tagged row view.
            int position = (int) ((View) v.getParent()).getTag();
            try {
                ShortcutItem item = (items.get(position));
                // Category 0 of kind 1 opens the app list and of kind 2 the contact list;
                // everything else opens FolderDialog. The "widget" extra is 99999 for kind 0,
                // value for kind 1 and -value for kind 2, so an item built from id -5 passes -5.
                context.startActivity(new Intent(context, (item.category == 0 && item.kind != 0) ? (item.kind == 1 ? ListAppsActivity.class : ListContactsActivity.class) : FolderDialog.class)
                        .putExtra("widget", item.kind == 0 ? 99999 : (item.kind == 1 ? item.value : -item.value)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View item) {
            try {
                int position = (int) item.getTag();
                // A stale tag past the end of the list is ignored.
                if (position >= items.size()) return;
                ShortcutItem cItem = items.get(position);
                // The views are updated in place without notifying the adapter; changeListener
                // then lets the owner react to the new selection.
                cItem.selected = !cItem.selected;
                item.findViewById(R.id.icon).setAlpha(cItem.selected ? 0.3f : 1.0f);
                item.findViewById(R.id.select).setAlpha(cItem.selected ? 1.0f : 0.0f);
                item.setBackgroundResource(cItem.selected ? R.drawable.ripple_gray : R.drawable.ripple);
                changeListener.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Caches the row's child views so binding does no lookups.
     */
    public class RowHolder extends RecyclerView.ViewHolder {
        public View rowView;
        public TextView typeText, nameText, appsText, taskerText, bookmarkText, contactsText;
        public ImageView selectIcon, mainIcon, appsIcon, contactsIcon, bookmarkIcon, taskerIcon, configIcon;

        public RowHolder(View rowView) {
            super(rowView);

            typeText = (TextView) rowView.findViewById(R.id.type);
            nameText = (TextView) rowView.findViewById(R.id.name);
            appsText = (TextView) rowView.findViewById(R.id.apps_text);
            bookmarkText = (TextView) rowView.findViewById(R.id.bookmark_text);
            contactsText = (TextView) rowView.findViewById(R.id.contacts_text);
            taskerText = (TextView) rowView.findViewById(R.id.tasker_text);
            selectIcon = (ImageView) rowView.findViewById(R.id.select);
            mainIcon = (ImageView) rowView.findViewById(R.id.icon);
            appsIcon = (ImageView) rowView.findViewById(R.id.apps_img);
            bookmarkIcon = (ImageView) rowView.findViewById(R.id.bookmark_img);
            contactsIcon = (ImageView) rowView.findViewById(R.id.contacts_img);
            taskerIcon = (ImageView) rowView.findViewById(R.id.tasker_img);
            this.rowView = rowView;
            configIcon = (ImageView) rowView.findViewById(R.id.config);
        }
    }
}
