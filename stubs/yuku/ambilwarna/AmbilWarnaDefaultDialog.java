/*
 * Adds to the served AmbilWarnaDialog (com.github.yukuku:ambilwarna 2.0.1) the members its callers
 * use that 2.0.1 lacks: a third "default" button with its own callback (onDefault), an optional
 * drawable shown over the new-colour preview, and an optional message text (string resource, 0 for
 * none). A subclass under its own name, since the served class and its listener keep their names.
 */
package yuku.ambilwarna;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

public class AmbilWarnaDefaultDialog extends AmbilWarnaDialog {

    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDefaultDialog dialog);

        void onOk(AmbilWarnaDefaultDialog dialog, int color);

        void onDefault(AmbilWarnaDefaultDialog dialog);
    }

    public AmbilWarnaDefaultDialog(Context context, int color, boolean supportsAlpha, OnAmbilWarnaListener listener) {
        this(context, color, supportsAlpha, null, listener, 0);
    }

    public AmbilWarnaDefaultDialog(Context context, int color, boolean supportsAlpha, OnAmbilWarnaListener listener, int messageRes) {
        this(context, color, supportsAlpha, null, listener, messageRes);
    }

    public AmbilWarnaDefaultDialog(Context context, int color, boolean supportsAlpha, Drawable preview, OnAmbilWarnaListener listener) {
        this(context, color, supportsAlpha, preview, listener, 0);
    }

    public AmbilWarnaDefaultDialog(Context context, int color, boolean supportsAlpha, Drawable preview,
                                   final OnAmbilWarnaListener listener, int messageRes) {
        super(context, color, supportsAlpha, new Relay(listener));
        getDialog().setButton(DialogInterface.BUTTON_NEUTRAL, "Default", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDefault(AmbilWarnaDefaultDialog.this);
            }
        });
        if (messageRes != 0)
            getDialog().setMessage(getDialog().getContext().getText(messageRes));
        if (preview != null)
            viewNewColor.setForeground(preview);
    }

    /** Hands the served dialog's callbacks on to the listener, with this dialog as argument. */
    private static class Relay implements AmbilWarnaDialog.OnAmbilWarnaListener {
        private final OnAmbilWarnaListener listener;

        Relay(OnAmbilWarnaListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCancel(AmbilWarnaDialog dialog) {
            listener.onCancel((AmbilWarnaDefaultDialog) dialog);
        }

        @Override
        public void onOk(AmbilWarnaDialog dialog, int color) {
            listener.onOk((AmbilWarnaDefaultDialog) dialog, color);
        }
    }
}
