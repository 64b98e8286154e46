package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row of the watch screens: the subclass's layout (getLayoutId) with a title
 * (R.id.pref_title) and a summary (R.id.pref_summary). In XML the row takes android:title,
 * android:summary and app:prefIcon (R.styleable.PrefBase; the icon is attribute index 2).
 * Rows made in code have no layout until a subclass inflates it (PrefButton.initIcon).
 */
public abstract class PrefBase extends LinearLayout {
    protected TextView titleView;
    protected TextView summaryView;
    private CharSequence title;
    private CharSequence summary;

    public PrefBase(Context context) {
        super(context);
    }

    public PrefBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PrefBase);
        try {
            title = a.getText(R.styleable.PrefBase_android_title);
            summary = a.getText(R.styleable.PrefBase_android_summary);
            inflateLayout(a);
        } finally {
            a.recycle();
        }
    }

    /** The row's layout; attr is null for rows made in code. */
    protected abstract int getLayoutId(TypedArray attr);

    /** Inflates the row's layout (a merge layout) into this row. */
    protected void inflateLayout(TypedArray attr) {
        LayoutInflater.from(getContext()).inflate(getLayoutId(attr), this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.pref_title);
        summaryView = (TextView) findViewById(R.id.pref_summary);
        if (title != null) setText(title);
        setSummary(summary);
    }

    public void setText(int textRes) {
        setText(getResources().getText(textRes));
    }

    public void setText(CharSequence text) {
        title = text;
        if (titleView != null) titleView.setText(text);
    }

    /** A null or empty summary hides the summary line. */
    public void setSummary(CharSequence text) {
        summary = text;
        if (summaryView != null) {
            summaryView.setText(text);
            summaryView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
        }
    }

    public void setSummary(int textRes) {
        setSummary(getResources().getText(textRes));
    }

    /** Ends the click's feedback: the row no longer shows as pressed. */
    public void finishClick() {
        setPressed(false);
    }

    /** The row's action was taken (a link opened, a rating given): it is shown dimmed. */
    public void markHandled() {
        finishClick();
        setAlpha(0.5f);
    }
}
