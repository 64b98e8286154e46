package dyna.logix.bookmarkbubbles;

import android.animation.ValueAnimator;
import android.widget.TextView;

/**
 * A bubble or card shown on the overlay and kept in DraWearService.bubbleList while it is up: the
 * complication or folder it belongs to, its title and text views, and its show/hide state.
 */
public class BubbleInfo {

    /** Draws a bubble's content again (ambient copies of live bubbles). */
    public interface Renderer {
        void render();

        void refresh();
    }

    /** Complication slot (or -2 for the placeholder card) this bubble was made for. */
    public final int id;
    public final TextView title;
    public final TextView text;
    /** Highlighted bubbles (the second card) may be toggled with every show/hide. */
    public final boolean flagged;
    /** Slot number the bubble is matched by when only one slot is shown or hidden. */
    public int slot;
    /** 0 while idle; other values while an animation or update of the bubble runs. */
    public int state;
    /** True while the bubble is on its way out (hidden); a show toggles only those. */
    public boolean outgoing;
    /** Text filled in from the complication (empty until the card is filled). */
    public String details = "";
    /** Folder the bubble belongs to (folder screens), -1 for none. */
    public int folderId = -1;
    /** Seen by the watch face in the current frame. */
    public boolean displayed;
    public ValueAnimator animator;
    public Renderer renderer;

    public BubbleInfo(int id, TextView title, TextView text, Boolean flagged) {
        this.id = id;
        this.slot = id;
        this.title = title;
        this.text = text;
        this.flagged = flagged != null && flagged;
    }
}
