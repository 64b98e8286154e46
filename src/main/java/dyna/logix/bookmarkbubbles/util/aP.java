package dyna.logix.bookmarkbubbles.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Pref keys and their defaults for the phone widgets.
 */
public final class aP {
    public static final String primary_wear = "primary_wear";
    public static final String language = "language";
    // Size freeze: global key, or key + |widget id| per widget.
    public static final String freeze = "freeze";
    public static final boolean dFreeze = false;
    public static final String hiddenPencil = "hidden_pencil";
    public static final boolean dHiddenPencil = false;
    public static final String updateInterval = "update_freq";
    public static final int dUpdateInterval = 4;
    public static final String stretch = "stretch";
    public static final int dStretch = 41;
    public static final String padX = "pad_x";
    public static final int dPadX = 51;
    public static final String padY = "pad_y";
    public static final int dPadY = 51;
    public static final String recommended_stretch = "recommended_stretch";
    public static final String looksOK = "looks_ok_first";
    public static final String dialog_reusable = "reusable";
    public static final String show_drawer = "show_drawer";
    public static final String sesame = "sesame";
    public static final String gmail = "gmail";
    public static final String token = "token";
    public static final Set<String> dOrphans = new HashSet<String>();
    public static final Set<String> dWidgets = new HashSet<String>();
    // Measuring overlays give up after this many seconds without a touch.
    public static final int measureTimeOut = 120;
    // Intent extras of the measure and tweak overlays (FloatMeasureService, FloatTweakService).
    public static final String redX = "red_x";
    public static final String redY = "red_y";
    public static final String greenX = "green_x";
    public static final String greenY = "green_y";
    public static final String cardTopX = "cardTopX";
    public static final String cardTopY = "cardTopY";
}
