/*
 * Spells the current time as words in one of sixteen number languages, or as digits, inside a text
 * view that repaints on system time broadcasts. Nearly all settings are static and shared by every
 * instance: reset, setWordOptions, numberWordsFor and updateLanguage set them, while formatHour
 * and minuteText cache the hour and minute strings keyed on lastHour and lastMinute and raise
 * needsRefresh when either changes. onLayout chooses 12- or 24-hour format and builds the colour
 * and typeface spans; onDraw joins hour and minute text, colours the minute part, calls setText
 * only when needsRefresh is set, and draws that text on the redraw setText causes. A receiver
 * registered while attached and visible invalidates the view on each tick, time change and zone
 * change.
 */
package dyna.logix.bookmarkbubbles;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatTextView;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import pl.allegro.finance.tradukisto.ValueConverters;

import java.util.Locale;
import java.util.TimeZone;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
public class WordClock extends androidx.appcompat.widget.AppCompatTextView {
    private String className = getClass().getSimpleName();
    private ForegroundColorSpan colorSpan=null;
    private TypefaceSpan typefaceSpan;
    /**
     * A value of -1 means nothing is cached; language, option and time-zone changes set both back
     * to -1 so the next draw rebuilds the text.
     */
    public static int lastMinute = -1,lastHour = -1;
    private Time time = new Time();
    /**
     * Bit 0 turns on words for the hour and bit 1 words for the minute; the word layout is used
     * only when the value is above 4.
     */
    public static int displayMode;
    /**
     * Placed between hour and minute text; setWordOptions switches it between a space and a
     * newline.
     */
    static String separator = " ";
    static boolean use24Hour = false;
    /**
     * Bits are tested against displayBit in applyTypeface, and bits 0 and 1 choose in onLayout and
     * onDraw which part gets the custom typeface span.
     */
    public static int displayOptions = 10;
    public static boolean compactMode=false;
    String timeFormat;
    static float textScale;
    public static Typeface currentTypeface;
    public static ValueConverters numberWords=null;
    public static int languageIndex;
    /**
     * Key of the last font looked up by updateLanguage; "x" forces the next call to look it up
     * again, which is why reset and numberWordsFor set it.
     */
    static String languageKey="x";
    static String languageCode="en";
    public static Locale locale;
    static boolean isHungarian,isGerman,isSpanish;
    public static Typeface customTypeface;
    /**
     * Each entry is key, code string and optional scale, split on colons; only the third field is
     * read as scale, so the four-field "vic" entry gets scale 1.
     */
    static final String[] languageSpecs={
            "julec12:skcsplHUru",
            "engagement:ru:0.7",
            "mouc12:ru",
            "weddingday:ru:0.65",
            "pinc12:ru:0.7",
            "secretlove:skcsplhuru:0.9",
            "pompoc12:ru:0.65",
            "notific12:ru:0.7",
            "afric12:skcsptESfrdeplhuru:0.9",
            "lilac12:skcsplHUru",
            "loric:skcsplHUru",
            "maddoc:skcsplHUru:1.4",
            "marc12:skcsplHUru:0.9",
            "namoc12:skcsptdeplHUru:0.9",
            "patric12:ru:0.75",
            "theodoric:skcsplHUru:0.7",
            "ulric12:skcsplHUru:0.7",
            "veronic12:ru:0.7",
            "vic:ru:1:0.7",
            "zac12:ru:0.75",
            "dottybic12:skcsplHUru:0.6",
            "shadowsintolight:ru:0.65",
            "stripypec12:ru:0.6",
            "rochester:skcsplHUru:0.6",
            "butterflies:skcsptESfrdeplhuru:0.7",
            "nativity:skcsplHUru:0.7",
            "flac12:ru:0.7",
            "cozy:skcsplHUru:0.7",
            "boxic12:skcsplHUruDE:0.8",
            "masiode:skcsplHUruDE:0.8",
            "dots:skcsplHUruDE:0.8",
            "campagnolo:ru:0.6",
            "stic12:ru:0.6",
            "bluec_24:skcsplHUru:0.8",
            "bluec00:skcsplHUru:0.8",
            "blackc24:skcsplHUru:0.8",
            "sharetech:ru:0.8",
            "k2d12:ru:0.8",
            "lcd:ru:0.8",
            "stint12:ru:0.8",
            "dcl:ru:0.6",
            "shapec12:ru:0.8"
    };

