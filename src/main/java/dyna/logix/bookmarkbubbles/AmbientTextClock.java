/*
 * Draws the current time as text, choosing which part to show from its view id: seconds-style
 * label, minutes, hours, or a combined hour-and-minute centre. onLayout reads the 24-hour setting
 * and shared static settings to rebuild the hour format, the outline width and the colour and
 * typeface spans. onDraw depends on those fields, so a layout pass must come before drawing. Each
 * draw formats the time into text, then either draws it normally or draws only an outline by
 * making the fill transparent for one pass. onMeasure just records the measure specs.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class AmbientTextClock extends ClockTextView {
	String hourFormat = "%k", minuteFormat ="%M";
	long startTime;
	private Time time = new Time();
	private ForegroundColorSpan colorSpan;
	private TypefaceSpan typefaceSpan;
	private String tag = this.getClass().getSimpleName();
	boolean is24Hour;
	int widthSpec, heightSpec;
	int left, right, top, bottom;

	int strokeWidth;
	public AmbientTextClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stores the construction time both locally and in the shared DynamicAnalogClock field.
		DynamicAnalogClock.startTimeAmbient = startTime = System.currentTimeMillis();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Refreshed on every draw, so the text always shows the moment of drawing rather than of
		// layout.
		time.setToNow();
		switch (getId()) {
			case R.id.aseconds:
				setText(time.format(DraWearService.labelText).trim());
				break;
			case R.id.aminute:
				setText(time.format("%M"));
				break;
			case R.id.acenter: {
				// Digits when displayMode is below 4, otherwise WordClock's word form of the
				// minute.
				String minute = (WordClock.displayMode < 4 ? time.format("%M") : WordClock.minuteText(time));
				// Spans only matter when the text is filled; the outlined branch below builds
				// plain text because the fill is made transparent.
				if (strokeWidth < 1) {
					if (WordClock.displayMode > 4) {
						String hour = WordClock.formatHour(time, hourFormat);
						SpannableString s = new SpannableString(hour + minute);
						// The colour covers from the end of the hour to the end, e.g. hour "10"
						// plus minute "45" spans indices 2 to 4, the minute part.
						s.setSpan(colorSpan, hour.length(), s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						if (WordClock.currentTypeface != null && typefaceSpan != null) {
							// Bit 8 of displayOptions puts the typeface on the minute part,
							// otherwise it goes on the hour part.
							if ((WordClock.displayOptions & 8) != 0) {
								s.setSpan(typefaceSpan, hour.length(), s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
							} else {
								s.setSpan(typefaceSpan, 0, hour.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
							}
						}
						setText(s, TextView.BufferType.SPANNABLE);
					} else {
						SpannableString s = new SpannableString(minute);
						s.setSpan(colorSpan, 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						if (is24Hour) {
							setText(TextUtils.concat(time.format(hourFormat).trim(), s), TextView.BufferType.SPANNABLE);
						} else {
							setText(TextUtils.concat(time.format(hourFormat).trim(),
											s,
											time.format(DraWearService.labelText)),
									TextView.BufferType.SPANNABLE);
						}
					}
				} else {
					if (WordClock.displayMode > 4) {
						setText(TextUtils.concat(WordClock.formatHour(time, hourFormat), minute));
					} else if (is24Hour) {
						setText(TextUtils.concat(time.format(hourFormat).trim(),
								minute));
					} else {
						setText(TextUtils.concat(time.format(hourFormat).trim(),
								minute,
								time.format(DraWearService.labelText)),
								TextView.BufferType.SPANNABLE);
					}
				}
				break;
			}
			default:
				setText(time.format(hourFormat).trim());
				break;
		}
		if (strokeWidth > 0) {
			// outline only: stroke in the text colour, transparent fill
			int color = getCurrentTextColor();
			setStrokeColor(color);
			// Uses the shared value at draw time rather than the strokeWidth field.
			setStrokeWidth(DraWearService.currentIndex);
			setTextColor(Color.TRANSPARENT);
			super.onDraw(canvas);
			// Restores the real colour so the next draw strokes in it instead of reading back
			// transparent.
			setTextColor(color);
		} else {
			super.onDraw(canvas);
		}
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;

		// Reset on each layout so the labelText suffix is not appended again and again.
		minuteFormat = "%M";
		is24Hour = DateFormat.is24HourFormat(getContext());
		if (!(is24Hour)) {
			hourFormat = DraWearService.autoScrollEnabled && WordClock.displayMode < 4 ? "%I" : "%l";
			minuteFormat += DraWearService.labelText;
		} else {
			hourFormat = DraWearService.autoScrollEnabled && WordClock.displayMode < 4 ? "%H" : "%k";
		}
		// Before API O, the combination of negative clockStyle and displayMode above 4 forces
		// filled text.
		if (DraWearService.clockStyle < 0 && WordClock.displayMode > 4 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			strokeWidth = 0;
		} else {
			strokeWidth = DraWearService.currentIndex;
		}
		// Spans are rebuilt only in this case; otherwise colorSpan keeps whatever an earlier
		// layout set.
		if (DraWearService.clockStyle < 0 && strokeWidth < 1) {
			colorSpan = new ForegroundColorSpan(BubbleWatchFaceService.nightVisionColor(DraWearService.ambientMinuteColor));

			typefaceSpan = null;
			if (WordClock.currentTypeface != null && WordClock.displayMode > 4) {
				// Set only when exactly one of bits 4 and 8 is on; onDraw then uses bit 8 to
				// choose hour or minute.
				if (((WordClock.displayOptions & 4) != 0) !=
						((WordClock.displayOptions & 8) != 0)) {
					typefaceSpan = new CustomTypefaceSpan(WordClock.currentTypeface);
				}
			}

		}
		if (DraWearService.showColon && WordClock.displayMode < 4) {
			// Appended after hourFormat was reassigned above, so colons never pile up, e.g. "%H:"
			// yields "09:".
			hourFormat += ":";
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		widthSpec = widthMeasureSpec;
		heightSpec = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
