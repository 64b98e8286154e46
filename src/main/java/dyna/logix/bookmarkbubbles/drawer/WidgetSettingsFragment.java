/*
 * Binds a settings screen for the bubble widgets to the app's preferences. onViewCreated wires the
 * double-tap and hide-pencil boxes, then runs setupDisplaySettings, setupContactControls and
 * setupRotationSettings, and finally registers itself as click handler for the step and action
 * buttons. Each control is set from a stored value first and only then gets a listener, which
 * writes each later change back through SafeEditor. The setup also stores many values in snapshot
 * fields. onPause compares those fields against the current preferences and calls refreshState
 * when any differ, which raises WelcomeActivity.needsRedraw. onDestroyView detaches the listeners
 * again.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import dyna.logix.bookmarkbubbles.AvatarMaker;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.FloatMeasureService;
import dyna.logix.bookmarkbubbles.FloatTweakService;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.util.LauncherConstants;

import java.util.HashSet;
import java.util.Locale;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Shares rootView, prefs and hostActivity with its BaseFragment parent. All of its methods assume
 * rootView has been inflated by onCreateView.
 */
public class WidgetSettingsFragment extends BaseFragment {
    /**
     * Sets up the contact action radio group, the contact border slider with its preview, and the
     * update frequency slider. Each control is given its stored value before its listener is
     * attached, so this initial setup writes nothing back to prefs.
     */
    private void setupContactControls() {
        View rootView = this.rootView;
        final RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.rgAction);

        // The WhatsApp option is shown only when the package checked here is installed; otherwise
        // it is removed from the layout.
        rootView.findViewById(R.id.dial_whatsapp)
                    .setVisibility(BubbleHelper.isPackageInstalled(this.hostActivity, "com.whatsapp") ? View.VISIBLE : View.GONE);