    /**
     * Restores the static defaults; textScale, locale and the typefaces are left as they were.
     */
    public static void reset(){
        compactMode=false;
        displayMode=0;
        numberWords=null;
        languageIndex=0;
        separator=" ";
        isSpanish=false;
        isHungarian=false;
        isGerman=false;
        use24Hour=false;
        displayOptions=10;
        languageKey="x";
        languageCode="en";
        lastMinute=-1;
        lastHour=-1;

    }
    /**
     * A null language gives an empty code and scale 0.8 without touching languageKey; a key equal
     * to the previous one returns at once and keeps the earlier results.
     */
    public static void updateLanguage(String language,SafePrefs p){
        if(language==null) {
            languageCode="";
            textScale=0.8f;
            return;
        }
        if(languageKey.equals(language)) return;
        languageKey=language;
        // Appending the colon makes the prefix test match whole keys, so "vic" matches only
        // "vic:ru:1:0.7" and not a longer key that starts with "vic".
        language+=":";
        // The scale is the absolute value of the preference divided by 100: the default 80 gives
        // 0.8, and -90 gives 0.9.
        textScale= Math.abs(p.getInt("cf_light_spacing",80))/100f;
        // Any spacing other than 0.8 skips the table and returns with an empty code, leaving the
        // three language flags as they were.
        if(textScale!=0.8f) {
            languageCode="";
            return;
        }
        // A key missing from the table falls back to "en" with scale 0.8.
        languageCode="en";
        for(String s:languageSpecs) if(s.startsWith(language)) {
            String[] cl=s.split(":");
            languageCode=cl[1];
            if(cl.length>2) textScale=Float.valueOf(cl[2]);
            break;
        }
        // The flags test uppercase codes only: "julec12:skcsplHUru" sets isHungarian, while a
        // lowercase "hu" sets nothing.
        isSpanish=languageCode.contains("ES");
        isHungarian=languageCode.contains("HU");
        isGerman=languageCode.contains("DE");
    }

    /**
     * Runs updateLanguage for its side effects; a second call with the same key returns early, so
     * the result reflects the first lookup.
     */
    public static String languageFor(String language,SafePrefs p){
        updateLanguage(language,p);
        return languageCode;
    }

    public static float spacingFor(String language,SafePrefs p){
        updateLanguage(language,p);
        return textScale;
    }

