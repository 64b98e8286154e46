/*
 * Imports a shared bubble theme, either as a theme code taken from a link or shared text, or as an
 * image whose PNG text chunks hold the code and the tile sizes. For a code, onCreate strips a
 * known prefix and asks BubbleThemeLoader which theme packs and files are missing. startThemeSync
 * then pushes the code to the watch and shows the buildImportMessage text. For an image,
 * ThemeImportTask cuts the picture into files under a new theme id, records the id in preferences,
 * syncs the order list and opens the welcome screen. Failures end in showErrorDialog.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.SpannedString;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.drawer.ThemeStyleAdapter;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.BubbleThemeLoader;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.WearSync;

import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.chunks.ChunkHelper;
import ar.com.hjg.pngj.chunks.PngChunkTextVar;
import ar.com.hjg.pngj.chunks.PngChunk;

import com.google.android.wearable.intent.RemoteIntent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class ImportTheme extends Activity
{
	/**
	 * Matching ignores case, and each https entry also matches its http form; whatever follows the
	 * prefix is read as the theme code.
	 */
	public static final String[] themeUrlPrefixes = {"https://theme.host.example/", "https://host.example/theme?", "https://bubble.host.example/theme/?t=", "bubblecloud://theme/"};
	WearSync syncHelper;
	/**
	 * Lets the anonymous listeners and runnables reach this activity.
	 */
	ImportTheme activity;
	private String themeUrl = null;
	/**
	 * Kept so the background task can open the shared stream twice: once for metadata and once for
	 * pixels.
	 */
	private Intent incomingIntent;
	/**
	 * Set only for image imports; it names the preview file, the tile folder and the per-theme
	 * preference key.
	 */
	private String themeId;
	/**
	 * Holds the number of the last missing letter listed, so the store link opens that pack.
	 */
	int missingPack;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.import_progress);
		try
		{
			Uri data = getIntent().getData();
			if (data != null)
			{
				themeUrl = data.toString().trim();
			}
			// A shared image wins: onCreate returns here, and any link in the text extra is never
			// read.
			if (getIntent().hasExtra(Intent.EXTRA_STREAM))
			{
				themeId = BubbleThemeLoader.shortTimestamp();
				incomingIntent = getIntent();
				new ThemeImportTask().execute();
				return;
			}
			else if (getIntent().hasExtra(Intent.EXTRA_TEXT))
			{
				// Text, when present, replaces a value already taken from the data URI.
				themeUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT).trim();
			}
			if (themeUrl != null)
			{
				// Strip a known prefix, accepting http as well as https
				for (String prefix : themeUrlPrefixes)
				{
					// The test uses a lower-cased copy but the original string is cut, so the code
					// keeps its case. An http link fails the https test, matches after the swap,
					// and loses the shorter http prefix length.
					if (!themeUrl.toLowerCase().startsWith(prefix))
					{
						prefix = prefix.replace("https", "http");
						if (!themeUrl.toLowerCase().startsWith(prefix))
							continue;
					}
					themeUrl = themeUrl.substring(prefix.length());
					break;
				}
				BubbleThemeLoader bl = new BubbleThemeLoader(this);
				// After '+' and '-' are removed, the characters left are read as pack letters, so
				// an empty result means no pack is missing.
				String packs = bl.buildThemeCode(themeUrl, ThemeStyleAdapter.handIds.length, ThemeStyleAdapter.optionIds.length).replace("+", "").replace("-", "");
				if (!packs.isEmpty())
				{
					StringBuilder b = new StringBuilder(getString(R.string.missing_pack));
					b.append(":\n");
					while (!packs.isEmpty())
					{
						// Letter to number: 'A' gives 1 and 'C' gives 3.
						missingPack = packs.charAt(0) - 'A' + 1;
						b.append(getString(R.string.v975_theme_pack, missingPack));
						b.append("\n");
						// replace removes every copy of the first letter, so a duplicate is listed
						// once and the loop always ends. For example, "CAC" lists pack 3 then pack
						// 1, and missingPack ends as 1.
						packs = packs.replace(packs.substring(0, 1), "");
					}
					new AlertDialog.Builder(activity).setTitle(R.string.v965_missing_components).setMessage(b.toString()).setPositiveButton(R.string.purchase_install, new DialogInterface.OnClickListener()
					{
						@Override public void onClick(DialogInterface dialog, int which)
						{
							BubbleHelper.showConfirmDialogWithCancel(activity, R.string.missing_pack, R.string.missing_pack_prompt, R.drawable.ic_playstore, new Runnable()
							{
								@Override public void run()
								{
									// The view intent for the pack's store page is limited to the
									// store package and handed to RemoteIntent; the activity
									// closes right after.
									Intent intent = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse("market://details?id=dynalogix.bubblecloud.themepack" + missingPack)).setPackage("com.android.vending");
									RemoteIntent.startRemoteActivity(activity, intent, null);
									finish();
								}
							}, new Runnable()
							{
								@Override public void run()
								{
									finish();
								}
							});
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override public void onCancel(DialogInterface dialog)
						{
							finish();
						}
					}).setIcon(R.drawable.my_themes).show();
					return;
				}
				// A null result shows the error dialog, an empty one syncs at once, and anything
				// else asks for confirmation first.
				String stuff = bl.listThemeFiles("", themeUrl);
				if (stuff != null)
				{
					if (stuff.isEmpty())
					{
						startThemeSync(themeUrl);
					}
					else
					{
						new AlertDialog.Builder(activity).setTitle(R.string.v965_missing_components).setMessage(getString(R.string.v965_import) + "?").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override public void onClick(DialogInterface dialog, int which)
							{
								startThemeSync(themeUrl);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override public void onCancel(DialogInterface dialog)
							{
								finish();
							}
						}).setIcon(R.drawable.my_themes).show();
					}
					return;
				}
			}
		}
		catch (Exception ignored)
		{
		}
		// Reached when there is no code at all, when listThemeFiles returns null, or when any step
		// above throws.
		showErrorDialog(getString(R.string.v965_missing_theme));
	}

	private void startThemeSync(final String theme)
	{
		// The runnable given to WearSync stores the code under mythtemp_theme and syncs /status.
		// Only in that sync's callback is the result dialog posted.
		syncHelper = new WearSync(this, new Runnable()
		{
			private void showThemeDialog(String theme)
			{
				new AlertDialog.Builder(activity).setTitle(R.string.v965_import).setMessage(buildImportMessage(activity, theme)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						// "No" asks the watch to undo by sending /mythundo before closing; OK
						// simply closes.
						syncHelper.sendPath("/mythundo");
						finish();
					}
				}).setCancelable(false).setIcon(R.drawable.my_themes).show();
			}

			private void postDialog(final String theme)
			{
				// The dialog is built through runOnUiThread, whatever thread the sync callback
				// arrives on.
				activity.runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						showThemeDialog(theme);
					}
				});
			}

			@Override public void run()
			{
				syncHelper.putItem("mythtemp_theme", theme);
				syncHelper.syncPath("/status", new Runnable()
				{
					@Override
					public void run()
					{
						postDialog(theme);
					}
				});
			}
		});
	}

	/**
	 * Builds the import message from the flags decoded out of the code. When FLAG_CLOCK_BUBBLE is
	 * clear it names each flagged part in brackets, and when it is set it adds only ". ". The
	 * result is formatted into the v965_apply_imported text.
	 */
	public static Spanned buildImportMessage(Context context, String themeUrl)
	{
		StringBuilder b = new StringBuilder(100);
		byte flags = BubbleThemeLoader.decodeFlags(themeUrl);
		if ((BubbleThemeLoader.FLAG_CLOCK_BUBBLE & flags) == 0)
		{
			b.append(" (");
			if ((BubbleThemeLoader.FLAG_CLOCK & flags) != 0)
			{
				b.append(context.getString(R.string.intro_archive));
				b.append(", ");
			}
			if ((BubbleThemeLoader.FLAG_BUBBLE & flags) != 0)
			{
				b.append(context.getString(R.string.datebubble));
				b.append(", ");
			}
			// The notification part is named only when theme pack "12" is installed.
			if ((flags & BubbleThemeLoader.FLAG_CLOCK_ICON) != 0 && !isThemePackMissing("12", context.getPackageManager()))
			{
				b.append(context.getString(R.string.notification_bubble));
				b.append(", ");
			}
			if (b.length() > 2)
			{
				// Trace: " (" plus "A, " plus "B, " becomes " (A, B!)<br/><br/>".
				b.replace(b.length() - 2, b.length(), "!)<br/><br/>");
			}

		}
		else
		{
			b.append(". ");
		}
		// The resource text is turned into HTML and used as the format pattern, with b and the
		// quick-styles title as its two arguments. The result is parsed back so markup from both
		// the resource and b renders.
		return androidx.core.text.HtmlCompat.fromHtml(String.format(androidx.core.text.HtmlCompat.toHtml(new SpannedString(context.getText(R.string.v965_apply_imported)), androidx.core.text.HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE), b.toString(), context.getString(R.string.title_wear_quick_styles)), androidx.core.text.HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_DIV);
	}

	/**
	 * Runs off the UI thread and shares themeUrl with the activity as its success flag: if
	 * themeUrl is null in onPostExecute, the import failed.
	 */
	class ThemeImportTask extends AsyncTask
	{
		/**
		 * Becomes non-null only after the metadata is complete and writing has begun; the catch
		 * block uses it to decide whether to roll back.
		 */
		File filesDir;
		private String themeOrder;
		/**
		 * Comma lists: index 0 is the preview, then the icons in iconFileNames order, then the
		 * images in IMAGE_FILES order.
		 */
		String[] widths = null;
		String[] heights = null;

		private int parseHeight(int i)
		{
			return Integer.parseInt(heights[i]);
		}

		private FileOutputStream openThemeFile(String name) throws FileNotFoundException
		{
			// Tiles go into a myth<id> folder under the files directory, which is created with the
			// first tile.
			File file = new File(filesDir, "myth" + themeId + "/" + name);
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			return new FileOutputStream(file);
		}

		private int parseWidth(int i)
		{
			return Integer.parseInt(widths[i]);
		}

		private void saveBitmap(FileOutputStream out, Bitmap tile, Bitmap.CompressFormat compressFormat) throws IOException
		{
			// Quality 75 matters only for the JPEG preview, since PNG output is lossless. The tile
			// is recycled and the stream closed here, so the caller must not reuse either.
			tile.compress(compressFormat, 75, out);
			tile.recycle();
			out.flush();
			out.close();
		}

		@Override protected Object doInBackground(Object[] objects)
		{
			filesDir = null;
			SafePrefs p = null;
			InputStream stream = null;
			try
			{
				stream = getContentResolver().openInputStream((Uri) incomingIntent.getParcelableExtra(Intent.EXTRA_STREAM));
				PngReader r = new PngReader(stream);
				// Only the chunks are needed, so rows are skipped. This consumes the stream, which
				// is why it is opened again later for decoding.
				r.readSkippingAllRows();
				// Theme code and tile sizes come from the image's text chunks
				Iterator it = r.getChunksList().getChunks().iterator();
				while (it.hasNext())
				{
					PngChunk obj = (PngChunk) it.next();
					if (ChunkHelper.isText(obj))
					{
						PngChunkTextVar entry = (PngChunkTextVar) obj;
						// Other text keys are ignored, and for a repeated key the last value wins.
						switch (entry.getKey())
						{
						case "code":
							themeUrl = entry.getVal();
							break;
						case "w":
							widths = entry.getVal().split(",");
							break;
						case "h":
							heights = entry.getVal().split(",");
							break;
						}
					}
				}
				r.end();
				stream.close();
				// All three chunks are required; otherwise themeUrl is cleared and onPostExecute
				// reports missing metadata.
				if (themeUrl != null && widths != null && heights != null)
				{
					p = new SafePrefs(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
					themeOrder = p.getString("mythorder", "");
					filesDir = getFilesDir();
					stream = getContentResolver().openInputStream((Uri) incomingIntent.getParcelableExtra(Intent.EXTRA_STREAM));
					Bitmap img = BitmapFactory.decodeStream(stream);
					stream.close();
					// First row: preview followed by the icon tiles; second row: the generic images
					int x = 0;
					int dx;
					// dy starts at the preview height and grows to the tallest first-row tile, and
					// the second row is cut starting at that height.
					int dy = parseHeight(0);
					Bitmap preview = Bitmap.createBitmap(img, x, 0, dx = parseWidth(0), dy);
					saveBitmap(new FileOutputStream(new File(filesDir, "mytheme" + themeId + ".jpg")), preview, Bitmap.CompressFormat.JPEG);
					x += dx;
					int i = 1;
					// Example: w "100,40,0,30" and h "80,60,0,90" give a 100x80 preview at x 0 and
					// a 40x60 first icon at x 100. The second icon is skipped, and the third is
					// 30x90 at x 140, so dy becomes 90.
					for (String handName : SharedUtils.iconFileNames)
					{
						dx = parseWidth(i);
						if (dx > 0)
						{
							int height = parseHeight(i);
							Bitmap tile = Bitmap.createBitmap(img, x, 0, dx, height);
							saveBitmap(openThemeFile(handName), tile, Bitmap.CompressFormat.PNG);
							if (height > dy)
								dy = height;
							x += dx;
						}
						// The index advances for skipped tiles too, so widths and heights stay
						// aligned with the file names.
						i++;
					}
					// The second row restarts at the left edge, and its heights do not change dy.
					x = 0;
					for (String genericFile : BubbleThemeLoader.IMAGE_FILES)
					{
						dx = parseWidth(i);
						if (dx > 0)
						{
							int height = parseHeight(i);
							Bitmap tile = Bitmap.createBitmap(img, x, dy, dx, height);
							saveBitmap(openThemeFile(genericFile), tile, Bitmap.CompressFormat.PNG);
							x += dx;
						}
						i++;
					}
					img.recycle();
					// Newest first: "" becomes "id", and "a,b" becomes "id,a,b".
					themeOrder = themeOrder.isEmpty() ? themeId : themeId + "," + themeOrder;
					SafeEditor editor = p.edit();
					editor.putStringSafe("mythorder", themeOrder);
					editor.putStringSafe("mytheme" + themeId, themeUrl);
					editor.apply();
					// Once the preferences are saved, the WearSync runnable pushes mythorder and
					// syncs /status, then opens WelcomeActivity at the wear style section and
					// closes.
					syncHelper = new WearSync(getApplicationContext(), new Runnable()
					{
						private void openWelcome()
						{
							startActivity(new Intent(getApplicationContext(), WelcomeActivity.class).putExtra("go", R.id.wear_style_title));
							finish();
						}

						@Override public void run()
						{
							syncHelper.putItem("mythorder", themeOrder);
							syncHelper.syncPath("/status", new Runnable()
							{
								@Override public void run()
								{
									openWelcome();
								}
							});
						}
					});
				}
				else
				{
					themeUrl = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (stream != null)
					try
					{
						stream.close();
					}
					catch (IOException ignored)
					{
					}
				// Rollback removes the theme's key and writes themeOrder back to mythorder;
				// themeOrder holds the list as read unless the failure came after the new id was
				// prepended. It then deletes the tile folder and the preview.
				if (filesDir != null)
				{
					try
					{
						SafeEditor editor = p.edit();
						editor.removeKey("mytheme" + themeId);
						editor.putStringSafe("mythorder", themeOrder);
						editor.apply();
						BubbleThemeLoader.cleanThemeDir(filesDir, themeId);
						File file = new File(filesDir, "mytheme" + themeId + ".jpg");
						if (file.exists())
							file.delete();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				// Marks failure for onPostExecute.
				themeUrl = null;
			}
			return null;
		}

		@Override protected void onPostExecute(Object o)
		{
			super.onPostExecute(o);
			if (themeUrl == null)
				showErrorDialog(getString(R.string.v965_missing_meta_data, getString(R.string.v965_rich_image_warning)));
		}
	}

	/**
	 * Appends currencyCode to the pack package name. It returns false when that package is
	 * installed and true on NameNotFoundException; other exceptions propagate.
	 */
	public static boolean isThemePackMissing(String currencyCode, PackageManager packageManager)
	{
		try
		{
			packageManager.getPackageInfo("dynalogix.bubblecloud.themepack" + currencyCode, PackageManager.GET_META_DATA);
			return false;
		}
		catch (PackageManager.NameNotFoundException ignored)
		{
			return true;
		}
	}

	private void showErrorDialog(String errorMsg)
	{
		try
		{
			new AlertDialog.Builder(activity).setTitle(R.string.v965_import).setMessage(errorMsg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialog)
				{
					finish();
				}
			}).setIcon(R.drawable.my_themes).show();
		}
		catch (Exception ex)
		{
			// If the dialog cannot be shown, a long toast carries the message and the activity
			// still closes.
			ex.printStackTrace();
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			finish();
		}
	}

}
