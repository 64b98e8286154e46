/*
 * Stand-in for DiscreteSeekBar (org.adw.library:discrete-seekbar), a library that no package
 * registry serves. Written from its callers: a seek bar with min/max/progress, a progress listener
 * told about changes (fromUser false when set by code) and about the start and end of a drag, and
 * an indicator text made from a format string and a value transformer. Here the indicator text is
 * the bar's state description.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    public interface NumericTransformer {
        int transform(int value);
    }

    private OnProgressChangeListener listener;
    private NumericTransformer transformer;
    private String indicatorFormat = "%d";

    public DiscreteSeekBar(Context context) {
        super(context);
        init();
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateIndicator();
                if (listener != null)
                    listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null)
                    listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null)
                    listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setIndicatorFormatter(String formatter) {
        indicatorFormat = formatter == null ? "%d" : formatter;
        updateIndicator();
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        this.transformer = transformer;
        updateIndicator();
    }

    private void updateIndicator() {
        int value = transformer == null ? getProgress() : transformer.transform(getProgress());
        setStateDescription(String.format(indicatorFormat, value));
    }
}