    /**
     * The soft hyphen, used only above API 25, sits between a Hungarian tens prefix and its unit
     * so the word may break there.
     */
    static final String softHyphen = android.os.Build.VERSION.SDK_INT>25?"\u00AD":"";
    static String cachedMinuteText;
    public static String minuteText(Time time){
        // Cached only by minute; the hour passed on is folded to 1–12 unless use24Hour is set, so
        // 13 becomes 1 and 0 becomes 12.
        if(lastMinute == time.minute) return cachedMinuteText;
        lastMinute=time.minute;
        needsRefresh=true;
        // Digit mode gives the separator plus the two-digit minute, so 9:05 yields " 05"; word
        // mode needs bit 1 of displayMode and a converter.
        cachedMinuteText=(displayMode&2)==0||numberWords==null?(separator+time.format("%M")):minuteWords(lastMinute,use24Hour?time.hour:(time.hour>12?time.hour%12:(time.hour==0?12:time.hour)));
        return cachedMinuteText;
    }
    /**
     * Clears both caches and languageKey, and sets locale only for an index from 1 to the length
     * of languageCodes, since the index is one-based.
     */
    public static ValueConverters numberWordsFor( int languageIndex){
        lastMinute=-1;
        lastHour=-1;
        if(languageIndex>0&&languageIndex<= SharedUtils.languageCodes.length)
            locale=new Locale(SharedUtils.languageCodes[languageIndex-1]);
        languageKey="x";
        // Indices 15 and 16 reuse the Polish and Portuguese converters, but hourText and
        // minuteWords use their own Hungarian and Spanish tables for them; a non-null return still
        // turns on word mode, and 0 or anything above 16 gives null and digits.
        switch (languageIndex){
            case 1: return ValueConverters.ENGLISH_INTEGER;
            case 2: return ValueConverters.BRAZILIAN_PORTUGUESE_INTEGER;
            case 3: return ValueConverters.GERMAN_INTEGER;
            case 4: return ValueConverters.RUSSIAN_INTEGER;
            case 5: return ValueConverters.ITALIAN_INTEGER;
            case 6: return ValueConverters.POLISH_INTEGER;
            case 7: return ValueConverters.CZECH_INTEGER;
            case 8: return ValueConverters.SLOVAK_INTEGER;
            case 9: return ValueConverters.LATVIAN_INTEGER;
            case 10: return ValueConverters.KAZAKH_INTEGER;
            case 11: return ValueConverters.UKRAINIAN_INTEGER;
            case 12: return ValueConverters.SERBIAN_INTEGER;
            case 13: return ValueConverters.FRENCH_INTEGER;
            case 14: return ValueConverters.TURKISH_INTEGER;
            case 15: return ValueConverters.POLISH_INTEGER;
            case 16: return ValueConverters.BRAZILIAN_PORTUGUESE_INTEGER;
            default: return null;
        }
    }
    static String cachedHourText;
    /**
     * hours arrives already folded, so in 12-hour mode midnight comes in as 12 and the midnight
     * words appear only in 24-hour mode.
     */
    private static String hourText(int minutes,int hours){
        String directive="";
        if(minutes==0&&hours==0)
            switch(languageIndex){
                case 1: return "midnight";
                case 2: return "meia"+separator+"noite";
                case 3: return "Mitternacht";
                case 4: return "полночь";
                case 5: return "mezzanotte";
                case 6: return "północ";
                case 7: return "půlnoc";
                case 8: return "polnoc";
                case 13: return "minuit";
                case 15: return "éjfél";
                case 16: return "medianoche";
                default: break;
            }
        switch(languageIndex){
            case 1:
                if(hours>12) hours=hours%12;
                else if(hours==0) hours=12;
                break;
            // Italian puts the article before the number: "l'" for one, "le " for every other
            // hour.
            case 5: directive=hours==1?"l'":"le ";break;
            // The assignments inside the index fold 24-hour values into 1–12, so 15 reads entry 3
            // and 0 reads entry 12.
            case 6: return polishOrdinals[hours>12?(hours=hours%12):hours==0?(hours=12):hours];
            case 16: return hours==1?"la una":("las "+spanishWords(hours));
            case 15: return hungarianWords(hours);
            default: break;
        }
        // Languages that did not return above get the converter's words, with the Italian article
        // in front when set.
        String words=directive+numberWords.asWords(hours);
        switch(languageIndex){
            // German adds " Uhr", and French adds " heure" for one and " heures" otherwise.
            case 3: words+=" Uhr";break;
            case 13: words+=hours==1?" heure":" heures";break;
            default: break;
        }
        return words;
    }

