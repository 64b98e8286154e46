/*
 * Each field aliases one R.drawable id, so shared code names its icons through these fields;
 * removing or renaming a drawable breaks compilation here, not at the call sites.
 */
package dyna.logix.bookmarkbubbles.shared;

/**
 * Holds drawable resource ids for shared code.
 */
public final class DrawableIds {
    /**
     * resId aliases the screen icon rather than any link or function icon.
     */
    public static final int resId = R.drawable.ic_screen;
    public static final int defaultLinkIcon = R.drawable.link_default;
    public static final int linkIconDash = R.drawable.link_dash;
    public static final int linkIconAt = R.drawable.link_at;
    public static final int linkIconParen = R.drawable.link_paren;
    public static final int linkIconBracket = R.drawable.link_bracket;
    public static final int linkIconBang = R.drawable.link_bang;
    public static final int linkIconEquals = R.drawable.link_equals;
    public static final int linkIconBrace = R.drawable.link_brace;
    public static final int specialFunctionBadge = R.drawable.function_special_badge;
    public static final int functionDefault = R.drawable.function_default;
    public static final int bit8FunctionIcon = R.drawable.function_bit8;
    public static final int specialFunctionIcon = R.drawable.function_special;
    public static final int settingsIcon = R.drawable.ic_settings;
    public static final int errorIcon = R.drawable.ic_error;
    public static final int okIcon = R.drawable.ic_ok;
}
