/*
 * Turns a link shared as text into a saved bookmark with two round icon images. onCreate pulls the
 * last http or https link out of the shared text and loads it into a WebView that blocks
 * navigation other than redirects. If a load gives an empty page, it retries other host variants.
 * When the page finishes loading or the user stops touching it, captureTask grabs the visible
 * square, cuts it to a circle and builds the thumbnail bubble, then rebuilds the favicon bubble in
 * the page colour. LoadTargetsTask fills the folder spinners in the background, and SaveIconTask
 * writes the bookmark row and its PNG files before closing the activity.
 */
package dyna.logix.bookmarkbubbles;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.FolderDialog;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The bitmaps, views, colours and handler held in static fields outlive one instance of this
 * activity, so onCreate overwrites or resets them before each new link is loaded.
 */
public class ShareWWW extends BubbleCloudActivity {
	private String shareUrl;
	/**
	 * faviconBitmap is the raw icon reported by the WebView, bubble is the drawn favicon bubble
	 * and thumbnail is the drawn page bubble; SaveIconTask compresses bubble and thumbnail into
	 * the saved files.
	 */
	private static Bitmap faviconBitmap, thumbnail, bubble;
	/**
	 * The URL written to the database and checked for an existing bookmark; it is the cleaned
	 * shared link, not the WebView's current URL after redirects.
	 */
	private static String currentUrl = "";

	private int color;
	private SafePrefs prefs;
	int targetFolder;
	/**
	 * Stays 0 until LoadTargetsTask has queried the database, so updateSaveButton leaves the save
	 * button image alone until then.
	 */
	private static int saveIconRes;
	private List<Integer> folderIds;
	private List<Integer> folderNames;
	private static TextView message;
	private static ImageView iFavicon, iThumbnail;
	private static FrameLayout highlight;
	private static CheckBox cbFavicon, cbThumbnail;
	private static WebView webView;
    private int loadStage; // 0 = stripped url loaded, 1 = www. variant loaded, 2 = original url loaded
    private static ProgressBar progressBar;
	private static Handler handler3;
	private static ImageButton buttonSave, buttonArrow;
	/**
	 * The circular page image before the bubble is drawn around it; it comes either from
	 * captureTask's circle cut or from the cropper's output file.
	 */
	private Bitmap rawThumb;
	/**
	 * Set once the arrow has been turned; after that every update of the save icon is shown on
	 * buttonSave right away.
	 */
	boolean arrowRotated = false;
	androidx.appcompat.app.AppCompatActivity activity;
	private String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		activity = this;
		// With no intent or no EXTRA_TEXT the activity returns early and stays open with no layout
		// set.
		if( intent == null) return;
		shareUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
		if( shareUrl == null) return;

		if( !shareUrl.contains("http://") && !shareUrl.contains("https://")) {
			try {
				// The toast shows at most the first 30 characters, trimmed; for the text "hello",
				// the substring is "hello" plus spaces, and trimming leaves "hello…".
				String padded = shareUrl + "                         ";
				Toast.makeText(
						getApplicationContext(),
						"Bookmark bubbles - not a link:" + padded.substring(0, Math.min(30, padded.length())).trim() + "…",
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
			return;
		}

		// keep only the last link, preferring https, up to the first space or tab
		shareUrl = shareUrl.substring(shareUrl.contains("https://") ? shareUrl.lastIndexOf("https://") : shareUrl.lastIndexOf("http://"));
		if( shareUrl.contains(" ")) shareUrl = shareUrl.split(" ")[0];
		if( shareUrl.contains("\t")) shareUrl = shareUrl.split("\t")[0];
		// Reads the saved bubble colour; buildFaviconBubble passes it to contrastColor and
		// captureTask passes it to cropColor.
		prefs = SafePrefs.ofDefault(this);
		color = prefs.getInt("color", 0x7f000000);
		// Opens the WebView icon store in a private "icons" directory so that onReceivedIcon can
		// deliver the page favicon; if this throws, the user gets a toast and the page still
		// loads.
		try {
			WebIconDatabase webIconDatabase = WebIconDatabase.getInstance();
			String path = getDir("icons", MODE_PRIVATE).getPath();
			webIconDatabase.open(path);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.webview_update, e.getMessage()), Toast.LENGTH_LONG).show();
		}
		BubbleHelper.applyLanguage(this, prefs);
        setContentView(R.layout.share_www);