    final static String[] polishOrdinals={"zerowa","pierwsza","druga","trzeca","czwarta","piąta","szósta","siódma","ósma","dziewiąta","dziesiąta","jedenasta","dwunasta"};
    private static String minuteWords(int mins,int hours){
        // At midnight the minute part is empty, so the hour word stands alone; as in hourText,
        // this only happens in 24-hour mode.
        if(mins==0&&hours==0) return "";
        if(mins==0) {
            switch(languageIndex){
                case 1: return " o'clock";
                // The Slavic cases pick the noun form by hour: 1 and 21 take the singular, 2 to 4,
                // 22 and 23 the second form, and all others the third, so 5 gives " часов".
                case 4: return (hours == 1 || hours == 21) ? " час" : (hours == 2 || hours == 3 || hours == 4 || hours == 22 || hours == 23) ? " часа" : " часов";
                case 5: return "";
                case 3: return "";
                case 7: return (hours == 1 || hours == 21) ? " hodina" : (hours == 2 || hours == 3 || hours == 4 || hours == 22 || hours == 23) ? " hodiny" : " hodin";
                case 8: return (hours == 1 || hours == 21) ? " hodina" : (hours == 2 || hours == 3 || hours == 4 || hours == 22 || hours == 23) ? " hodiny" : " hodín";
                case 2: return hours == 1 ? " hora" : " horas";
                case 13: return "";
                case 15: return separator+"nulla nulla";
                case 16: return "";
                // Languages without their own case speak the number zero twice for the full hour.
                default: return separator+numberWords.asWords(0)+" "+numberWords.asWords(0);
            }
        }
        ;
        // Minutes under ten get a leading zero word in some languages: English uses the "o-"
        // prefix, Russian and Slovak say zero first, Hungarian says "nulla", Spanish joins with "
        // y".
        if(mins<10) switch(languageIndex){
            case 1: return separator+"o-"+numberWords.asWords(mins);
            case 4: return separator+numberWords.asWords(0)+" "+numberWords.asWords(mins);
            case 8: return separator+numberWords.asWords(0)+" "+numberWords.asWords(mins);
            case 15: return separator+"nulla "+hungarianWords(mins);
            case 16: return " y"+separator+spanishWords(mins);
            default: break;
        }

        switch (languageIndex) {
            case 3:
            // When the font code contains DE, German words for the thirties have ß replaced by
            // "ss", as for 35.
            return separator+(mins/10==3&&isGerman?numberWords.asWords(mins).replace("ß","ss"):numberWords.asWords(mins));
            case 2:
            // Portuguese and Italian join hour and minute with " e".
            case 5: return " e"+separator+numberWords.asWords(mins);
            case 15: return separator+hungarianWords(mins);
            case 16: return separator+spanishWords(mins);
        }
        return separator+numberWords.asWords(mins);
    }

    private static String hungarianWords(int mins) {
        // Under ten the unit table is used directly, with entry 10, the alternate spelling of two,
        // when isHungarian is set; entry 0 serves an hour of 0 in 24-hour mode.
        if(mins < 10) return hungarianUnits[isHungarian && mins == 2 ?10:mins];
        int p10=mins%10;
        // Whole tens take the tens table, so 20 gives entry 2; other values join prefix, soft
        // hyphen and unit, so 25 joins prefix 2 and unit 5.
        return p10==0?hungarianTens[mins/10]:(hungarianTensPrefixes[mins/10] + softHyphen + hungarianUnits[isHungarian && 2 == p10 ? 10 : p10]);
    }

