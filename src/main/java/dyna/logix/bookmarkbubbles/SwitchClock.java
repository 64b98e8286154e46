/*
 * Alternates the clock screen between two saved favourite layouts, then picks the display mode,
 * and returns 0 instead of a layout id.
 */
package dyna.logix.bookmarkbubbles;

public class SwitchClock extends SettingsClock // figure out fav layout
{
	@Override
	int getLayoutId()
	{
		super.getLayoutId();
		// Each layout tries its newer key first and then its older one, and layout1 falls back to
		// layout0. If favLayout equals layout1 it flips to layout0, so favLayout 7 with layouts 3
		// and 7 becomes 3; layouts 20 and 18 never switch.
		int layout0 = prefs.getInt( "0cf_fav_layout", prefs.getInt( "cf_fav_layout0", favLayout ) );
		int layout1 = prefs.getInt( "1cf_fav_layout", prefs.getInt( "cf_fav_layout1", layout0 ) );

		if( favLayout != 20
		&& favLayout != 18
		&& layout1 == favLayout )
		{
			favLayout = layout0;
		}
		refreshViews();

		wordsMode = prefs.getInt( "cf_words", 0 );
		if( clockMode == 1 )
		{
			onModeSelected( R.id.digital );
		}
		else if( singleDigital )
		{
			// Short-circuit evaluation means pack12Owned is assigned only when wordsMode is 1 to
			// 3.
			if( wordsMode > 0 && wordsMode < 4 && ( pack12Owned = isThemePackInstalled( context, "12" ) ) )
			{
				onModeSelected( R.id.words_icon );
			}
			else
			{
				onModeSelected( R.id.analog );
			}
		}
		else
		{
			onModeSelected( R.id.single );
		}
		return 0;
	}
}