		iFavicon = findViewById(R.id.iFavicon);
		iThumbnail = findViewById(R.id.iThumbnail);
		cbFavicon = findViewById(R.id.cbFavicon);
		cbThumbnail = findViewById(R.id.cbThumbnail);
		message = findViewById(R.id.message);
		webView = findViewById(R.id.webview);
		highlight = findViewById(R.id.spHighlight);
		progressBar = findViewById(R.id.bar);
		buttonSave = findViewById(R.id.save);
		buttonArrow = findViewById(R.id.arrow);
		// A long press on either button saves with a null view, which saveIcon treats as a long
		// press; SaveIconTask then skips opening the folder dialog.
		buttonSave.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				saveIcon(null);
				return true;
			}
		});
		buttonArrow.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				saveIcon(null);
				return true;
			}
		});
		progressBar.setProgress(0);

		// Wide viewport and zoom are enabled because the user zooms and scrolls the page to frame
		// the area that becomes the thumbnail.
		webView.setInitialScale(100);
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
		// handler3 runs captureTask on the main thread; it is kept in a field so that both the
		// touch listener and the progress callback can cancel a pending capture before posting a
		// new one.
		handler3 = new Handler();
		final Handler handler = new Handler();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(final WebView view, final String url) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Returning true blocks navigation inside the page. The view stays on the
				// URL that will be bookmarked, and the user can only scroll and zoom.
				return true;
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
				// Redirects of the loading page are followed; other navigations stay blocked.
				return !request.isRedirect();
			}
		});
		// Each touch pushes the capture back to 500 ms after the latest touch, so a capture
		// happens only once the user pauses. Returning false lets the WebView still scroll and
		// zoom.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				handler3.removeCallbacks(captureTask);
				handler3.postDelayed(captureTask, 500);
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(final WebView view, final int progress) {
				// At 100 percent, a content height of 0 is taken to mean that nothing rendered,
				// and the loadStage fallbacks run.
				progressBar.setProgress(progress);
				if(progress == 100) {
					try {
						if(webView.getContentHeight() == 0) {
							// no preview
							if (loadStage == 0) {
								loadStage++;
								if (!webView.getUrl().contains("://www.")) {
									webView.loadUrl(webView.getUrl().replace("://", "://www."));
									return;
								}
							}
							// Stage 1 goes back to the exact shared link, for instance with its
							// "m." host, unless the WebView is already showing it; in that case
							// control falls through to the no-preview page.
							if (loadStage == 1) {
								loadStage++;
								if (!webView.getUrl().equals(shareUrl)) {
									webView.loadUrl(shareUrl);
									return;
								}
							}
							// The placeholder HTML has content, so the next 100 percent progress
							// passes the height check and the capture runs on this page.
							webView.loadData(String.format("<center><h2>%s</h2></center>", getString(R.string.no_preview)), "text/html; charset=utf-8", "UTF-8");
	                        return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Reached only for a page with content; the delay of 0 posts the capture to
					// run after this callback instead of inside it.
					message.setText(R.string.zoom_around);
					message.setTextColor(Color.BLACK);

					handler3.removeCallbacks(captureTask);
					handler3.postDelayed(captureTask, 0);
	                try {
	                    // let the page be zoomed regardless of its viewport meta tag
	                    webView.loadUrl("javascript:document.querySelector('meta[name=viewport]').setAttribute('content', 'maximum-scale=200.0; minimum-scale=1.0; user-scalable=1;');");
	                } catch (Exception e) {
						e.printStackTrace();
	                }
				}
			}

			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				// The favicon can arrive at any point during loading; each call rebuilds the
				// favicon bubble and enables its checkbox.
				faviconBitmap = icon;
				buildFaviconBubble();
			}
		});
		// The static fields are reset for the new link. faviconColor -1 means that no page colour
		// has been captured yet, and selectedColor -2 differs from it, so the first favicon bubble
		// uses contrastColor.
		currentUrl = shareUrl;
		faviconBitmap = null;
		faviconColor = -1;
		selectedColor = -2;
		// Folder loading runs alongside the page load; the save button icon changes only after
		// both this task and a bubble build have run.
		new LoadTargetsTask().execute();

		loadStage = 0;
		// The first attempt drops a leading "m." or "mobile." host part so that the desktop page
		// is tried first; loadStage 0 marks this attempt.
		webView.loadUrl(shareUrl.replace("://m.","://").replace("://mobile.","://"));
	}

    /**
     * Reads the folder list and the current target folder off the main thread, then fills both
     * spinners on the main thread.
     */
    private class LoadTargetsTask extends AsyncTask<Void, Void, Void> {
        ArrayList<String> titles = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            targetFolder = prefs.getInt("bookmark_target",0);
            folderIds = new LinkedList<>();
            folderNames = new LinkedList<>();
			// Fills titles, folderIds and folderNames in parallel; a spinner position is later
			// used as an index into folderIds, so the lists must stay the same length and order.
			BubbleHelper.fillWidgetList(activity, prefs, (premiumFlags & 1) > 0, titles, folderIds, folderNames, Integer.MAX_VALUE-99);
            refreshSaveIcon();
            return null;
        }

        /**
         * Picks the refresh icon when the URL is already bookmarked in the target folder and the
         * save icon otherwise; it runs on the background thread and again from the spinner
         * listener.
         */
        private void refreshSaveIcon() {
            BookmarkDatabase db = new BookmarkDatabase(getApplicationContext());
            saveIconRes = db.hasBookmark(currentUrl, targetFolder) ? R.drawable.ic_refresh : R.drawable.ic_save;
            db.close();
        }

        @Override
        protected void onPostExecute(Void result) {
            if(arrowRotated) {
                buttonSave.setImageResource(saveIconRes);
            }
            // With no titles, both spinners are hidden; cloud2 stays INVISIBLE rather than GONE,
            // so it still takes up its space in the layout.
            if(titles.isEmpty()) {
                findViewById(R.id.cloud).setVisibility(View.GONE);
                findViewById(R.id.cloud2).setVisibility(View.INVISIBLE);
            } else {
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_item, titles);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ((AppCompatSpinner)findViewById(R.id.cloud)).setAdapter(dataAdapter);
                ((AppCompatSpinner)findViewById(R.id.cloud2)).setAdapter(dataAdapter);

                // Both spinners start on the stored target folder; if the ID appears more than
                // once, the last match wins.
                for (int i = 0; i < folderIds.size(); i++) if (folderIds.get(i) == targetFolder) {
					((AppCompatSpinner) findViewById(R.id.cloud)).setSelection(i);
					((AppCompatSpinner) findViewById(R.id.cloud2)).setSelection(i);
				}

                // One listener serves both spinners. It stores the chosen folder in preferences
                // and redoes the database check for that folder.
                AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        targetFolder = folderIds.get(i);
                        SafeEditor editor = prefs.edit();
                        editor.putIntSafe("bookmark_target", targetFolder);
                        editor.apply();

                        int oldIcon = saveIconRes;
                        refreshSaveIcon();
                        // Rotation is reset to 0 first so that the 360 degree spin replays each
                        // time the icon changes, for example from save to refresh when the chosen
                        // folder already holds this URL.
                        buttonSave.setRotation(0);
                        if(saveIconRes != oldIcon) buttonSave.animate().rotation(360).setDuration(300).start();
                        if(arrowRotated) {
                            buttonSave.setImageResource(saveIconRes);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                };
				((AppCompatSpinner) findViewById(R.id.cloud)).setOnItemSelectedListener(listener);
				((AppCompatSpinner) findViewById(R.id.cloud2)).setOnItemSelectedListener(listener);
			}
            super.onPostExecute(result);
        }
    }

    /**
     * Saves the bookmark on a background thread and then decides whether to close directly or open
     * the folder dialog; longPress is true when saveIcon was called with a null view.
     */
    private class SaveIconTask extends AsyncTask<Void, Void, Void> {
		boolean longPress = false;

		public SaveIconTask(boolean longPress) {
			this.longPress = longPress;
		}

		/**
		 * Copied from the checkboxes in onPreExecute on the main thread, so doInBackground never
		 * touches the views.
		 */
		boolean saveFav, saveThumb;
		Exception error;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			saveFav = cbFavicon.isChecked();
			saveThumb = cbThumbnail.isChecked();
		}

        @Override
        protected Void doInBackground(Void... params) {
            // Kept outside the try so that the finally block can close whichever stream was open
            // when an exception occurred.
            FileOutputStream out_ = null;
            try {
                BookmarkDatabase db = new BookmarkDatabase(getApplicationContext());
                // The returned row ID names every image file for this bookmark, such as
                // "icon12.png", "link12.png" and "raw_12.png" for ID 12.
                long id = db.insertOrUpdateBookmark(currentUrl, targetFolder, true);
                db.close();

                File path = getFilesDir();

                // Any existing icon file for this ID is deleted first so that a re-saved bookmark
                // replaces its images.
                File file = new File(path, "icon" + id + ".png");
				if (file.exists())file.delete();
                out_ = new java.io.FileOutputStream(file);
                // The icon file holds the favicon bubble when that box is ticked and the thumbnail
                // otherwise; the link file below does the reverse. With only one box ticked, both
                // files get the same image.
                if (saveFav) bubble.compress(Bitmap.CompressFormat.PNG, 85, out_);
				else thumbnail.compress(Bitmap.CompressFormat.PNG, 85, out_);
                out_.flush();
                out_.close();

                file = new File(path, "link" + id + ".png");
				if (file.exists())file.delete();
				out_ = new java.io.FileOutputStream(file);
                if (saveThumb) thumbnail.compress(Bitmap.CompressFormat.PNG, 85, out_);
				else bubble.compress(Bitmap.CompressFormat.PNG, 85, out_);
                out_.flush();
                out_.close();

				// The unframed circular capture is saved only when the thumbnail is chosen.
				if(saveThumb) {
					file = new File(path, "raw_" + id + ".png");
					if (file.exists()) file.delete();
					out_ = new java.io.FileOutputStream(file);
					rawThumb.compress(Bitmap.CompressFormat.PNG, 85, out_);
					out_.flush();
					out_.close();
				}

				//refresh the widget
                BubbleHelper.refreshWidgets(appContext, targetFolder == 0 ? 0 : -1, 0);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            } finally {
                // Reached after an exception or after a normal close; closing an already closed
                // stream again has no effect.
                if (out_ != null) try {
                    out_.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // On failure the activity stays open and shows the exception message, so the user can
            // try again.
            if (error != null) {
                Toast.makeText(appContext, "Bookmark bubbles - " + error.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            // A long press, or a nonzero target folder whose absolute value is below 99999, just
            // closes. A long press also appends "wwwlong," to the warnings preference, which turns
            // off the long-press hint shown in the else branch.
            if(longPress || targetFolder != 0 && Math.abs(targetFolder) < 99999) {
                if(longPress) {
                    SafeEditor editor = prefs.edit();
                    editor.putStringSafe("warnings", prefs.getString("warnings", "") + "wwwlong,");
                    editor.apply();
                }
            } else {
                // Otherwise the folder dialog opens for the target folder, or for 99999 when the
                // target is 0, and the long-press hint is shown until a long-press save has been
                // recorded.
                startActivity(new Intent(appContext, FolderDialog.class).putExtra("widget", targetFolder != 0 ? targetFolder : 99999));
                if (!prefs.getString("warnings", "").contains("wwwlong,"))
                    Toast.makeText(appContext, R.string.long_press_no_cloud, Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    /**
     * faviconColor holds the page colour from cropColor, or -1 before any capture; selectedColor
     * is the fill for the favicon bubble, and -2 means "use the contrast colour".
     */
    private static int faviconColor = -1;
	private static int selectedColor = -2;
    /**
     * Draws the favicon on a filled circle by inflating the favicon layout off screen, measuring
     * it at its natural size, laying it out and drawing it into a new ARGB bitmap. The local
     * ImageView named bubble hides the static field, so the field is reached through this.
     */
    private void buildFaviconBubble() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(li == null) return;
        View bubble_layout;
		bubble_layout = li.inflate(R.layout.favicon, null);

		final ImageView bubble = (ImageView) bubble_layout.findViewById(R.id.bubble);
		final ImageView icon = (ImageView) bubble_layout.findViewById(R.id.icon);

		BubbleHelper.setBitmapSafe(icon, faviconBitmap);

		// When selectedColor matches faviconColor, the page colour is kept as the fill; in every
		// other case a colour that contrasts with the favicon is computed. The OR below makes the
		// fill fully opaque.
		if(selectedColor != faviconColor) selectedColor = BubbleHelper.contrastColor(faviconBitmap, color);
        ((GradientDrawable) bubble.getDrawable()).setColor(0xff000000 | selectedColor);

        bubble_layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bubble_layout.layout(0, 0, bubble_layout.getMeasuredWidth(), bubble_layout.getMeasuredHeight());
        this.bubble = Bitmap.createBitmap(bubble_layout.getMeasuredWidth(),
                bubble_layout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(this.bubble);
        bubble_layout.draw(c);
		BubbleHelper.setBitmapSafe(iFavicon, this.bubble);

        cbFavicon.setChecked(true);
        cbFavicon.setEnabled(true);
		updateSaveButton();
    }

	/**
	 * Shows the save or refresh icon once it is known, and turns the arrow by -90 degrees over one
	 * second the first time any bubble is built.
	 */
	private void updateSaveButton() {
		if (saveIconRes != 0) buttonSave.setImageResource(saveIconRes);
		if(arrowRotated) return;
		arrowRotated = true;
		buttonArrow.animate().setDuration(1000).rotation(-90f).start();
	}

	/**
	 * Draws the circular page image inside a ring whose thickness comes from the border setting
	 * and fills the ring with the page colour at the stored transparency.
	 */
	public void buildThumbnailBubble() {

		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(li == null) return;
		View bubble_layout = li.inflate(R.layout.favicon, null);

		final ImageView bubble = (ImageView) bubble_layout.findViewById(R.id.bubble);
		final ImageView icon = (ImageView) bubble_layout.findViewById(R.id.icon);
		int size = getResources().getDimensionPixelSize(R.dimen.wear_icon_circle);
		// The border and transparency keys are stored with defaults when absent, so these settings
		// exist from the first save on.
		if(!prefs.contains("border99999")) {
			SafeEditor edit = prefs.edit();
			edit.putIntSafe("border99999", 4);
			edit.apply();
		}
		if(!prefs.contains("transparency99999")) {
			SafeEditor edit = prefs.edit();
			edit.putIntSafe("transparency99999", 0);
			edit.apply();
		}
		int border = prefs.getInt("border99999", size);
		ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) bubble.getLayoutParams();
		ViewGroup.LayoutParams lp2 = (ViewGroup.LayoutParams) icon.getLayoutParams();
		// Integer math, with the multiplication done first. Example: bubble height 100, icon
		// height 60, size 40 and border 4 give 100 - 4*40/40 = 96, so the inner image is 96 pixels
		// square.
		lp2.width = lp2.height = lp.height - border * (lp.height - lp2.height) / size;
		icon.setLayoutParams(lp2);

		BubbleHelper.setBitmapSafe(icon, rawThumb);

		// Fills brighter than 200 are replaced with dark grey. This writes back to the shared
		// faviconColor, which captureTask then copies into selectedColor.
		if(BubbleHelper.brightness(faviconColor) > 200) faviconColor = 0x444444;
        // Sets the alpha byte to 255 minus the transparency; for example, transparency 55 gives
        // alpha 200, or 0xC8, and transparency 0 gives a fully opaque fill.
        faviconColor |= (255-prefs.getInt("transparency99999", 0)) << 24;
		((GradientDrawable) bubble.getDrawable()).setColor(faviconColor);

		bubble_layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		bubble_layout.layout(0, 0, bubble_layout.getMeasuredWidth(), bubble_layout.getMeasuredHeight());
		thumbnail = Bitmap.createBitmap(bubble_layout.getMeasuredWidth(),
				bubble_layout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(thumbnail);
		bubble_layout.draw(c);
		BubbleHelper.setBitmapSafe(iThumbnail, thumbnail);

		cbThumbnail.setChecked(true);
		cbThumbnail.setEnabled(true);
		updateSaveButton();
		// Hides the wait overlay that scaleButton shows while the cropper is open.
		findViewById(R.id.wait).setVisibility(View.GONE);
    }

	/**
	 * Keeps at least one image choice ticked. If a click clears the last box, the favicon box is
	 * ticked again when another box was clicked and the favicon is enabled; otherwise the
	 * thumbnail box is ticked.
	 */
	public void checkbox(View v) {
		if( cbFavicon.isChecked() || cbThumbnail.isChecked() ) return;
		if(v.getId() != R.id.cbFavicon && cbFavicon.isEnabled()) cbFavicon.setChecked(true);
		else cbThumbnail.setChecked(true);
	}

	/**
	 * Switches the favicon bubble fill between the captured page colour and the contrast colour.
	 * Nothing happens before a favicon and a capture exist, or while selectedColor is -1.
	 */
	public void faviconColor(View v) {
		if(faviconBitmap == null || faviconColor == -1 || selectedColor == -1) return;
        // Setting -2 makes the next build differ from faviconColor, so the contrast colour is
        // computed again.
        if(selectedColor != faviconColor) selectedColor = faviconColor;
		else selectedColor = -2;
		buildFaviconBubble();
	}

	/**
	 * Set by scaleButton and read back in onActivityResult, once the cropper has written its
	 * result over this file.
	 */
	File cropFile = null;
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code other than OK skips decoding, but the wait overlay is hidden in every
		// case.
		if(resultCode == RESULT_OK) try {
			String imagePath = data.getStringExtra(CropImage.IMAGE_PATH);
			if (imagePath == null) return;

			// The returned path is only checked for null; the bitmap is read from cropFile, the
			// file that was handed to the cropper.
			rawThumb = BitmapFactory.decodeFile(cropFile.getPath());
			buildThumbnailBubble();
		} catch (Exception e) {
			e.printStackTrace();
		}
		findViewById(R.id.wait).setVisibility(View.GONE);
	}

	/**
	 * A null view means a long press, which SaveIconTask treats as a save without the folder
	 * dialog.
	 */
	public void saveIcon(View v) {
		if (!cbFavicon.isChecked() && !cbThumbnail.isChecked()) {
			Toast.makeText(getApplicationContext(), R.string.string_wait, Toast.LENGTH_LONG).show();
			return;
		}
		new SaveIconTask(v != null ? false : true).execute();
	}

	/**
	 * Lets the user pick the thumbnail area by hand. It is allowed only after a thumbnail exists,
	 * which also means the WebView has a size.
	 */
	public void scaleButton(View view) {
		if( thumbnail == null) {
			Toast.makeText(this, R.string.string_wait, Toast.LENGTH_SHORT).show();
			return;
		}
		findViewById(R.id.wait).setVisibility(View.VISIBLE);

		// The full visible page is captured, not just the square, because the cropper fixes the
		// aspect to 1:1 and the crop is taken from this image.
		final Bitmap capture = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(capture); // draw the visible page into the bitmap to crop it
		c.translate(-webView.getScrollX(), -webView.getScrollY());
		webView.draw(c);
		try {
			// The JPEG is written to app-private storage so that the cropper can open it by path;
			// an IOException is only logged.
			cropFile = new File(getFilesDir(), "pagetocrop.jpg");
			FileOutputStream out = new FileOutputStream(cropFile);
			capture.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		capture.recycle();

		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, cropFile.getPath());
		intent.putExtra(CropImage.SCALE, true);
		intent.putExtra(CropImage.ASPECT_X, 1);
		intent.putExtra(CropImage.ASPECT_Y, 1);
		intent.putExtra("circleCrop", "yes");

		// Request code 7171; onActivityResult handles any OK result the same way whatever the
		// request code.
		startActivityForResult(intent, 7171);
	}


	/**
	 * Runs on the main thread through handler3 after loading finishes or after touch ends.
	 */
	private Runnable captureTask = new Runnable() {
		// Capture the visible square of the page as a round thumbnail.
		@Override
		public void run() {
            // The side of the square is the smaller WebView dimension; a size of 0 means the view
            // has not been laid out yet, so there is nothing to capture.
            int bmpSize = Math.min(webView.getWidth(), webView.getHeight());
            if( bmpSize <= 0) return;
            final Bitmap capture = Bitmap.createBitmap(bmpSize, bmpSize, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(capture); // draw the visible page into the bitmap
			c.translate(-webView.getScrollX(), -webView.getScrollY());
			webView.draw(c);
            // cropColor takes the page colour from the full captured square; the thumbnail ring
            // and the favicon bubble fill both use it.
            faviconColor = BubbleHelper.cropColor(capture, 0,0,bmpSize,bmpSize, color);

			// The circle_crop drawable sets the size of rawThumb, and the capture is scaled to
			// fill it.
			Bitmap raw = BitmapFactory.decodeResource(getResources(), R.drawable.circle_crop);
			rawThumb = Bitmap.createBitmap(raw.getWidth(), raw.getHeight(), Bitmap.Config.ARGB_8888);
			c = new Canvas(rawThumb); // scale the capture and cut it to a circle
			Paint cropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// DST_OUT removes the page pixels wherever the mask is opaque, so only the part where
			// the mask is transparent stays visible.
			cropPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			c.drawBitmap(capture, new Rect(0, 0, bmpSize, bmpSize), new Rect(0, 0, raw.getWidth(), raw.getHeight()), null);
			c.drawBitmap(raw, 0, 0, cropPaint);
			cropPaint.setXfermode(null);

			// The thumbnail is built first because it adjusts faviconColor. Copying that colour
			// into selectedColor then makes the favicon bubble use the page colour as its fill.
			buildThumbnailBubble();
			selectedColor = faviconColor;
			buildFaviconBubble();
		}
	};

	/**
	 * Opens a help video through BubbleHelper, with the video_bookmark string and the preferences
	 * passed along.
	 */
	public void youtube(View v) {
		BubbleHelper.openYoutubeVideo(this, null, R.string.video_bookmark, "Z", prefs);
	}

}