    final static String[] spanishUnits={"cero","uno","dos","tres","cuatro","cinco","seis","siete","ocho","nueve","diez","once","doce","trece","catorce","quince","dieciséis","dieciseis"};
    final static String[] spanishTens={"","dieci","veinte","treinta","cuarenta","cincuenta"};
    private static String spanishWords(int mins) {
        // Up to 16 the unit table is used, with entry 17 for 16 when isSpanish; 17–19 join "dieci"
        // and the unit; 21–29 join "veinti", so 24 gives "veinticuatro"; above 30 " y " is
        // inserted, so 45 gives "cuarenta y cinco".
        return mins>16 ? ((mins>20&&mins<30?"veinti":spanishTens[mins/10])+(mins%10==0?"":((mins>30?" y ":"")+spanishUnits[mins%10]))) : spanishUnits[isSpanish && mins == 16?17:mins];
    }
    final static String[] hungarianUnits={"nulla óra","egy","kettő","három","négy","öt","hat","hét","nyolc","kilenc","kettö"};
    final static String[] hungarianTens={"","tíz","húsz","harminc","negyven","ötven"};
    final static String[] hungarianTensPrefixes={"","tizen","huszon","harminc","negyven","ötven"};
    public static String formatHour(Time time,String format){
        // Cached per hour; 0:00 is cached apart as hour 24, so the midnight word covers only 0:00.
        int hourKey=time.hour==0&&time.minute==0?24:time.hour;
        if(lastHour == hourKey) return cachedHourText;
        lastHour=hourKey;
        needsRefresh=true;
        // With bit 0 of displayMode off or no converter, the hour is formatted with the "%k" or
        // "%l" pattern chosen in onLayout; otherwise it is spelled after the same 12-hour folding
        // as minuteText.
        cachedHourText=(1&displayMode)==0||numberWords==null?time.format(format):
                hourText(time.minute,use24Hour?time.hour:(time.hour>12?time.hour%12:(time.hour==0?12:time.hour)));
        return cachedHourText;
    }

    public static void setCustomTypeface(Typeface t){
        customTypeface=t;
    }

    public static void applyTypeface(AppCompatTextView w, int displayBit, BubbleManager manager, int containerWidth) {
        // Uses the built-in thin font when no font is chosen, or the font supports the current
        // language; the language test applies only when languageIndex is at least 1.
        if(manager.typeface==null||languageFor(manager.fontName,manager.prefs).equals("EN")||(languageIndex>0&&languageCode.contains(SharedUtils.languageCodes[languageIndex-1]))) {
            // The built-in font branch resets the scale to 0.8, overriding any scale from the font
            // table.
            textScale=0.8f;
            currentTypeface=Typeface.create("sans-serif-thin",Typeface.NORMAL);
            // The thin face is used only when every bit of displayBit is set in displayOptions;
            // otherwise the text is bold sans-serif.
            if ((displayOptions & displayBit) == displayBit)
                w.setTypeface(currentTypeface);
            else
                w.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
        }else{
            currentTypeface=customTypeface;
            // The custom face needs both a prior setCustomTypeface and displayBit set; otherwise
            // the manager's own face and style are used.
            if (currentTypeface != null && (displayOptions & displayBit) == displayBit)
                w.setTypeface(currentTypeface);
            else
            w.setTypeface(manager.typeface, manager.typefaceStyle);
            // The vertical shift scales with width: a width of 400 and an offset of 50 move the
            // text 10 pixels.
            w.setTranslationY(containerWidth*manager.digitalOffset/2000);
        }
    }
    /**
     * Shared by all instances: set when a view is made or a cached string changes, and cleared by
     * onDraw after setText.
     */
    static boolean needsRefresh =false;
    /**
     * When set, onDraw draws in the same pass that calls setText instead of waiting for the
     * redraw; it is cleared after that draw.
     */
    public static boolean keepText;
    public WordClock(Context context,AttributeSet attrs) {
        super(context, attrs);
        needsRefresh =true;
    }

