package dyna.logix.bookmarkbubbles.shared;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

@SuppressWarnings({ "WeakerAccess", "ArraysAsListWithZeroOrOneArgument" })
public class AppSettings{

	// The three city arrays are parallel; cityOffsets are in milliseconds, for example -10 *
	// 3600000 is UTC-10 hours.
	public static final String[] cityCodes = new String[]{"HAW","BUD","TOK"};
	public static final int[] cityColors = new int[]{0xffff0000,0xff00ff00,0xffffff00};
	public static final int[] cityOffsets  = new int[]{ -10 * 3600000, 3600000, 9*3600000};
	
	public static final boolean isPostP = Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1;
	
	public static int limit =  50;
	
	// Watch info slots 1..6: the top and bottom text rows, then the four edge arcs (edges 3..6).
	// The alpha byte of "info_color"+slot is the slot's on/off flag, so every slot starts hidden;
	// the second table holds the ambient text colour of rows 1-2 and the second arc colour.
	public static final int[] defaultColors = {0x00FFFFFF, 0x00FFFFFF, 0x004CAF50, 0x002196F3, 0x00F44336, 0x00FF9800};
	public static final int[] defaultAmbientColors = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFA5D6A7, 0xFF90CAF9, 0xFFEF9A9A, 0xFFFFCC80};
	// Date patterns of the two text rows ("info_cont"+slot), as the phone's row editor has them.
	public static final String[] defaultInfo = {"MMMM d", "h:mm"};
	// Default of the "wear4tiles" pref: the tile services are the watch's default from Wear OS 3.
	public static final boolean defaultWear4Tiles = Build.VERSION.SDK_INT > 30;
	// Colour keys of the six info slots (slot x + 1): the text rows 1 and 2 use the first two, the
	// edge arcs 3 to 6 all four. A theme pack overrides a colour under the same name.
	public static final String[] slotColorKeys = {"info_color", "info_color_amb", "info_color2", "info_color_amb2"};
	public static String slotKey(int x, int y){
		return slotColorKeys[y] + (x + 1);
	}
	// The default of slotKey(x, y), as the watch face reads it.
	public static int slotDefault(int x, int y){
		return y == 0 ? defaultColors[x] : y == 1 && x > 1 ? defaultColors[x] | 0xff000000 : defaultAmbientColors[x];
	}
	
	
	// linkTargets and linkAppNameIds are parallel; index i corresponds to custom function value
	// 101 + i.
	static final String[] linkTargets = new String[]{"dyna.logix.bookmarkbubbles.wear.SettingsActivity", "dyna.logix.bookmarkbubbles.SwitchClock", "dyna.logix.bookmarkbubbles.FlashLight"};
	
	static final int[] linkAppNameIds 		= new int[]{StringIds.settingsAppName, StringIds.switchClockAppName, StringIds.flashLightAppName};
	
	// Index 0 is the default; entries 1..7 match the characters of the string in getLinkCode in
	// order.
	static final int[] linkCodeIds				= new int[]{DrawableIds.defaultLinkIcon, DrawableIds.linkIconDash, DrawableIds.linkIconAt, DrawableIds.linkIconParen, DrawableIds.linkIconBracket, DrawableIds.linkIconBang, DrawableIds.linkIconEquals, DrawableIds.linkIconBrace};
	
	// prefKeys and prefDefaults are parallel arrays and must stay the same length and order.
	public static String[] prefKeys = new String[]{
			"ambient_mode",
			"oled",
			"full_clock_ambient",
			"merge_favs",
			"big_clock",
			"minute_color",
			"minute_color_solid",
			"use_font",
			"always_hollow",
			"no_bubbles",
			"always_hollow_arc",
			"no_bubbles_arc",
			"animate",
			"brightness_bar",
			"permanent_dim_bar",
			"stand",
			"freeze_favorites",
			"freeze_archive",
			"no_bubbles_amb",
			
			"keep_drawer",
			"full_screen_clock",
			
			"voice_search",
			
			"long_press",
			"burn_in",
			"sticky",
			"auto_brightness",
			"reduced_sensitivity",
			"retain_last",
			"peek2",
			"swipe_left",
			"button_show_hide",
			"always_rotate",
			"hide_toasts",
			"full_clock_charger",
			
			"charger_sounds",
			"alt_exit_theater",
			"flower_wear",
			"swipes",
			"bigger_sticky",
			"wrist_gestures",
			
			"overrideLeft",
			"overrideRight",
			"diff_time_wear_phone",
			"unread_dot",
			"remap_voice",
			"status_bar",
			"debug_smart_home",
			"force_smart_home",

			"drafter_dyna.logix.bookmarkbubbles.SecondsClockActivity",
			"drafter_dyna.logix.bookmarkbubbles.FlashLight",
			
			"liveinfohints",
			"liveinfohints_arc",
			"force_overlay",
			"dont_recolor_wfc",
			"nonSysAlarm"

			
	};
	
	public static boolean[] prefDefaults = new boolean[]{
			true,//"ambient_mode",
			false,//"oled",
			false,//"full_clock_ambient",
			false,//"merge_favs",
			
			
			false,//"big_clock",
			false,//"minute_color",
			false,//"minute_color_solid",
			false,//"use_font",
			
			false,//"always_hollow",
			false,//"no_bubbles",
			false,//"always_hollow_arc",
			false,//"no_bubbles_arc",
			
			false,//"animate",
			true,//"brightness_bar",
			false,//"permanent_dim_bar",
			false,//"stand",
			false,//"freeze_favorites",
			false,//"freeze_archive",
			false,//"no_bubbles_amb",
			
			true,//"keep_drawer",
			
			true,//"full_screen_clock",
			true,//"voice_search",
			
			
			true,//"long_press",
			
			false,//"burn_in",
			true,//"sticky",
			false,//"auto_brightness",
			true,//"reduced_sensitivity",
			
			false,//"retain_last",
			false,//"peek2",
			false,//"swipe_left",
			false,//"button_show_hide",
			
			false,//"always_rotate"
			false,//hide_toasts
			false,//"full_clock_charger"
			
			false,//"charger_sounds"
			
			true,//alt_exit_theater
			true,//flower_wear
			
			true,//"swipes",
			false,//"bigger_sticky",
			true,//"wrist_gestures",
			
			false,//"overrideLeft",
			false,//"overrideRight",
			false,//"diff_time_wear_phone",
			false,//"unread_dot",
			isPostP,//"remap_voice",
			true,//"status_bar",
			
			
			false,//debug_smart_home
			false,//force_smart_home

			true,//drafter SecondsClockActivity
			true,//drafter FlashLight
			
			false,//liveinfohints
			false,//liveinfohints_arc
			true,//force_overlay
			true,//dont_recolor_wfc
			false,//nonSysAlarm
			
	};
	
	// Keys never copied from the phone's stores to the watch: what the watch reports about itself,
	public static final String[] excludedKeys = new String[]{"h", "w", "round_screen", "edge", "other_side", "sdk_wear",
			"packs_on_wear", "watch_face_active", "watch_overlay", "light_sensor", "wearmodel", "wearVersion", "count0", "wcoffee"};
	// and the phone's own markers ("handheld" would make the watch take itself for the phone).
	public static final String[] excludedKeysExtra = new String[]{"handheld", "restore_watch", "invalidate_all", "got_apps_from_phone"};

	public static String[] flagKeys = new String[]{
			"loved",
			"feedback_given"
	};
	
	public static boolean[] flagValues = new boolean[]{
			false,
			false
	};
	

	
	// A missing source counts as success and deletes the target, so the target ends up mirroring
	// the source.
	public static boolean copyFile(final File from, final File to) {
		if (!from.exists()) {
			if (to.exists()) {
				to.delete();
			}
			return true;
		} else {
			try {
				if (!to.exists()) {
					to.createNewFile();
				}
			
			try {
				FileChannel fromChannel = new FileInputStream(from).getChannel();
				FileChannel toChannel = null;
				try {
					toChannel = new FileOutputStream(to).getChannel();
					toChannel.transferFrom(fromChannel, 0, fromChannel.size());
					return true;
				} finally {
					if (fromChannel != null) {
						fromChannel.close();
					}
					if (toChannel != null) {
						toChannel.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	
	// Slots 1 and 2 read their own keys, 3 is always 0; other slots fall back to defaults when
	// nothing is stored.
	public static int getCustomFunction(boolean bigScr, SafePrefs prefs, int num){
		int funcToReturn = 0;
		if( num == 1) {
			return prefs.getInt("cf_long_func",0);
		}else if( num == 2) {
			return prefs.getInt("cf_double_long2",0);
		}else if( num == 3) {
			return funcToReturn;
		}else{
			try{
				funcToReturn = prefs.getInt("custom_function" + Integer.toString(num), -1);
			}catch(Exception e){
				SafeEditor editor = prefs.edit();
				editor.removeKey("custom_function" + Integer.toString(num));
				editor.apply();
				e.printStackTrace();
				funcToReturn = -1;
			}
			if(funcToReturn > -1) {
				// function 7 pointing at a built-in target is reported as 101 + target index
				if (funcToReturn == 7) {
					String slink = prefs.getString("long_link1" + num, "");
					for (int i = 0; i < linkTargets.length; i++) {
						if (slink.equals(linkTargets[i])) {
							funcToReturn = i + 101;
							break;
						}
					}
				}
			}else if(num ==(bigScr ? 4 : 5)){
				if(prefs.getBoolean("full_screen_clock", true))
					funcToReturn= 2;
				else funcToReturn =  0;
				
			}	else if(num ==(bigScr ? 5 : 4)){
				if(prefs.getBoolean("voice_search", true))
					funcToReturn =  6;
				else funcToReturn =  0;
				
			}else if(num ==6){
				if(prefs.getBoolean("button_show_hide", false))
					funcToReturn =  2;
				else funcToReturn =  0;
			}else funcToReturn =  0;
			
			return funcToReturn;
		}
	}

	
public static int getLinkCode(SafePrefs prefs, int i){
	int idc = 0;
	try {
		// the first character of the link picks the icon; anything else gets the default
		idc = linkCodeIds["-@)]!=}".indexOf((prefs.getString("long_link1" + Integer.toString(i), "") + "\u25a0").charAt(0)) + 1];
	}catch(Exception e){
		idc = DrawableIds.defaultLinkIcon;
	}
	return idc;
}

public static int getFunctionIcon(int func, boolean icon){
		if (!icon)
		{
			return isSpecialFunction(func) ? DrawableIds.specialFunctionBadge : DrawableIds.functionDefault;
		}
		else
		{
			return hasBit8(func) ? DrawableIds.bit8FunctionIcon : (isSpecialFunction(func) ? DrawableIds.specialFunctionIcon : DrawableIds.functionDefault);
		}
	}

public static boolean hasBit4(int func){
		return ((func & 4) != 0);
	}

public static boolean isSpecialFunction(int func){
		return func == 1 || func == 5 || func == 2;
	}
public static boolean hasBit8(int func){
		return ((func & 8) != 0);
	}
public static boolean isNotSpecialFunction(int func){
		return func != 2  && func != 10;
	}
// Clears mask when set unless forceOn; otherwise sets it. func is the starting value when the key
// is absent. Flags 6, mask 2: result 4.
public static int toggleFlag(SafePrefs prefs, String flag, int func,  int mask, boolean forceOn){
		
		int mainFlags = prefs.getInt(flag, func);
		if ( !forceOn && ((mainFlags & mask) != 0) ) {
			// Subtraction is safe here because the bit is known to be set.
			mainFlags -= mask;
		}else {
			mainFlags |= mask;
			
		}
	SafeEditor editor = prefs.edit();
	editor.putIntSafe(flag, mainFlags);
	editor.apply();
		return mainFlags;
	}

	// Key suffix of a shortcut slot's "long_link0/1" and "long_app_name" keys: the slot number,
	// except the quick panel (slot 3), whose keys have none.
	public static String indexSuffix(int i){
		return i == 3 ? "" : Integer.toString(i);
	}

	// Whether a button function code runs this built-in bubble: 1 theater, 2 timer, 4 sunlight,
	// 6 assistant, 101.. the link targets; the other codes run no bubble of their own.
	public static boolean isLongFunctionFor(int func, String activityName){
		switch (func) {
			case 1: return "dyna.logix.bookmarkbubblesalt_exit_theater".equals(activityName);
			case 2: return "dyna.logix.bookmarkbubbles.SecondsClockActivity".equals(activityName);
			case 4: return "dyna.logix.bookmarkbubbleslong_pressed_brightness".equals(activityName);
			case 6: return "android.intent.action.VOICE_ASSIST".equals(activityName);
			default: return func >= 101 && func - 101 < linkTargets.length && linkTargets[func - 101].equals(activityName);
		}
	}

	// The bubble a button function code opens (the activity isLongFunctionFor tests for); "" for
	// codes that open no bubble.
	public static String labelFor(int func){
		switch (func) {
			case 1: return "dyna.logix.bookmarkbubblesalt_exit_theater";
			case 2: return "dyna.logix.bookmarkbubbles.SecondsClockActivity";
			case 4: return "dyna.logix.bookmarkbubbleslong_pressed_brightness";
			case 6: return "android.intent.action.VOICE_ASSIST";
			default: return func >= 101 && func - 101 < linkTargets.length ? linkTargets[func - 101] : "";
		}
	}

	public static void setCustomFunction(Context context, SafePrefs prefs, int i, int value, WearSync wearSync){
		SafeEditor editor = prefs.edit();
		
		
		// values from 101 on select a built-in link target, stored as function 7
		if(value >= 101){
			editor.putStringSafe("long_link0" + i, "dyna.logix.bookmarkbubbles");
			editor.putStringSafe("long_app_name" + i, context.getString(linkAppNameIds[value - 101]));
			// Removed before the put so the string replaces any differently-typed stored value.
			editor.removeKey("long_link1" + i);
			editor.putStringSafe("long_link1" + i, linkTargets[value - 101]);
			
			if (wearSync != null) {
				wearSync.putItem("long_link0" + i, "dyna.logix.bookmarkbubbles");
				wearSync.putItem("long_app_name" + i, context.getString(linkAppNameIds[value - 101]));
				wearSync.putItem("long_link1" + i, linkTargets[value - 101]);
			}
			value = 7;
		}
			editor.putIntSafe("custom_function" + Integer.toString(i),value);
			
			// Timestamp marks the change so readers can see buttons were reassigned.
			editor.putLongSafe("buttonChanged",System.currentTimeMillis());
			editor.apply();
	
}
	
}
