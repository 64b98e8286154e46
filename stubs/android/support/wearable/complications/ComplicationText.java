// Stand-in for the Wear OS platform class android.support.wearable.complications.ComplicationText
// (not served by any package registry), written from its callers in this app.
package android.support.wearable.complications;

import android.content.Context;

public class ComplicationText {
    private final CharSequence text;

    private ComplicationText(CharSequence text) {
        this.text = text;
    }

    public static ComplicationText plainText(CharSequence text) {
        return new ComplicationText(text);
    }

    /** A plain text reads the same at any time. */
    public CharSequence getText(Context context, long dateTimeMillis) {
        return text;
    }
}