    /**
     * Bit 1 picks a newline separator and bit 0 compact mode, so 3 sets both; the caches are
     * cleared so the new separator shows at once.
     */
    static void setWordOptions(int w){
        lastHour=-1;
        lastMinute=-1;
        separator=(w&2)!=0?"\n":" ";
        compactMode=(w&1)!=0;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerTimeReceiver();
    }



    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterTimeReceiver();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onDraw(Canvas canvas) {
        // This pass is the redraw caused by setText in the previous pass, so the stored text is
        // drawn without rebuilding it.
        if(drawingSelf){
            drawingSelf=false;
            super.onDraw(canvas);
            return;
        }
        // At a displayMode of 4 or less the view draws as a plain text view.
        if (displayMode > 4) {
            time.setToNow();
            String ht=formatHour(time,timeFormat);
            SpannableString text=new SpannableString(ht
                    + minuteText(time));
            // The colour span starts where the hour text ends, so the minute text and its
            // separator are coloured.
            text.setSpan(colorSpan, ht.length(), text.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            if(currentTypeface!=null&&typefaceSpan!=null){
                // With bit 1 of displayOptions set the typeface span covers the minute part,
                // otherwise the hour part.
                if((displayOptions&2)!=0)
                    text.setSpan(typefaceSpan,ht.length(),text.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                else
                    text.setSpan(typefaceSpan,0,ht.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            drawingSelf=true;
            // setText is called only when the text changed; it causes a redraw that the
            // drawingSelf branch then handles.
            if(needsRefresh) setText(text,BufferType.SPANNABLE);
            // Draws now when nothing changed or keepText asks for it; otherwise it waits for the
            // redraw that setText causes.
            if(!needsRefresh||keepText) {
                needsRefresh=false;
                super.onDraw(canvas);
                drawingSelf=false;
                keepText=false;
            }else{
                needsRefresh=false;
            }
        } else super.onDraw(canvas);
        // After drawing, a pending overlay layout update runs once and clears the instance; if the
        // update throws, the instance stays set and the next draw retries.
        if(DraWearService.instance!=null)
            try{
                if(DraWearService.overlayShown)
                DraWearService.instance.windowManager.updateViewLayout(DraWearService.rootLayout,DraWearService.instance.layoutParams);
                DraWearService.instance=null;
            }catch(Exception e){
                e.printStackTrace();
            }

    }

    /**
     * Per instance, unlike the static settings, so each view tracks its own pending redraw.
     */
    boolean drawingSelf=false;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // Refreshed on each layout in word mode: "%k" gives the 0–23 hour and "%l" the 1–12 hour,
        // both space-padded.
        if (displayMode > 4) {
            use24Hour = DateFormat.is24HourFormat(getContext());
            timeFormat = use24Hour?"%k":"%l";
            colorSpan=new ForegroundColorSpan(DraWearService.cachedMinuteColor);
            // A span is made only when bits 0 and 1 of displayOptions differ; the default 10 has
            // bit 1 set and bit 0 clear, so with a typeface the minute part gets it.
            typefaceSpan=currentTypeface!=null&&((displayOptions&1)!=0)!=((displayOptions&2)!=0)?new CustomTypefaceSpan(currentTypeface):null;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Registration follows visibility as well as attachment; the receiverRegistered flag makes
        // repeated calls harmless.
        if (visibility == View.VISIBLE) {
            registerTimeReceiver();
        } else {
            unregisterTimeReceiver();
        }
    }

    private final Handler handler = new Handler();
    boolean receiverRegistered = false;
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A zone change rebuilds the Time for the new zone id and clears both caches; every
            // action, including the minute tick, then invalidates the view.
            if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                String tz = intent.getStringExtra("time-zone");
                time = new Time(TimeZone.getTimeZone(tz).getID());
                lastMinute =-1;
                lastHour=-1;
            }
            invalidate();
        }
    };

    /**
     * Unregister errors are printed, and the flag is cleared anyway so a later register can run.
     */
    public void unregisterTimeReceiver() {
        if (receiverRegistered) {
            try{
                getContext().unregisterReceiver(timeReceiver);
            }catch(Exception e){
                e.printStackTrace();
            }
            receiverRegistered = false;
        }
    }

    /**
     * The flag is set before registering; broadcasts are delivered on the handler made when the
     * view was built, and postInvalidate refreshes the text at once.
     */
    public void registerTimeReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter timeFilter = new IntentFilter();
            timeFilter.addAction(Intent.ACTION_TIME_TICK);
            timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
            timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            getContext().registerReceiver(timeReceiver, timeFilter, null, handler);
            postInvalidate();
        }
    }
}
