/*
 * A preference row with a switch, whose checked state is saved and restored by the row itself. If
 * no click listener exists at inflation, clicking the row flips the switch. Otherwise, flipping
 * the switch directly runs that listener, with forwardingClick raised so that a toggle call made
 * from it calls finishClick instead of flipping again. setChecked changes the state without
 * running the listener.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;

public class PrefSwitch extends PrefBase {

    Switch switchView;
    /**
     * Set to this only when a listener was attached before onFinishInflate.
     */
    private PrefSwitch clickParent = null;
    /**
     * Raised during setChecked so that changes made in code, including loads and restores, do not
     * run the listener.
     */
    private boolean settingChecked = false;
    private boolean forwardingClick = false;

    @Override
    protected int getLayoutId(TypedArray a) {
        return R.layout.pref_switch;
    }

    public PrefSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true only when called from a forwarded click, where the switch has already changed.
     */
    public boolean toggle() {
        if (!forwardingClick) {
            switchView.setChecked(!switchView.isChecked());
        }
        else {
            finishClick();
        }
        return forwardingClick;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        switchView = (Switch) findViewById(R.id.pref_switch);
        if (!hasOnClickListeners()) {
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggle();
                }
            });
        } else {
            clickParent = this;
        }
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (clickParent != null && !settingChecked) {
                    forwardingClick = true;
                    try {
                        clickParent.callOnClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    forwardingClick = false;
                }
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The parent's state is stored under "PrefItem". setChecked restores the flag without
            // running the listener.
            super.onRestoreInstanceState(bundle.getParcelable("PrefItem"));
            setChecked(bundle.getBoolean("checked"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("PrefItem", super.onSaveInstanceState());
        bundle.putBoolean("checked", isSwitchChecked());
        return bundle;
    }

    public void setChecked(boolean checked) {
        settingChecked = true;
        switchView.setChecked(checked);
        settingChecked = false;
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Only this view saves and restores state. The inner switch has the same id in every row
        // built from this layout, so its checked flag travels in this view's bundle instead.
        super.dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchFreezeSelfOnly(container);
    }

    public boolean isSwitchChecked() {
        return switchView.isChecked();
    }

    public void loadFromPrefs(SafePrefs prefs, String prefKey, boolean defaultState) {
        // Goes through setChecked, so loading never runs the listener.
        setChecked(prefs.getBoolean(prefKey, defaultState));
    }
}
