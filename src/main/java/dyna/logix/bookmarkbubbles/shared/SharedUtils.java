package dyna.logix.bookmarkbubbles.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class SharedUtils {
    public static final String[] sortKeys = {"name","size","do"};
    public static final String[] shortcutActions = new String[]{
            "android.intent.action.SET_ALARM",
            "android.intent.action.SHOW_ALARMS",
            "android.intent.action.SET_TIMER",
            "android.intent.action.VOICE_ASSIST",
            "dyna.logix.bookmarkbubbles.SecondsClockActivity","hide","ringmode_bubble","phone2_bubble","wifi_bubble",
    "hotspot_bubble","lock_bubble","wwifi_bubble","wbt_bubble","mute_bubble","bt_bubble","dyna.logix.bookmarkbubbles.ContactActivity","dyna.logix.bookmarkbubbles.FlashLight","dyna.logix.bookmarkbubbleslong_pressed_brightness", "dyna.logix.bookmarkbubblesalt_exit_theater","dyna.logix.bookmarkbubbles.SwitchClock","dyna.logix.bookmarkbubbles.OpenDrawerActivity"};

    // Names of the built-in bubbles, parallel to shortcutActions (their icons are AccountHelper.primaryIconIds).
    public final static int[] titleResIds = {R.string.builtin_set_alarm, R.string.builtin_show_alarms, R.string.builtin_timer,
            R.string.builtin_assistant, R.string.builtin_seconds_clock, R.string.clockBubble, R.string.builtin_ring_mode,
            R.string.builtin_find_phone, R.string.builtin_phone_wifi, R.string.builtin_hotspot, R.string.builtin_lock,
            R.string.builtin_watch_wifi, R.string.builtin_watch_bt, R.string.builtin_mute, R.string.builtin_phone_bt,
            R.string.builtin_contacts, R.string.builtin_flashlight, R.string.builtin_sunlight, R.string.builtin_theater,
            R.string.builtin_switch_clock, R.string.builtin_drawer};
    public final static int[] presetIds = {ResourceIds.preset1,ResourceIds.preset2,ResourceIds.preset3, ResourceIds.preset4};
    public final static String[] iconFileNames = {"cb_ad.png","cb_id.png","cb_ah.png","cb_am.png",
            "cb_ih.png","cb_im.png","cb_as.png","cb_at.png","cb_it.png","cb_ag.png",
            "cb_ig.png","cb_ap.png","cb_ip.png"};
    /**
     * Parallel to clockFaceColors by index; both hold 13 entries, and the null keys line up with 0
     * colors.
     */
    public static final String[] clockFaceKeys = {"cf_digital_hour","cf_digital_hour_ambient","cf_digital_hour",
            "cf_digital_minute","cf_digital_hour_ambient","cf_digital_minute_ambient","cf_digital_second",null,
            null,
            "cf_uniform_color","cf_uniform_color_amb","cf_uniform_color","cf_uniform_color_amb"};
    public static final int[] clockFaceColors = {Color.DKGRAY,Color.LTGRAY,Color.DKGRAY,0xFFCC0000,Color.LTGRAY,
            Color.WHITE,0xFFCCCC00,0,0,0xFFFFFF,0xFFFFFF,0xFFFFFF,0xFFFFFF};
    public static final Integer[] themeIndices = {1,16,3,2,5,13,4,15,6,7,8};
    public final static int[] toggleIds = {R.string.toggle_toarea,
            R.string.toggle_time,R.string.toggle_leftbottom,R.string.toggle_appname,R.string.toggle_alarm,R.string.toggle_counters,
            R.string.toggle_battery,R.string.toggle_notification,R.string.toggle_handwriting,R.string.toggle_counter,R.string.toggle_screennumber};
    public final static int[] shiftIds = {R.string.jumptime,R.string.alarmshift_x,R.string.shift_angle,R.string.shift_fadein};
    public static String[] reuseKeys = {"reuse_count", "seek_reset_hint"};
    public static String[] arcPrefKeys =
            {"cf_arc_layout", "cf_gap_arc", "cf_sort_archive", "cf_margin_arc", "cf_size_variance_arc", "cf_archive_labels", "cf_label_color", "bg_image_arc",
                    "bg_archive", "freeze_archive", "always_hollow_arc", "no_bubbles_arc", "opener", "liveinfohints"};
    public final static String[] layoutKeys = {"shiftsingle", "fontmulti", "shifthr", "shiftmn", "shiftsec", "degree0", "degree100", "icon_x",
            "icon_y", "icon_d", "tint_pointer", "tint_scale"};
    public final static String[] fontKeys = {"params_font"};
    public static int defaultStyle = 1;
    public static int defaultBubbleCount = 13;
    public static String[] themeKeys = {"clock", "info_shift181", "info_shift11", "info_shift201",
            "info_color1", "info_color_amb1", "info_size1", "info_shift182", "info_shift12", "info_shift202",
            "info_color2", "info_color_amb2", "info_size2", "bg_favorites", "bg_archive", "bg_image_fav",
            "bg_image_arc", "defThemeBubbleSize"};
    // The info-row entries of themeKeys (indices 1 to 12, all ints), the range backupSettings copies.
    public static final int themeKeyFirst = 1, themeKeyEnd = 13;
    // Seconds a notification card stays open when it opens by itself: the choices 0..7 of the
    // auto-open selector (bits 0x380 of cf_card_options), 0 meaning off.
    public static final short[] timeoutTable = {0, 20, 40, 60, 90, 120, 300, 600};
    // Names of the watch's Tasker events; index 1 prefixes the battery-level tasks ("battery80").
    public static final String[] TASKER_KEYS = {"charging", "battery"};
    // RGB values without alpha
    public static int[] baseColors = {3827136, 12597861, 3850341, 12597952, 3850432, 12632122};
    public static String[] themeKeyPrefixes = {"color.", "size.", "title"};
    public static int defaultLayoutMode = 2;
    public static int defaultGap = 8;
    /**
     * Parallel to notificationColors, so notificationColorKey(i) and notificationColors[i]
     * describe the same setting for i from 0 to 9.
     */
    private static final String[] notificationKeys = new String[]{"color.dynalogix.bubblecloud.themepack1.NotificationList",
            "bubble_back","border","border_ambient","text","text_ambient","icon_color","icon_color_ambient","overflow_text","overflow_text_ambient"};
    public static final int[] notificationColors = new int[]{0xFF21416C,0xFFAF0000,Color.WHITE,Color.WHITE,Color.WHITE,Color.WHITE,
            0,0,Color.WHITE,Color.WHITE};

    public static String[] fontNames = {"bangers","aristocratic12","mama","alien12","flubber","sancreek","teko","mouc12","shlop",
            "pumpkin12","lycanthrope","skinny12"};
    public static String[][] fontGroups = {
            {"pinc12","dottybic12","zac12","boxic12","notific12"},
            {"julec12","ulric12","dots","redbluec12","santa12","xsanta","flac12"}
    };
    public static int[] defaultIds = {R.string.infoList1,R.string.infoList2};
    // Word clock languages: the value n (1-based, pref "cf_language") takes its locale from
    // languageCodes[n-1]; languageIds lists the values in the order the picker shows them, with
    // languageNames at the same positions.
    public static final String[] languageCodes = {"en","pt","de","ru","it","pl","cs","sk","lv","kk","uk","sr","fr","tr","hu","es"};
    public static final Integer[] languageIds = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16};
    public static final int[] languageNames = {R.string.english, R.string.word_lang_pt, R.string.word_lang_de,
            R.string.word_lang_ru, R.string.word_lang_it, R.string.word_lang_pl, R.string.word_lang_cs, R.string.word_lang_sk,
            R.string.word_lang_lv, R.string.word_lang_kk, R.string.word_lang_uk, R.string.word_lang_sr, R.string.word_lang_fr,
            R.string.word_lang_tr, R.string.word_lang_hu, R.string.word_lang_es};
    // Labels of the word clock's line options ("cf_word_opt"): bit 1 compact, bit 2 two lines.
    public static final int[] wordOptionNames = {R.string.word_opt_flow, R.string.word_opt_compact,
            R.string.word_opt_lines, R.string.word_opt_lines_compact};
    static Vibrator vibrator = null;
    static AudioAttributes vibrationAttributes = null;
    // index 0 is used as is, the others get the "cf_noti_color_" prefix
    public static String notificationColorKey(int i){
        return (i==0?"":"cf_noti_color_")+notificationKeys[i];
    }
    public static void startServiceCompat(Context context, Intent serviceIntent){
        try {
            context.startService(serviceIntent);
        } catch (Exception e) {
            // On API 26 and later a refused plain start is retried as a foreground service with
            // the "foreground" extra; on older versions the failure is dropped silently.
            if(Build.VERSION.SDK_INT>25){
                context.startForegroundService(serviceIntent.putExtra("foreground", true));
            }
        }
    }
    public static void startServiceQuietly(Context context, Intent serviceIntent){
        try {
            context.startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @SuppressLint("MissingPermission")
    public static void vibrate(Context context,long duration){
        try {
            // The vibrator and its attributes are cached in static fields after the first call, so
            // later calls skip the system lookup.
            if(vibrator == null){
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // With no vibrator service the call simply does nothing.
                if(vibrator == null)
                    return;
            }
            if(Build.VERSION.SDK_INT>=26) {
                if(vibrationAttributes==null) {
                    vibrationAttributes =
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build();
                }
                // Alarm usage is set in the attributes passed with the one-shot effect.
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE),vibrationAttributes);
            }else{
                //noinspection deprecation
                vibrator.vibrate(duration);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /** Stops a vibration that vibrate started. */
    public static void stopVibration(){
        if(vibrator != null) vibrator.cancel();
    }
    // Default of the watch's "stand_high" pref: stand-up checks every 13 minutes, not every 6.5.
    public static final boolean standHighDefault = false;
    // Default of "cf_gw4shift": how far (px) the ambient watch face wanders against burn-in.
    public static final int defaultShift = 8;
    // Vibrates a pattern (off/on durations in ms, repeat index or -1), with the same cached
    // vibrator and alarm attributes as vibrate(Context,long).
    @SuppressLint("MissingPermission")
    public static void vibrate(Context context, long[] pattern, int repeat){
        try {
            if(vibrator == null){
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if(vibrator == null)
                    return;
            }
            if(Build.VERSION.SDK_INT>=26) {
                if(vibrationAttributes==null) {
                    vibrationAttributes =
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build();
                }
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat),vibrationAttributes);
            }else{
                //noinspection deprecation
                vibrator.vibrate(pattern, repeat);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    // four digits: sums of the low nibbles of odd/even characters, before and after position 8
    public static String checksum(String str){
        int counts[] = {0,0,0,0};
        int pos=0;
        // Character 0 is never counted, and positions 1 to 8 feed counts 0 and 1 while later ones
        // feed counts 2 and 3; an empty or one-character string gives "0000".
        for(int i=1;i<str.length();++i){
            // Even positions go to counts[pos] and odd ones to counts[pos+1]; for example "abc"
            // adds 'b'&15=2 to counts[1] and 'c'&15=3 to counts[0], giving "3200".
            counts[pos+(i%2)] += str.charAt(i)&15;
            // The switch happens after position 8 is added, so position 8 still lands in the first
            // pair.
            if(i==8)
                pos=2;
        }
        StringBuilder s = new StringBuilder(4);
        for(int i:counts){
            // Each digit keeps only the last decimal digit of its sum, so the result is always
            // four characters.
            s.append((char)('0'+(i%10)));
        }
        return s.toString();
    }

    public static String marginKey(int selected) {
        // Only selection 20 uses the clock margin key; every other value shares "cf_margin".
        return selected==20?"cf_marginclock":"cf_margin";
    }
    public static int adjustIndex(boolean arc, int rand) {
        // 19 always maps to 18, for arc and non-arc alike.
        if(rand==19)
            return 18;
        else if(arc && rand!=20 && rand!=18)
            return 1;
        return rand;
    }
    // Suffix of the text rows' "info_shift" keys: the rows show on portrait screens and on layouts
    // 1 and 18-20, so a portrait screen uses 1 and the others their layout (19 shares 18).
    public static String shiftKey(boolean portrait, int shape) {
        return String.valueOf(adjustIndex(portrait, shape));
    }
    // Title suffix of a theme bubble ("=" + theme id + parts): its checksum, the number the phone's
    // "theme bubble added" toast names it by.
    public static String themeLabel(String key) {
        return " " + checksum(key);
    }

}