        // The stored value picks which radio button to check. Any value without a case, including
        // the default 9, falls to pick_action. The check happens before the listener below is
        // attached, so it does not rewrite the preference.
        contactAction = this.prefs.getInt("revised_contact_action", 9);
        switch (this.contactAction) {
            case 1:
                rg.check(R.id.dial_contact);
                break;
            case 2:
                rg.check(R.id.call_contact);
                break;
            case 3:
                rg.check(R.id.email_contact);
                break;
            case 4:
                rg.check(R.id.sms_contact);
                break;
            case 5:
                rg.check(R.id.dial_whatsapp);
                break;
            case 8:
                rg.check(R.id.flower_contact);
                break;
            default:
                rg.check(R.id.pick_action);
                break;
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    // Each radio button carries its action number as a string tag. A button whose
                    // tag is missing or not numeric throws here, the catch below swallows it, and
                    // nothing is stored.
                    if (((RadioButton) WidgetSettingsFragment.this.rootView.findViewById(checkedId)).isChecked()) {
                        int action = Integer.parseInt((String) WidgetSettingsFragment.this.rootView.findViewById(checkedId).getTag());
                        // Action 2 needs CALL_PHONE. When it is not granted, the permission
                        // request is started and action 1 is stored instead of 2, so the
                        // preference never holds 2 without the permission having been granted
                        // first.
                        if (action == 2 && !BubbleHelper.hasPermission(WidgetSettingsFragment.this.hostActivity, "android.permission.CALL_PHONE")) {
                            ActivityCompat.requestPermissions(WidgetSettingsFragment.this.hostActivity, new String[]{"android.permission.CALL_PHONE"}, 19713);
                            action = 1;
                        }
                        SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                        editor.putIntSafe("revised_contact_action", action);
                        editor.apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // This handler is shared by the border slider's hide timer and is cleared in
        // onDestroyView, so a pending hide cannot run against a destroyed view.
        hideHandler = new Handler();
        SeekBar pick = (SeekBar) rootView.findViewById(R.id.contact_border);
        // Default border is 3. The progress is set while no listener is attached, so no preview is
        // drawn and no write happens at setup.
        pick.setProgress(this.prefs.getInt("contact_border", 3));
        pick.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing pending callbacks first keeps only the latest timer. Example: releases
                // at t=0 s and t=3 s hide the sample at t=8 s, not at t=5 s.
                hideHandler.removeCallbacksAndMessages(null);
                hideHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Guarded because the delayed task may fire after the view hierarchy
                            // has changed.
                            WidgetSettingsFragment.this.rootView.findViewById(R.id.border_sample)
                                                                .setVisibility(View.INVISIBLE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, 5000L);
            }

            // Runs for every progress change, user or programmatic. Each change saves the value,
            // redraws the preview and makes the sample visible until the hide timer fires.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putIntSafe("contact_border", progress);
                editor.apply();
                WidgetSettingsFragment.this.previewBorder(progress);
                WidgetSettingsFragment.this.rootView.findViewById(R.id.border_sample)
                        .setVisibility(View.VISIBLE);
            }
        });

        pick = (SeekBar) rootView.findViewById(R.id.update_interval);
        // update_freq is stored one-based while the slider is zero-based. showUpdateFreq both sets
        // the label and returns the matching progress. Example: the default 4 gives progress 3 and
        // a label for 4 times per day.
        this.updateFreq = this.prefs.getInt("update_freq", 4);
        pick.setProgress(showUpdateFreq(this.updateFreq));
        pick.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                // Converts the zero-based progress back to the stored count, so progress 0 saves
                // 1.
                editor.putIntSafe("update_freq", progress + 1);
                editor.apply();
                showUpdateFreq(progress + 1);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Writes a device-specific hint into tv and returns a code: 1, 2 or 3 for the three matched
     * cases, 0 when nothing matched or an exception occurred. For code 0, tv's text is left
     * untouched.
     */
    public static int showCompatibilityMessage(Context context, TextView tv) {
        try {
            // These branches form an else-if chain. When the first device check matches but the
            // default launcher is a different one, no later branch is tried and the result is 0.
            if (Build.MANUFACTURER.toLowerCase().equals("lge") || Build.HARDWARE.toLowerCase().equals("samsungexynos7420")) {
                // When the helper returns null, toLowerCase throws, the catch logs it, and the
                // method returns 0.
                if ("com.lge.launcher2".equals(BubbleHelper.getDefaultLauncherPackage(context).toLowerCase())) {
                    tv.setText(R.string.lg_g3);
                    return 1;
                }
            } else if (Build.MANUFACTURER.toLowerCase().equals("huawei")) {
                tv.setText(context.getString(R.string.compatibility_message) + " " + context.getString(R.string.dropZone));
                return 2;
            } else if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ||  BubbleHelper.isPackageInstalled(context, "com.miui.securitycenter")) {
                tv.setText(context.getString(R.string.compatibility_message) + " " + context.getString(R.string.miui_float) + " " + context.getString(R.string.click_app_info));
                return 3;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Loads every display control from prefs and attaches its listener. It runs once from
     * onViewCreated and again from the settings reset callback in configClick. It also calls
     * switchLayout(null) at the end to refresh the layout icon.
     */
    private void setupDisplaySettings() {
        View rootView = this.rootView;
        ((SwitchCompat) rootView.findViewById(R.id.easy_mode)).setChecked(!(WelcomeActivity.easy = this.prefs.getBoolean("easy", false)));
        ((SwitchCompat) rootView.findViewById(R.id.easy_mode)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                enableEasyMode(b);
            }
        });
        ((ImageView) rootView.findViewById(R.id.yt_global)).setColorFilter(getResources().getColor(R.color.accentColor));
        // The gap slider's range is four times the circle_gap dimension, truncated to an int.
        // Example: a 6.5 dimension gives 6, and so a range of 0..24.
        DiscreteSeekBar pick = (DiscreteSeekBar) rootView.findViewById(R.id.sbGap);
        pick.setMax(4 * ((int) getResources().getDimension(R.dimen.circle_gap)));
        // This is a snapshot for onPause. getGap falls back to the same circle_gap dimension when
        // no gap has been stored.
        this.gap = getGap();
        pick.setProgress(this.gap);
        pick.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Only user drags are saved, so the setProgress calls during setup never write.
                if (fromUser) {
                    SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                    editor.putIntSafe("gap", value);
                    editor.apply();
                }
            }

            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        pick = (DiscreteSeekBar) rootView.findViewById(R.id.sbVarianceWidget);
        // The default 4 must match the one used in onPause. A mismatch would make onPause see a
        // change where there is none.
        this.variance = this.prefs.getInt("variance", 4);
        pick.setProgress(this.variance);
        pick.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                    editor.putIntSafe("variance", value);
                    editor.apply();
                }
            }

            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        // The max bubble count is computed from the database only once, when no value has been
        // stored yet. An empty widget set is passed when the key is absent.
        if (!this.prefs.contains("max")) {
            try {
                BookmarkDatabase db = new BookmarkDatabase(this.hostActivity);
                BubbleHelper.putIntSetting(this.prefs, "max", db.getMaxWidgetCount(this.prefs.getStringSet("widgets", new HashSet<>())));
                db.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        pick = (DiscreteSeekBar) rootView.findViewById(R.id.sbMaxBubbles);
        // Progress 0..46 maps to a stored max of 1..47. Example: the default 30 is shown at
        // progress 29, and dragging to 46 stores 47.
        pick.setMax(46);
        pick.setProgress(BubbleHelper.getIntSetting(this.prefs, "max", 30) - 1);
        pick.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    BubbleHelper.putIntSetting(WidgetSettingsFragment.this.prefs, "max", value + 1);
                }
            }

            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        pick = (DiscreteSeekBar) rootView.findViewById(R.id.sbMargin);
        pick.setMax(200);
        // Margin and corner both use 0..200 ranges, with their defaults taken from
        // LauncherConstants.
        pick.setProgress(BubbleHelper.getIntSetting(this.prefs, "margin", LauncherConstants.pendingCount));
        pick.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    BubbleHelper.putIntSetting(WidgetSettingsFragment.this.prefs, "margin", value);
                }
            }

            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        pick = (DiscreteSeekBar) rootView.findViewById(R.id.sbCorner);
        pick.setMax(200);
        pick.setProgress(BubbleHelper.getIntSetting(this.prefs, "corner", LauncherConstants.activeCount));
        pick.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    BubbleHelper.putIntSetting(WidgetSettingsFragment.this.prefs, "corner", value);
                }
            }

            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        CheckBox touchVibrate = (CheckBox) rootView.findViewById(R.id.cbTouchVibrate);
        // click packs two settings into one int: the sound level 0..40 plus 100 when vibration is
        // on. Example: 112 means level 12 with vibration, and 12 means level 12 without.
        int click = this.prefs.getInt("click", 0);
        DiscreteSeekBar clickBar = (DiscreteSeekBar) rootView.findViewById(R.id.sbClick);
        clickBar.setMax(40);
        // The modulo strips the vibration flag, so only the sound level reaches the bar.
        clickBar.setProgress(click % 100);
        clickBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                    // Re-encodes the value using the box's current state, so moving the bar keeps
                    // the vibration flag.
                    editor.putIntSafe("click", value + (touchVibrate.isChecked() ? 100 : 0));
                    editor.apply();
                }
            }

            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // On release, the sound is previewed at the chosen level.
                BubbleHelper.playSound(WidgetSettingsFragment.this.hostActivity, seekBar.getProgress());
            }

            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        // The box is checked before its listener is attached, so setup does not rewrite click.
        touchVibrate.setChecked(click >= 100);
        touchVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                // Rebuilds click from the bar's current level, so toggling vibration keeps the
                // sound level.
                editor.putIntSafe("click", clickBar.getProgress() + (isChecked ? 100 : 0));
                editor.apply();
            }
        });
        DiscreteSeekBar anim = (DiscreteSeekBar) rootView.findViewById(R.id.sbAnimation);
        // When androidGo is set, the animation slider and its label are hidden and get no
        // listener.
        if (this.prefs.getBoolean("androidGo", false)) {
            anim.setVisibility(View.GONE);
            rootView.findViewById(R.id.showDuration)
                        .setVisibility(View.GONE);
        } else {
            anim.setIndicatorFormatter("%ds");
            // The transformer only changes the indicator. It rounds a millisecond value to the
            // nearest second: 1499 shows 1s and 1500 shows 2s. The stored anim value stays in the
            // bar's raw units.
            anim.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
                public int transform(int value) {
                    return (value + 500) / 1000;
                }
            });
            anim.setProgress(this.prefs.getInt("anim", LauncherConstants.animationDuration));
            anim.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    // The hint is shown only when the animation is not turned off, that is, when
                    // progress is above 0.
                    if (seekBar.getProgress() > 0) {
                        BubbleHelper.showMessageRes(WidgetSettingsFragment.this.hostActivity, R.string.animation_hint, container);
                    }
                }

                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    if (fromUser) {
                        SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                        editor.putIntSafe("anim", value);
                        editor.apply();
                    }
                }

                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                }
            });
        }
        ((GradientDrawable) ((ImageView) rootView.findViewById(R.id.colorBox)).getDrawable())
                 .setColor(this.color = this.prefs.getInt("color", 2130706432));
        // Until downloaded_v895 is set, the categories button shows the download label instead of
        // its layout text.
        if (!this.prefs.getBoolean("downloaded_v895", false)) {
            ((Button) rootView.findViewById(R.id.bCategories)).setText(R.string.action_download_categories);
        }
        CheckBox dwarfs = (CheckBox) rootView.findViewById(R.id.cbDwarfs);
        // The assignment inside the call both sets the box and takes the snapshot that onPause
        // compares.
        dwarfs.setChecked(this.deleteDwarfs = this.prefs.getBoolean("del_dwarfs", true));
        dwarfs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putBooleanSafe("del_dwarfs", isChecked);
                editor.apply();
                if (isChecked) {
                    BubbleHelper.showMessageRes(WidgetSettingsFragment.this.hostActivity, R.string.delete_dwarfs_legend, container);
                }
            }
        });
        CheckBox recenter = (CheckBox) rootView.findViewById(R.id.cbRecenter);
        recenter.setChecked(this.prefs.getBoolean("recenter", false));
        recenter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putBooleanSafe("recenter", isChecked);
                editor.apply();
            }
        });
        CheckBox freeze = (CheckBox) rootView.findViewById(R.id.cbFreeze);
        freeze.setChecked(this.freeze = this.prefs.getBoolean("freeze", false));
        freeze.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putBooleanSafe("freeze", isChecked);
                editor.apply();
                if (isChecked) {
                    BubbleHelper.showMessageRes(WidgetSettingsFragment.this.hostActivity, R.string.freeze_legend, container);
                }
            }
        });
        CheckBox flower = (CheckBox) rootView.findViewById(R.id.flower);
        flower.setChecked(this.flowerOn = this.prefs.getBoolean("flower", true));
        flower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putBooleanSafe("flower", isChecked);
                editor.apply();
            }
        });
        CheckBox labels = (CheckBox) rootView.findViewById(R.id.cbShowLabels);
        try {
            // When no labels value exists, the default comes from accessibility: on only if
            // accessibility and touch exploration are both enabled. That result is saved at once.
            if (!this.prefs.contains("labels")) {
                AccessibilityManager am = (AccessibilityManager) this.hostActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
                SafeEditor editor = this.prefs.edit();
                this.labels = am.isEnabled() && am.isTouchExplorationEnabled();
                editor.putBooleanSafe("labels", this.labels);
                editor.apply();
                labels.setChecked(this.labels);
                // The snapshot is reset to false after the derived value is saved. If the derived
                // value was true, the next onPause sees a difference and calls refreshState.
                this.labels = false;
            } else {
                labels.setChecked(this.labels = this.prefs.getBoolean("labels", false));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        labels.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putBooleanSafe("labels", isChecked);
                editor.apply();
            }
        });
        CheckBox uninstall = (CheckBox) rootView.findViewById(R.id.cbUninstallKeep);
        uninstall.setChecked(this.prefs.getBoolean("no_uninstall", false));
        uninstall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putBooleanSafe("no_uninstall", isChecked);
                editor.apply();
                if (isChecked) {
                    BubbleHelper.showMessageRes(WidgetSettingsFragment.this.hostActivity, R.string.keep_bubble_on_uninstall_hint, container);
                }
            }
        });
        CheckBox folder = (CheckBox) rootView.findViewById(R.id.cbCloseFolder);
        folder.setChecked(this.prefs.getBoolean("close_folder", false));
        folder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putBooleanSafe("close_folder", isChecked);
                editor.apply();
            }
        });
        CheckBox caption = (CheckBox) rootView.findViewById(R.id.caption);
        caption.setChecked(this.caption = this.prefs.getBoolean("caption", false));
        caption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putBooleanSafe("caption", isChecked);
                editor.apply();
            }
        });
        ((GradientDrawable) ((ImageView) rootView.findViewById(R.id.captionColor)).getDrawable())
                 .setColor(this.prefs.getInt("caption_color", -1));
        RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.cbDimBack);
        // Maps a three-state setting onto one boolean key: key absent means auto, true means on,
        // false means off.
        int resId = !this.prefs.contains("dim_folder_back") ? R.id.cbDimBack_auto : this.prefs.getBoolean("dim_folder_back", true) ? R.id.cbDimBack_on : R.id.cbDimBack_off;
        rg.check(resId);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing auto removes the key rather than storing a value, which is why the
                // setup above tests contains first.
                if (checkedId == R.id.cbDimBack_auto) {
                    SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                    editor.removeKey("dim_folder_back");
                    editor.apply();
                    BubbleHelper.showMessageRes(WidgetSettingsFragment.this.hostActivity, R.string.dim_folder_back_hint, container);
                } else {
                    SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                    editor.putBooleanSafe("dim_folder_back", checkedId == R.id.cbDimBack_on);
                    editor.apply();
                }
            }
        });
        // hidePencilBox must already be assigned by onViewCreated before this method runs. The
        // line also takes the hiddenPencil snapshot.
        this.hidePencilBox.setChecked(this.hiddenPencil = this.prefs.getBoolean("hidden_pencil", false));
        // An OnClickListener runs after CheckBox has toggled itself, so isChecked here is the
        // state the user just chose.
        this.hidePencilBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (hidePencilBox.isChecked()) {
                    // The confirm action sets hidden_pencil and double_tap together and checks
                    // both boxes, so hiding the pencil always leaves double tap enabled.
                    BubbleHelper.showConfirmDialog(WidgetSettingsFragment.this.hostActivity, R.string.hide_pencil, R.string.hide_pencil_legend, android.R.drawable.ic_menu_edit, new Runnable() {
                        public void run() {
                            SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                            editor.putBooleanSafe("hidden_pencil", true);
                            editor.putBooleanSafe("double_tap", true);
                            editor.apply();
                            hidePencilBox.setChecked(true);
                            doubleTapBox.setChecked(true);
                            BubbleHelper.refreshWidgets(WidgetSettingsFragment.this.hostActivity, -1, 0);
                        }
                    });
                } else {
                    BubbleHelper.refreshWidgets(WidgetSettingsFragment.this.hostActivity, -1, 0);
                }
                // Runs on both branches. The box is unchecked and false is stored right away, and
                // only the confirm action above sets it to checked and true.
                hidePencilBox.setChecked(false);
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putBooleanSafe("hidden_pencil", false);
                editor.apply();
            }
        });
        CheckBox hiRes = (CheckBox) rootView.findViewById(R.id.cbHighResIcons);
        // This static flag is set true unconditionally each time setup runs.
        WelcomeActivity.highResIconsSupported = true;
        hiRes.setChecked(this.prefs.getBoolean("high_res", true));
        hiRes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putBooleanSafe("high_res", isChecked);
                editor.apply();
                BubbleHelper.showMessageRes(WidgetSettingsFragment.this.hostActivity, R.string.high_res_toast, container);
            }
        });
        CheckBox poolExecutor = (CheckBox) rootView.findViewById(R.id.cbFolderAnimated);
        poolExecutor.setChecked(this.prefs.getBoolean("poolExecutor", false));
        poolExecutor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same pattern as the pencil box: the option turns on only through the dialog's
                // confirm action, while the lines after the if always uncheck the box and store
                // false.
                if (poolExecutor.isChecked()) {
                    BubbleHelper.showConfirmDialog(WidgetSettingsFragment.this.hostActivity, R.string.widget_folder_animated, R.string.widget_animated_folder_hint, 0, new Runnable() {
                        public void run() {
                            poolExecutor.setChecked(true);
                            SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                            editor.putBooleanSafe("poolExecutor", true);
                            editor.apply();
                        }
                    });
                }
                poolExecutor.setChecked(false);
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putBooleanSafe("poolExecutor", false);
                editor.apply();
            }
        });
        rootView.findViewById(R.id.cbWidgetAnimated)
                    .setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final CheckBox box = (CheckBox) v;
                            // The click has just toggled the box off. It is forced back on while
                            // the confirmation is pending, so a cancelled dialog leaves it shown
                            // as checked.
                            box.setChecked(true);
                            BubbleHelper.showConfirmDialog(WidgetSettingsFragment.this.hostActivity, R.string.widget_animated, R.string.turn_off_all_animation, R.drawable.bce_hidden, new Runnable() {
                                public void run() {
                                    WelcomeActivity.widgetAnimated = false;
                                    box.setVisibility(View.GONE);
                                    SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                                    for (String widget : WidgetSettingsFragment.this.prefs.getStringSet("widgets", new HashSet<>())) {
                                        // Dashes are stripped from each stored widget id before
                                        // parsing. Only ids of at least 99999 that already have
                                        // their own anim key are changed.
                                        if (Integer.parseInt(widget.replace("-", "")) >= 99999 && WidgetSettingsFragment.this.prefs.contains("anim" + widget.replace("-", ""))) {
                                            // Stores the negative absolute value, so both 800 and
                                            // -800 become -800. onViewCreated counts a widget as
                                            // animated only when its value is above 0, so this
                                            // turns off animation without losing the duration.
                                            editor.putIntSafe("anim" + widget.replace("-", ""), -Math.abs(BubbleHelper.getIntForId(Integer.parseInt(widget.replace("-", "")), WidgetSettingsFragment.this.prefs, "anim", LauncherConstants.animationDuration)));
                                        }
                                    }
                                    editor.apply();
                                    // Sets the redraw flag so the widgets pick up the negated
                                    // values.
                                    refreshState();
                                }
                            });
                        }
                    });
        CheckBox after = (CheckBox) rootView.findViewById(R.id.cbResizeReminder);
        after.setChecked(this.prefs.getBoolean("remind_after_resize", true));
        after.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putBooleanSafe("remind_after_resize", isChecked);
                editor.apply();
            }
        });
        // Passing null only updates the layout icon on this screen; it changes no preference.
        this.switchLayout(null);
    }

    /**
     * Sets up the launcher compatibility controls: rotate, auto-fit, launcher-safe, and the
     * stretch and padding sliders with their text labels. Sliders use fixed neutral midpoints:
     * stretch 41 and padding 51.
     */
    private void setupRotationSettings() {
        View rootView = this.rootView;
        final CheckBox rotate = (CheckBox) rootView.findViewById(R.id.cbRotate);
        rotate.setChecked(this.launcherRotate = this.isLauncherRotate());
        rotate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                // The first toggle of rotation records instVer1st when it is absent.
                // restoreDefaults also checks this key.
                if (!WidgetSettingsFragment.this.prefs.contains("instVer1st")) {
                    editor.putIntSafe("instVer1st", 9896);
                }
                editor.putBooleanSafe("launcher_rotate", isChecked);
                // Any change to rotation also clears portrait and landscape.
                editor.putBooleanSafe("portrait", false);
                editor.putBooleanSafe("landscape", false);
                editor.apply();
            }
        });
        final CheckBox autoFit = (CheckBox) rootView.findViewById(R.id.cbAutoFit);
        // The layout may not contain the auto-fit box. The same null check is repeated in
        // restoreDefaults and onDestroyView.
        if (autoFit != null) {
            autoFit.setChecked(this.autoFit = this.isAutoFitEnabled());
            autoFit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                    editor.putBooleanSafe("autofit_widgets", isChecked);
                    editor.apply();
                }
            });
        }
        final CheckBox safe = (CheckBox) rootView.findViewById(R.id.cbLauncherSafe);
        safe.setChecked(this.launcherSafe = this.isLauncherSafe());
        safe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putBooleanSafe("launcher_safe", isChecked);
                editor.apply();
            }
        });
        SeekBar s = (SeekBar) rootView.findViewById(R.id.stretch);
        this.stretch = this.prefs.getInt("stretch", 41);
        // The label is drawn before setProgress because setProgress runs while no listener is
        // attached yet.
        showStretch(this.stretch);
        s.setProgress(this.stretch);
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            // Every progress change saves the value and redraws the label, including changes from
            // the step buttons and from restoreDefaults.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putIntSafe("stretch", progress);
                editor.apply();
                showStretch(progress);
            }
        });
        SeekBar paddingx = (SeekBar) rootView.findViewById(R.id.padding_x);
        // 51 is the neutral midpoint that showPadding prints as 0.
        this.paddingX = this.prefs.getInt("pad_x", 51);
        showPadding(this.paddingX, R.id.compatx);
        paddingx.setProgress(this.paddingX);
        paddingx.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putIntSafe("pad_x", progress);
                editor.apply();
                showPadding(progress, R.id.compatx);
            }
        });
        SeekBar paddingy = (SeekBar) rootView.findViewById(R.id.padding_y);
        this.paddingY = this.prefs.getInt("pad_y", 51);
        showPadding(this.paddingY, R.id.compaty);
        paddingy.setProgress(this.paddingY);
        paddingy.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                editor.putIntSafe("pad_y", progress);
                editor.apply();
                showPadding(progress, R.id.compaty);
            }
        });
        try {
            // The recommended factor is printed as a four-character string. Adding 0.01 avoids
            // float digits like 1.9999 truncating to "/1.9". Example: 1.0 becomes "/1.01", which
            // is cut to "/1.0".
            float recommended = this.prefs.getFloat("recommended_stretch", 1.0f);
            ((TextView) rootView.findViewById(R.id.widget_no_show)).setText(String.format(Locale.US, this.getResources()
                                                                                                         .getString(R.string.widget_no_show), ("/" + (recommended + 0.01f)).substring(0, 4)));
            ((Button) rootView.findViewById(R.id.recommended_stretch)).setText(String.format(Locale.US, this.getResources()
                                                                                             .getString(R.string.recommended_stretch), ("/" + (recommended + 0.01f)).substring(0, 4)));
        } catch (Exception ex) {
        }
    }

    /**
     * Default is off; both onPause and refreshState compare against this.
     */
    private boolean isAutoFitEnabled() {
        return this.prefs.getBoolean("autofit_widgets", false);
    }

    /**
     * Constructs an AvatarMaker with the border_sample view and the given border width, and
     * returns border unchanged.
     */
    private int previewBorder(int border) {
        new AvatarMaker(this.hostActivity, 0, null, this.rootView.findViewById(R.id.border_sample), border, -3656913, -1, false);
        return border;
    }

    private boolean isLauncherSafe() {
        return this.prefs.getBoolean("launcher_safe", false);
    }

    private boolean isLauncherRotate() {
        return this.prefs.getBoolean("launcher_rotate", false);
    }

    /**
     * Sets the plural label for a one-based count and returns the zero-based slider progress, for
     * example 1 to 0.
     */
    private int showUpdateFreq(int times) {
        ((TextView) rootView.findViewById(R.id.update_label)).setText(this.getResources()
                .getQuantityString(R.plurals.times_per_day, times, times));
        return times - 1;
    }

    /**
     * Shows the padding as an offset from 51. Examples: 51 prints "0", 49 prints "-2", 53 prints
     * "+2". Returns padding unchanged.
     */
    private int showPadding(int padding, int tvid) {
        try {
            ((TextView) rootView.findViewById(tvid)).setText("" + (padding == 51 ? "0" : (padding < 51 ? "" + (padding - 51) : "+" + (padding - 51))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return padding;
    }

    /**
     * Shows stretch as a factor around 41. Below 41 it prints "/" with (51-s)/10, and above 41 "*"
     * with (s-31)/10. Examples: 40 prints "/1.1", 42 prints "*1.1", 31 prints "/2.0".
     */
    private int showStretch(int stretch) {
        try {
            ((TextView) rootView.findViewById(R.id.compats)).setText("" + (stretch == 41 ? "1" : (stretch < 41 ? "/" + ((51 - stretch) / 10f) : "*" + ((stretch - 31) / 10f))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stretch;
    }

    /**
     * Handles the layout picker and the settings backup/reset entries. Other ids fall through and
     * do nothing.
     */
    public void configClick(View view) {
        switch (view.getId()) {
            case R.id.layout:
            case R.id.layout_label:
                final View layoutContainer = LayoutInflater.from(this.hostActivity)
                        .inflate(R.layout.add_card_layout, null);
                layoutContainer.setBackgroundResource(R.color.dialogbg);
                // When bit 1 of premiumFlags is set, the views in crownViewIds are hidden.
                if (WelcomeActivity.instance2 != null && (WelcomeActivity.instance2.premiumFlags & 1) != 0) {
                    for (int vid : LauncherConstants.crownViewIds) {
                        layoutContainer.findViewById(vid).setVisibility(View.GONE);
                    }

                }
                layoutContainer.findViewById(R.id.yt_layout).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        BubbleHelper.openYoutubeVideo(hostActivity, null, R.string.video_widget_layout, "m", prefs);
                    }
                });
                // Called with the dialog's container, not an ImageView, so switchLayout only
                // highlights the currently stored layout.
                switchLayout(layoutContainer);
                final AlertDialog dialog = new AlertDialog.Builder(this.hostActivity).setView(layoutContainer)
                                                                                             .setNegativeButton(android.R.string.no, null)
                                                                                             .show();
                View.OnClickListener ocl = new View.OnClickListener() {
                    public void onClick(View v) {
                        // Without the shared activity instance the click is ignored and the dialog
                        // stays open.
                        if (WelcomeActivity.instance2 == null) {
                            return;
                        }

                        // Without bit 1, a click on any id in favViewIdsTail opens the upgrade
                        // screen instead of switching layout, and the dialog stays open.
                        if ((WelcomeActivity.instance2.premiumFlags & 1) == 0) {
                            for (int vid : LauncherConstants.favViewIdsTail) {
                                if (v.getId() == vid) {
                                    WelcomeActivity.instance2.openGoPro(R.string.feature_smart_layouts, true);
                                    return;
                                }
                            }
                        }
                        // Called with the tapped ImageView, so switchLayout stores the layout and
                        // requests a redraw.
                        switchLayout(v);
                        dialog.dismiss();
                    }
                };
                for (int vid : LauncherConstants.favViewIds) {
                    layoutContainer.findViewById(vid).setOnClickListener(ocl);
                }

                return;
            case R.id.restoreAction:
                // The first callback shares a backup named "Settings". The second clears the
                // display settings back to their defaults.
                BubbleHelper.showBackupDialog(this.hostActivity, true, R.string.export_instructions1_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BubbleHelper.shareBackup(WidgetSettingsFragment.this.hostActivity, "Settings");
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                        // Removes these three keys plus every key in prefKeys, so later reads fall
                        // back to each control's default.
                        editor.removeKey("click");
                        editor.removeKey("measure_help");
                        editor.removeKey("high_res");
                        for (String key : BubbleHelper.prefKeys) {
                            editor.removeKey(key);
                        }

                        editor.apply();
                        // Re-running the setup reloads the controls from the cleared preferences,
                        // and refreshState flags a redraw.
                        WidgetSettingsFragment.this.setupDisplaySettings();
                        WidgetSettingsFragment.this.refreshState();
                    }
                });
                return;
        }
    }

    /**
     * Click handler for every id in clickViewIds. Action buttons return early. The step buttons
     * pick a slider id and a direction (+1 or -1) and nudge that slider after the switch.
     */
    public void onClick(View v) {
        int bid = 0;
        int pm = -1;
        switch (v.getId()) {
            case R.id.green_bubble:
            case R.id.open_tasker:
                // While measure_help is true (the default), the help activity is opened instead of
                // the measuring service.
                if (this.prefs.getBoolean("measure_help", true)) {
                    Intent intent = new Intent(this.hostActivity, HelpMeasure.class);
                    intent.putExtra("name", R.string.launcher_safe);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    this.hostActivity.startActivity(intent);
                } else {
                    Intent service = new Intent(this.hostActivity, FloatMeasureService.class);
                    // The service gets the two views' screen positions with the activity margins
                    // subtracted, in pixels.
                    int[] location = new int[2];
                    this.rootView.findViewById(R.id.open_tasker)
                            .getLocationOnScreen(location);
                    service.putExtra("red_x", location[0] - this.getResources()
                            .getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                    service.putExtra("red_y", location[1] - this.getResources()
                            .getDimensionPixelSize(R.dimen.activity_vertical_margin));
                    this.rootView.findViewById(R.id.green_bubble)
                            .getLocationOnScreen(location);
                    service.putExtra("green_x", location[0] - this.getResources()
                            .getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                    service.putExtra("green_y", location[1] - this.getResources()
                            .getDimensionPixelSize(R.dimen.activity_vertical_margin));
                    service.putExtra("name", R.string.launcher_safe);
                    this.hostActivity.startService(service);
                }
                // Both paths finish the hosting activity.
                this.getActivity().finish();
                break;
            case R.id.buttonFloat:
                // Below API 25 the floating tweak service is started at the tweaks card's position
                // and the activity finishes. On newer versions the shared instance's
                // measureCloudRemoveAll is called, and a missing instance is caught.
                if (Build.VERSION.SDK_INT < 25) {
                    Intent serviceIntent = new Intent(this.hostActivity, FloatTweakService.class);
                    int[] topLocation = new int[2];
                    this.rootView.findViewById(R.id.card_tweaks)
                            .getLocationOnScreen(topLocation);
                    serviceIntent.putExtra("cardTopX", topLocation[0] - this.getResources()
                            .getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                    serviceIntent.putExtra("cardTopY", topLocation[1] - this.getResources()
                            .getDimensionPixelSize(R.dimen.activity_vertical_margin));
                    this.hostActivity.startService(serviceIntent);
                    this.getActivity().finish();
                    return;
                }

                try {
                    WelcomeActivity.instance2.measureCloudRemoveAll(null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            case R.id.guideLauncherTweaks:
                Uri uri = Uri.parse(this.getResources().getString(R.string.launcher_tweaks_link));
                try {
                    // If no app can handle the link, the exception is swallowed and nothing
                    // happens.
                    startActivity(new Intent("android.intent.action.VIEW", uri));
                } catch (Exception ex) {
                }
                return;
            case R.id.recommended_stretch:
                ((SeekBar) this.rootView.findViewById(R.id.stretch)).setProgress((int) ((51f - this.prefs.getFloat("recommended_stretch", 1.0f) * 10)));
                return;
            case R.id.restoreDefaults:
                ((SeekBar) this.rootView.findViewById(R.id.stretch)).setProgress(41);
                ((SeekBar) this.rootView.findViewById(R.id.padding_x)).setProgress(51);
                ((SeekBar) this.rootView.findViewById(R.id.padding_y)).setProgress(51);
                ((CheckBox) this.rootView.findViewById(R.id.cbLauncherSafe)).setChecked(false);
                ((CheckBox) this.rootView.findViewById(R.id.cbRotate)).setChecked(false);
                if (this.rootView.findViewById(R.id.cbAutoFit) != null) {
                    ((CheckBox) this.rootView.findViewById(R.id.cbAutoFit)).setChecked(false);
                }
                SafeEditor editor = this.prefs.edit();
                // Writes instVer1st as 0 only when the rotate setting exists but the install
                // marker does not.
                if (!this.prefs.contains("instVer1st") && this.prefs.contains("launcher_rotate")) {
                    editor.putIntSafe("instVer1st", 0);
                }
                editor.removeKey("measure_help");
                editor.removeKey("launcher_safe");
                editor.removeKey("launcher_rotate");
                editor.removeKey("autofit_widgets");
                editor.apply();
                return;
            case R.id.compaty:
            case R.id.pady_p:
                bid = R.id.padding_y;
                pm = 1;
                break;
            case R.id.pady_m:
            case R.id.pady_m2:
                bid = R.id.padding_y;
                pm = -1;
                break;
            case R.id.compatx:
            case R.id.padx_p:
                bid = R.id.padding_x;
                pm = 1;
                break;
            case R.id.padx_m:
            case R.id.padx_m2:
                bid = R.id.padding_x;
                pm = -1;
                break;
            case R.id.compats:
            case R.id.stretch_p:
                bid = R.id.stretch;
                pm = 1;
                break;
            case R.id.stretch_m:
            case R.id.stretch_m2:
                bid = R.id.stretch;
                pm = -1;
                break;
            default:
                return;
        }

        try {
            ((SeekBar) this.rootView.findViewById(bid)).setProgress(((SeekBar) this.rootView.findViewById(bid)).getProgress() + pm);
        } catch (Exception ex) {
        }
    }

    // Fragment methods

    private Handler hideHandler;

    /**
     * Only inflates and keeps rootView. All wiring waits for onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.fragment_widget, container, false);
        return this.rootView;
    }

    /**
     * Detaches every listener so no callback outlives the view. The whole body is in one try, so
     * any failed lookup silently skips the remaining detach steps.
     */
    @Override
    public void onDestroyView() {
        try {
            // Also drops a pending five-second hide task from the border slider.
            hideHandler.removeCallbacksAndMessages(null);
            this.doubleTapBox.setOnClickListener(null);
            // clickViewIds is set in onViewCreated. If that has not run, this throws and the catch
            // ends the cleanup.
            for (int vid : this.clickViewIds) {
                this.rootView.findViewById(vid).setOnClickListener(null);
            }

            ((CheckBox) this.rootView.findViewById(R.id.cbRotate)).setOnCheckedChangeListener(null);
            if (this.rootView.findViewById(R.id.cbAutoFit) != null) {
                ((CheckBox) this.rootView.findViewById(R.id.cbAutoFit)).setOnCheckedChangeListener(null);
            }
            ((CheckBox) this.rootView.findViewById(R.id.cbLauncherSafe)).setOnCheckedChangeListener(null);
            ((SeekBar) this.rootView.findViewById(R.id.stretch)).setOnSeekBarChangeListener(null);
            ((SeekBar) this.rootView.findViewById(R.id.padding_x)).setOnSeekBarChangeListener(null);
            ((SeekBar) this.rootView.findViewById(R.id.padding_y)).setOnSeekBarChangeListener(null);
            ((RadioGroup) this.rootView.findViewById(R.id.rgAction)).setOnCheckedChangeListener(null);
            ((SeekBar) this.rootView.findViewById(R.id.contact_border)).setOnSeekBarChangeListener(null);
            ((SeekBar) this.rootView.findViewById(R.id.update_interval)).setOnSeekBarChangeListener(null);
            ((DiscreteSeekBar) this.rootView.findViewById(R.id.sbGap)).setOnProgressChangeListener(null);
            ((DiscreteSeekBar) this.rootView.findViewById(R.id.sbVarianceWidget)).setOnProgressChangeListener(null);
            ((DiscreteSeekBar) this.rootView.findViewById(R.id.sbMaxBubbles)).setOnProgressChangeListener(null);
            ((DiscreteSeekBar) this.rootView.findViewById(R.id.sbClick)).setOnProgressChangeListener(null);
            ((DiscreteSeekBar) this.rootView.findViewById(R.id.sbAnimation)).setOnProgressChangeListener(null);
            ((CheckBox) this.rootView.findViewById(R.id.cbDwarfs)).setOnCheckedChangeListener(null);
            ((CheckBox) this.rootView.findViewById(R.id.cbFreeze)).setOnCheckedChangeListener(null);
            ((CheckBox) this.rootView.findViewById(R.id.cbRecenter)).setOnCheckedChangeListener(null);
            this.rootView.findViewById(R.id.cbHidePencil).setOnClickListener(null);
            ((CheckBox) this.rootView.findViewById(R.id.cbHighResIcons)).setOnCheckedChangeListener(null);
            this.rootView.findViewById(R.id.cbWidgetAnimated).setOnClickListener(null);
            this.rootView.findViewById(R.id.cbFolderAnimated).setOnClickListener(null);
            ((SwitchCompat) rootView.findViewById(R.id.easy_mode)).setOnCheckedChangeListener(null);
        } catch (Exception ex) {
        }
        super.onDestroyView();
    }

    /**
     * Compares each snapshot field with its stored value and calls refreshState when at least one
     * differs, for example after a slider was moved. The defaults used here must match those used
     * at setup, or a false change would be detected.
     */
    @Override
    public void onPause() {
        if (gap != getGap() || variance != this.prefs.getInt("variance", 4) || launcherSafe != isLauncherSafe() || launcherRotate != isLauncherRotate() || autoFit != isAutoFitEnabled()
            || color != this.prefs.getInt("color", 2130706432) || updateFreq != this.prefs.getInt("update_freq", 4) || stretch != this.prefs.getInt("stretch", 41) || paddingX != this.prefs.getInt("pad_x", 51)
            || paddingY != this.prefs.getInt("pad_y", 51) || deleteDwarfs != this.prefs.getBoolean("del_dwarfs", true) || freeze != this.prefs.getBoolean("freeze", false) || hiddenPencil != this.prefs.getBoolean("hidden_pencil", false)
            || labels != this.prefs.getBoolean("labels", false) || caption != this.prefs.getBoolean("caption", false) || doubleTapOn != isDoubleTap() || flowerOn != this.prefs.getBoolean("flower", true)
            || contactAction != this.prefs.getInt("revised_contact_action", 9)) {
            refreshState();
        }

        super.onPause();
    }

    /**
     * Decides the widget animation flag, wires the double-tap and pencil boxes, runs the three
     * setup methods, and then registers the click ids.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stops at the first widget whose anim value is above 0. A missing key counts as the
        // negative default, so it is not animated. With an empty set the static flag keeps its
        // previous value.
        for (String widget : this.prefs.getStringSet("widgets", new HashSet<>())) {
            WelcomeActivity.widgetAnimated = this.prefs.getInt("anim" + widget.replace("-", ""), -LauncherConstants.animationDuration) > 0;
            if (WelcomeActivity.widgetAnimated) {
                break;
            }
        }
        // Both boxes must be assigned before setupDisplaySettings, which uses hidePencilBox and
        // whose confirm action also checks doubleTapBox.
        this.doubleTapBox = (CheckBox) rootView.findViewById(R.id.cb2xTap);
        this.hidePencilBox = (CheckBox) rootView.findViewById(R.id.cbHidePencil);
        this.doubleTapBox.setChecked(this.doubleTapOn = isDoubleTap());
        // Hidden pencil with double tap off gets the same highlight color that the confirm path
        // below applies.
        if (this.prefs.getBoolean("hidden_pencil", false) && !this.prefs.getBoolean("double_tap", true)) {
            this.hidePencilBox.setTextColor(0xffff0000);
            this.doubleTapBox.setTextColor(0xffff0000);
        }
        this.doubleTapBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the stored value rather than the box state, because the box has already
                // toggled itself by the time onClick runs.
                boolean oldDoubleTap = WidgetSettingsFragment.this.prefs.getBoolean("double_tap", true);
                if (oldDoubleTap && WidgetSettingsFragment.this.prefs.getBoolean("hidden_pencil", false)) {
                    // Turning double tap off while the pencil is hidden needs confirmation. The
                    // box is kept checked until the confirm action clears it.
                    doubleTapBox.setChecked(true);
                    BubbleHelper.showConfirmDialog(WidgetSettingsFragment.this.hostActivity, R.string.hide_pencil_legend_no2x_title,
                                             R.string.hide_pencil_legend_no2x, android.R.drawable.ic_secure, new Runnable() {
                                public void run() {
                                    SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                                    editor.putBooleanSafe("double_tap", false);
                                    editor.apply();
                                    doubleTapBox.setTextColor(0xffff0000);
                                    hidePencilBox.setTextColor(0xffff0000);
                                    doubleTapBox.setChecked(false);
                                }
                            });
                } else {
                    SafeEditor editor = WidgetSettingsFragment.this.prefs.edit();
                    // In every other case the stored flag is simply inverted.
                    editor.putBooleanSafe("double_tap", !oldDoubleTap);
                    editor.apply();
                }
            }
        });
        // The order matters: display settings need hidePencilBox, and contact setup creates
        // hideHandler, which onDestroyView clears.
        this.setupDisplaySettings();
        this.setupContactControls();
        this.setupRotationSettings();
        // The same array is used to register this fragment as click listener and, in
        // onDestroyView, to remove it again.
        this.clickViewIds = new int[] {R.id.open_tasker, R.id.green_bubble, R.id.buttonFloat, R.id.recommended_stretch, R.id.restoreDefaults, R.id.guideLauncherTweaks, R.id.stretch_m2,
                                       R.id.stretch_m,
                                       R.id.compats, R.id.stretch_p, R.id.padx_m2, R.id.padx_m, R.id.compatx, R.id.padx_p, R.id.pady_m2, R.id.pady_m, R.id.compaty, R.id.pady_p
        };
        for (int vid : this.clickViewIds) {
            this.rootView.findViewById(vid).setOnClickListener(this);
        }

        // Stores the compatibility code (0 to 3) in a static field of the activity.
        WelcomeActivity.deviceVendor = showCompatibilityMessage(this.hostActivity, (TextView) rootView.findViewById(R.id.textTheFix));
    }

    /**
     * Snapshot values taken during setup and by refreshState. onPause compares them with the
     * stored preferences to decide whether a redraw is needed.
     */
    private int gap, variance, updateFreq, stretch, paddingX, paddingY, color, contactAction;
    private boolean launcherSafe, launcherRotate, autoFit, deleteDwarfs, freeze, hiddenPencil, labels, caption, flowerOn;
    /**
     * Package-visible snapshot of double_tap, set only in onViewCreated.
     */
    boolean doubleTapOn;
    /**
     * Assigned in onViewCreated after the setup methods have run.
     */
    private int[] clickViewIds;
    private CheckBox doubleTapBox;
    private CheckBox hidePencilBox;

    /**
     * Default is true, matching the default used by the double-tap listener.
     */
    public boolean isDoubleTap() {
        return this.prefs.getBoolean("double_tap", true);
    }

    /**
     * Handles three kinds of argument. An ImageView from the picker stores the layout of the
     * matching slot and refreshes state. Any other non-null view is treated as the picker
     * container, and the current slot is highlighted in it. Every call updates this screen's
     * layout icon.
     */
    public void switchLayout(View v) {
        if (v instanceof ImageView) {
            for (int i = 0; i < LauncherConstants.favSlots.length; i++) {
                // favViewIds, favSlots and favIconRes are parallel arrays indexed by slot, so they
                // must stay the same length and in the same order.
                if (LauncherConstants.favViewIds[i] == v.getId()) {
                    SafeEditor editor = this.prefs.edit();
                    editor.putIntSafe("layout", LauncherConstants.favSlots[i]);
                    editor.apply();
                    this.refreshState();
                    break;
                }
            }
        }
        // Default layout is 2. When no slot matches, the icon is left unchanged.
        int layoutPref = this.prefs.getInt("layout", 2);
        for (int i = 0; i < LauncherConstants.favSlots.length; i++) {
            // An ImageView argument is skipped here, so only a container gets its slots recolored:
            // accent for the current slot, ripple for the others.
            if (v != null && !(v instanceof ImageView)) {
                v.findViewById(LauncherConstants.favViewIds[i]).setBackgroundResource(layoutPref == LauncherConstants.favSlots[i] ? R.color.accentColor : R.drawable.ripple);
            }
            if (LauncherConstants.favSlots[i] == layoutPref) {
                ((ImageView) rootView.findViewById(R.id.layout)).setImageResource(LauncherConstants.favIconRes[i]);
            }
        }
    }

    /**
     * Falls back to the circle_gap dimension truncated to int, the same base the gap slider's
     * range uses.
     */
    int getGap() {
        return this.prefs.getInt("gap", (int) getResources().getDimension(R.dimen.circle_gap));
    }

    /**
     * Reloads part of the snapshot from prefs, so that a later onPause compares against the new
     * values for these fields.
     */
    void refreshState() {
        this.gap = getGap();
        this.launcherSafe = isLauncherSafe();
        this.launcherRotate = isLauncherRotate();
        this.autoFit = isAutoFitEnabled();
        this.color = this.prefs.getInt("color", 2130706432);
        this.updateFreq = this.prefs.getInt("update_freq", 4);
        this.deleteDwarfs = this.prefs.getBoolean("del_dwarfs", true);
        this.freeze = this.prefs.getBoolean("freeze", false);
        this.hiddenPencil = this.prefs.getBoolean("hidden_pencil", false);
        this.labels = this.prefs.getBoolean("labels", false);
        this.caption = this.prefs.getBoolean("caption", false);

        // Only the snapshot fields listed above are reloaded. The redraw itself is left to whoever
        // checks needsRedraw.
        WelcomeActivity.needsRedraw = true;
    }

}
