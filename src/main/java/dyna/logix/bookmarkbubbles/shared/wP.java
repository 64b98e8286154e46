package dyna.logix.bookmarkbubbles.shared;

/**
 * Keys, paths and values the phone and the watch share.
 */
public final class wP {
    public static final String timeStamp = "timeStamp";
    public static final String status = "/status";
    public static final String contact = "/contacts";
    public static final String contact_name = "name";
    public static final String contact_do = "do";
    public static final String contact_icon = "icon";
    public static final String contact_size = "size";
    public static final String contact_color = "color";
    public static final String send_text = "/send_text";
    public static final String text_app = "app";
    public static final String message = "message";
    public static final String contact_id = "id";

    // Which side runs: only the phone writes this pref (the watch tests for its absence).
    public static final String handheld = "handheld";
    // Settings screen intent extras: "go" takes a card id or one of the codes the watch sends
    // (MessageListenerService: -1 premium, -2 wear settings; WearDialService: -3 gmail).
    public static final String wear_order = "wear_order";
    public static final String go = "go";
    public static final int go_premium = -1;
    public static final int go_wear = -2;
    public static final int go_wear_gmail = -3;
    // Paths the phone sends, handled by MessageListenerService.handleMessage on the watch.
    public static final String start_settings = "/start_settings";
    public static final String start_launcher = "/start_launcher";
    public static final String start_contacts = "/start_contacts";
    // WearDialService "message" extra: dial_dial + dial_send is "/dial_send" (full resend).
    public static final String dial_dial = "/dial_";
    public static final String dial_send = "send";
    public static final String invalidate_all = "invalidate_all";
    public static final String force_battery = "/force_battery_read";
    // Widget id of the wear contacts list.
    public static final int wear_widget_id = 2147483547;

    // Watch settings pushed from the phone, with their defaults as the watch reads them.
    public static final String clock = "clock";
    public static final int noClock = 0;
    public static final int analogClock = 1;
    public static final int digitalClock = 2;
    public static final int defClock = analogClock;
    public static final String liveInfo = "liveinfohints";
    public static final String battery = "battery";
    public static final boolean defBattery = true;
    public static final String date = "date";
    public static final boolean defDate = true;
    public static final String wifiBubble = "wifi_bubble";
    public static final boolean defWifiBubble = false;
    public static final String ringModeBubble = "ringmode_bubble";
    public static final boolean defRingModeBubble = false;
    public static final String lightBubble = "light_bubble";
    public static final boolean defLightBubble = false;
    public static final String phoneBubble = "phone2_bubble";
    public static final int defPhoneBubble = -1;
    public static final String bgColorFavorites = "bg_favorites";
    public static final int dBgColorFavorites = 0xff000000;
    public static final String bgColorArchive = "bg_archive";
    public static final int dBgColorArchive = 0xff000000;
    public static final String ambientMode = "ambient_mode";
    public static final boolean defAmbientMode = true;
    public static final String oledAmbient = "oled";
    public static final boolean defOledAmbient = false;
    public static final String sticky = "sticky";
    public static final boolean dSticky = false;
    public static final String animate = "animate";
    public static final boolean defAnimate = false;
    public static final String reduceSensitivity = "reduced_sensitivity";
    public static final boolean defReduceSensitivity = true;
    public static final String globalFreeze = "freeze";
}
