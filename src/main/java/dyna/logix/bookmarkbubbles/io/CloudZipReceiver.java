/*
 * Imports one or more zip archives shared to this activity and folds their contents into the app's
 * bookmark database, preferences and files directory. A background ImportTask reads each archive's
 * leading readme entry to pick an import kind (bubbles, watch launcher or clock settings),
 * extracts the remaining entries as temporary files, then applies the archive's prefs.xml with the
 * handler for that kind. Extracted files the handlers rename into place survive, and the rest are
 * deleted at the end. Progress and a log show on screen, and after a delay that grows with each
 * failed archive the activity opens the matching navigation screen.
 */
package dyna.logix.bookmarkbubbles.io;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.WearAppListActivity;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.ClockTables;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CloudZipReceiver extends BubbleCloudActivity {

	TextView packListView;
	ProgressBar progressBar;
    Intent launchIntent;
	private String errorText;
	private String importLabel;
	private ImportTask importTask;
	/**
	 * Milliseconds to wait before leaving the screen, so error lines stay readable: the first
	 * failure adds 5000 and each later one 1000, so two failing zips give 6000.
	 */
	int delayMs = 0;
	/**
	 * Stays null while the task reads, and is set in onPostExecute, which is how onBackPressed
	 * tells reading from the finishing delay.
	 */
	private Handler handler5 = null;

    @Override
    public void onBackPressed() {
		if (handler5 == null) { // only cancel reading when still reading
			if (importTask != null) importTask.cancel(true);
		} else { // if in finishing delay, drop the pending redirect and close
			handler5.removeCallbacksAndMessages(null);
			finish();
		}
		super.onBackPressed();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.import_progress);

		packListView = (TextView) findViewById(R.id.pack_list);
		progressBar = (ProgressBar) findViewById(R.id.progressLoad);

		errorText = getString(R.string.import_error);
		importLabel = getString(R.string.import_bubbles);

		launchIntent = getIntent();

		// The task reads launchIntent from the background thread, so the intent must be stored
		// before it starts.
		importTask = new ImportTask();
		importTask.execute();
	}

	public class ImportTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Text shown in packListView, one line per archive, rebuilt on every progress update.
		 */
		String log = "";
		/**
		 * Counts archives read through to their end entry, and only a nonzero count triggers
		 * navigation after the delay.
		 */
		int importedFiles = 0;
		/**
		 * Group ids known to the app, loaded from and written back to the "orphans" preference,
		 * with imported bubble groups added.
		 */
		Set<String> orphans = new HashSet<>();
		File filesDir = appContext.getFilesDir();
		File prefsFile = null;
		File wearPrefsFile = null;
		/**
		 * Every file written during extraction; whatever is still listed when the task ends is
		 * deleted, so handlers remove files from it to keep them.
		 */
		List<File> extractedFiles = new LinkedList<File>();
		byte[] buffer = new byte[2048];
		private SafeEditor editor;
		private int pendingErrorRes = 0;
		/**
		 * Set per archive but shared across the loop, so after several zips the last archive's
		 * kind chooses the navigation target.
		 */
		int kind = 0;
		/**
		 * Sticky once any WearLauncher archive is seen, even if later archives have another kind.
		 */
		boolean hasWear = false;

		@Override
	    protected Void doInBackground(Void... params) {
			orphans.addAll(prefs.getStringSet("orphans", new HashSet<String>()));
			if (launchIntent == null || launchIntent.getAction() == null) {
		        return null;
		    }
			List<Uri> fileUris = new ArrayList<>();
			// ACTION_SEND carries one stream Uri, and any other action is read as a list of Uris.
			if (Intent.ACTION_SEND.equals(launchIntent.getAction())) {
				fileUris.add((Uri) launchIntent.getParcelableExtra(Intent.EXTRA_STREAM));
		    } else {
				fileUris = launchIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			}
			if (fileUris == null) {
				return null;
			}

			editor = prefs.edit();

			BookmarkDatabase db;
			db = new BookmarkDatabase(appContext);
			// First group id for imported bubbles, which importBubbles raises by one per imported
			// archive.
			int nextHighWGroupId = db.nextHighWidgetId();

			int files = 1;

			for(Uri uri : fileUris) {
				prefsFile = null; // each zip imports only its own prefs
				try {
					InputStream contentInputStream = getContentResolver().openInputStream(uri);
					ZipInputStream unzip = new ZipInputStream(contentInputStream);

					ZipEntry entry;
					int packs = -1;

					try {
						entry = unzip.getNextEntry();
						// The first entry must be the readme, whose name encodes the kind and pack
						// count; anything else throws and is logged as a failed file.
						if (!entry.getName().startsWith("readme_")) {
							throw new RuntimeException();
						}
						// For example "readme_WearLauncher_4.html" gives ["WearLauncher","4"], so
						// kind 2 and 4 packs, while "readme_Settings.html" gives kind 7 with a
						// single pack.
						String[] kindParts = entry.getName().replace("readme_", "").replace(".html", "").split("_");

						if (kindParts[0].equals("Settings")) {
							kind = 7;
							packs = 1;
						} else {

							packs = Integer.parseInt(kindParts[1]);

							if (kindParts[0].equals("WearLauncher")) {
								kind = 2;
								hasWear = true;
							} else {
								kind = 1;
							}
							// Kinds 1 and 2 are also bit masks checked against premiumFlags, and a
							// missing bit stores a message for onPostExecute and abandons this
							// archive.
							if ((premiumFlags & kind) == 0) {
								pendingErrorRes = R.string.feature_import_settings;
								throw new RuntimeException();
							}
						}
						log += (log.isEmpty() ? "" : "\n") + "BubbleCloud " + kindParts[0] + ".zip: " + packs + " " + importLabel;
						// The bar's maximum is twice the pack count: with 3 packs the maximum is
						// 6, and each entry below advances it by one.
						packs *= 2;
						publishProgress(-packs); // negative value sets the progress maximum
						do {
							entry = unzip.getNextEntry();

							// A null entry is the end of the archive, the only path that counts
							// the file as imported.
							if (entry == null) {
								importedFiles++;
								break;
							}
							if (isCancelled()) {
								return abortImport(db, unzip);
							}
							String name = entry.getName();
							if (!name.startsWith("readme_")) {

								// handle prefs separately

								File rawOut;

								if ("dyna.logix.bookmarkbubbles_wear_apps_prefs.xml".equals(name)) {
									// Preference files are written straight into the shared_prefs
									// directory beside the files directory so they can be opened
									// as SharedPreferences.
									wearPrefsFile = rawOut = new File(filesDir.getParent() + "/shared_prefs", "dyna.logix.bookmarkbubbles_wear_apps_prefs.xml");
								} else if ("prefs.xml".equals(name)) {
									// The timestamp gives each archive a distinct prefs name, so
									// one import does not read another's values.
									prefsFile = rawOut = new File(filesDir.getParent() + "/shared_prefs", System.currentTimeMillis() + "prefs.xml");
								} else {
									// Other entries are staged under an "import" prefix, and the
									// canonical path check rejects names such as "../x" that
									// resolve outside filesDir.
									rawOut = new File(filesDir, "import" + name);
									if (!isInsideFilesDir(rawOut)) {
										throw new IOException("Invalid entry name: " + name);
									}
								}
								FileOutputStream fos = new FileOutputStream(rawOut);
								extractedFiles.add(rawOut);

								BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
								int count;

								try {
									while ((count = unzip.read(buffer, 0, buffer.length)) != -1) {
										bos.write(buffer, 0, count);
									}

									bos.flush();
								} finally {
									bos.close();
									fos.close();
								}
							}
							unzip.closeEntry();
							// Progress is drawn as max minus this value, so with a maximum of 6
							// the values 6, 5, 4 show 0, 1, 2.
							publishProgress(packs--);

						} while (true);
					} catch (Exception e) {
						// packs is still -1 only when the readme step failed before a count was
						// parsed, so a premium refusal adds no log line.
						if (packs < 0) {
							log += (log.isEmpty() ? "" : "\n") + "File " + files + ": " + errorText;
						}
						// leave time to read the message
						delayMs += (delayMs == 0) ? 5000 : 1000;
						// Zero fills the bar, as onProgressUpdate draws max minus 0.
						publishProgress(0);
					}

					unzip.close();
					try {
						contentInputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					files++;

					// Only archives that carried a prefs.xml are applied.
					if (prefsFile != null && prefsFile.exists()) {

						// getSharedPreferences takes the file name without ".xml", which opens the
						// timestamped file written above.
						SharedPreferences sizePrefs = appContext.getSharedPreferences(prefsFile.getName().replace(".xml", ""), Context.MODE_PRIVATE);
						SafePrefs archivePrefs = new SafePrefs(sizePrefs);

						int num = archivePrefs.getInt("count", 0);

						if (kind == 1) {
							nextHighWGroupId = importBubbles(db, nextHighWGroupId, archivePrefs, num);
						} else if (kind == 7) {
							restoreClockSettings(archivePrefs);

						} else if (kind == 2) {
							if (num > 0) {
								// Existing widgets under this fixed id are cleared only when the
								// archive holds bookmarks, then refilled under the same id, which
								// importBubbles does not advance.
								db.deleteWidgets(new int[]{2147483547});
								importBubbles(db, 2147483547, archivePrefs, num);
							}
							restoreWatchSettings(archivePrefs);
							editor.removeKey("restore_watch");
							// Stores 2 when bookmarks came with the watch archive and 1 when only
							// settings did.
							editor.putIntSafe("restore_watch", (num > 0) ? 2 : 1);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			for (File f: extractedFiles) {
				if (f.exists()) {
					f.delete();
				}
			}
			db.close();

			editor.removeKey("orphans");
			editor.putStringSetSafe("orphans", orphans);
			editor.apply();
	        return null;
	    }

		/**
		 * Leaves the archive early on cancel: saves orphans, deletes staged files and zeroes the
		 * delay and imported count so onPostExecute does not navigate.
		 */
		private Void abortImport(BookmarkDatabase db, ZipInputStream unzip) throws IOException {
			unzip.close();
			db.close();
			editor.removeKey("orphans");
			editor.putStringSetSafe("orphans", orphans);
			editor.apply();
			for (File f : extractedFiles) {
				if (f.exists()) {
					f.delete();
				}
			}
			delayMs = 0;
			importedFiles = 0;
			return null;
		}

		/**
		 * Appending the separator keeps a sibling directory that only shares the name prefix from
		 * passing.
		 */
		private boolean isInsideFilesDir(File f) {
			try {
				String base = filesDir.getCanonicalPath() + File.separator;
				return f.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

		private void restoreClockSettings(SafePrefs archivePrefs) {
			Set<String> customClocks;
			Set<String> previousClocks = new HashSet<>(prefs.getStringSet("custom_clocks", new HashSet<String>()));

			for (int c = 0; c < BubbleHelper.prefKeys.length; c++) {
				copyPref(archivePrefs, BubbleHelper.prefKeys[c], BubbleHelper.prefDefaults[c], "");
			}
			for (int c = 0; c < BubbleHelper.settingKeys.length; c++) {
				copyPref(archivePrefs, BubbleHelper.settingKeys[c], BubbleHelper.settingDefaults[c], "");
			}
			customClocks = new HashSet<>(archivePrefs.getStringSet("custom_clocks", new HashSet<String>()));

			for (String cc : customClocks) {
				try {
					// Takes the part after the colon and drops its first four characters, so
					// "x:abcd12" gives id "12", which fills each clock image file name format.
					String id = cc.split(":")[1].substring(4);
					for (String format : ClockTables.clockImageFormats) {
						String filename = "import" + String.format(format, id);
						File srcFile = new File(filesDir, filename);
						if (srcFile.exists() && isInsideFilesDir(srcFile)) {
							File dstFile = new File(filesDir, String.format(format, id));
							if (!isInsideFilesDir(dstFile)) {
								continue;
							}
							if (dstFile.exists()) {
								dstFile.delete();
							}
							// Dropping the file from the cleanup list keeps it after the rename.
							extractedFiles.remove(srcFile);
							srcFile.renameTo(dstFile);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Archive clocks merge with the clocks already on the device rather than replacing
			// them.
			customClocks.addAll(previousClocks);
			editor.putStringSetSafe("custom_clocks", customClocks);
		}

		private void restoreWatchSettings(SafePrefs archivePrefs) {
			// Both prefs files are taken out first so the loop below only moves staged data files.
			extractedFiles.remove(wearPrefsFile);
			extractedFiles.remove(prefsFile);

			for (File f : extractedFiles) {
				File dst;
				// Strips the six-character "import" prefix; names starting with "myth" turn dashes
				// into folders, so "import"+"myth-a-b.png" lands at "myth/a/b.png".
				String filename = f.getName().substring(6);
				if (filename.startsWith("myth")) {
					filename = filename.replace("-", "/");
					dst = new File(filesDir, filename);
					if (!isInsideFilesDir(dst)) {
						f.delete();
						continue;
					}
					if (!dst.getParentFile().exists()) {
						dst.getParentFile().mkdirs();
					}
				} else {
					dst = new File(filesDir, filename);
				}
				if (dst.exists()) {
					dst.delete();
				}
				f.renameTo(dst);
			}
			// Everything left has been moved, and only the archive's prefs file is queued again
			// for deletion at the end.
			extractedFiles.clear();
			extractedFiles.add(prefsFile);


			for (int c = 0; c < AppSettings.prefKeys.length; c++) {
				// Every app setting except "stand" is taken from the archive.
				if (!"stand".equals(AppSettings.prefKeys[c])) {
					copyPref(archivePrefs, AppSettings.prefKeys[c], AppSettings.prefDefaults[c], "");
				}
			}

			for (int c = 0; c < AppSettings.flagKeys.length; c++) {
				copyPref(archivePrefs, AppSettings.flagKeys[c], AppSettings.flagValues[c], "");
			}

			for (int c = 0; c < BubbleHelper.allPrefKeys.length; c++) {
				copyPref(archivePrefs, BubbleHelper.allPrefKeys[c], BubbleHelper.themeDefaults[c], "");
			}

			Set<String> screenMap = prefs.getAll().keySet();
			for (String key : screenMap) {
				// Local keys containing "]" are dropped first, so after the import only the
				// archive's set of such keys remains.
				if (key.contains("]")) {
					editor.removeKey(key);
				}
			}
			//now copy the rest
			screenMap = archivePrefs.getAll().keySet();
			for (String key : screenMap) {
				if (key.contains("]")) {
					// "bg_" keys are copied as ints and the rest as booleans.
					if (key.startsWith("bg_")) {          // BG chain
						copyPref(archivePrefs, key, 0, "");
					} else {                          //others
						copyPref(archivePrefs, key, false, "");
					}
				}
			}

			for (String key : SharedUtils.iconFileNames) {
				copyPiece(archivePrefs, key);
			}

			copyPiece(archivePrefs, "wear_theme_bubble.png");
			copyPiece(archivePrefs, "bg_fav.png");
			copyPiece(archivePrefs, "bg_arc.png");

			if (archivePrefs.contains("mythorder")) {
				copyPref(archivePrefs, "mythorder", "", "");
				for (String name : archivePrefs.getString("mythorder", "").split(",")) {
					copyPref(archivePrefs, "mytheme" + name, "", "");
				}
			}

			for (int widx = 0; widx < AppSettings.cityCodes.length; widx++) {
				for (int i = 0; i < BubbleHelper.watchFaceKeys.length; i++) {
					copyPref(archivePrefs, BubbleHelper.watchFaceKeys[i] + widx, BubbleHelper.sharedDefaults[i], "");
				}
			}

			screenMap = archivePrefs.getAll().keySet();
			for (String key : screenMap) {
				if (key.startsWith("border") && key.contains(".")) {
					copyPref(archivePrefs, key, 0, "");
				} else if (key.startsWith("transparency") && key.contains(".")) {
					copyPref(archivePrefs, key, 0, "");
				} else if (key.startsWith("theme_live_")) {
					copyPref(archivePrefs, key, true, "");
				}
			}
		}

		/**
		 * Copies group settings with the group id as key suffix, inserts bookmark b from "link"+b,
		 * "size"+b and "order"+b, and renames its staged icons from index b to the new database id
		 * so they are kept.
		 */
		private int importBubbles(BookmarkDatabase db, int nextHighWGroupId, SafePrefs archivePrefs, int num) {
			for (int c = 0; c < BubbleHelper.prefKeys.length; c++) {
				copyPref(archivePrefs, BubbleHelper.prefKeys[c], BubbleHelper.prefDefaults[c], "" + nextHighWGroupId);
			}

			for (int b = 0; b < num; b++) {

				Bookmark item = new Bookmark(archivePrefs.getString("link" + b, "edit"),
						archivePrefs.getInt("size" + b, 1),
						archivePrefs.getInt("order" + b, 1), nextHighWGroupId);
				long bookId = db.insertBookmark(item);
				for (String prefix : BubbleHelper.iconPrefixes) {

					File srcFile = new File(filesDir, "import" + prefix + b + ".png");
					if (srcFile.exists()) {
						File dstFile = new File(filesDir, prefix + bookId + ".png");
						if (dstFile.exists()) {
							dstFile.delete();
						}
						extractedFiles.remove(srcFile);
						srcFile.renameTo(dstFile);
					}
				}
			}
			// Only regular group ids are recorded in orphans, with either signed form replaced by
			// the positive one, and advanced; the fixed id comes back unchanged.
			if (nextHighWGroupId != 2147483547) {
				orphans.remove("" + nextHighWGroupId);
				orphans.remove("-" + nextHighWGroupId);
				orphans.add("" + nextHighWGroupId);
				nextHighWGroupId++;
			}
			return nextHighWGroupId;
		}

		/**
		 * Chooses the value type from the class of the default, and writes to key+id, so ("size",
		 * 1, "17") writes int "size17". A key missing from the archive is removed locally rather
		 * than left as it was.
		 */
		private void copyPref(SafePrefs archivePrefs, String key, Object defa, String id) {
			if (archivePrefs.contains(key)) {
				SafeEditor ed = editor;
				// Defaults of other types such as Long match no branch, so nothing is written for
				// them.
				if (defa.getClass().toString().contains("String")) {
					ed.removeKey(key + id);
					ed.putStringSafe(key + id, archivePrefs.getString(key, ""));
				} else if (defa.getClass().toString().contains("Integer")) {
					ed.removeKey(key + id);
					ed.putIntSafe(key + id, archivePrefs.getInt(key, 0));
				} else if (defa.getClass().toString().contains("Boolean")) {
					ed.removeKey(key + id);
					ed.putBooleanSafe(key + id, archivePrefs.getBoolean(key, false));
				}
			} else {
				editor.removeKey(key + id);
			}
		}

		/**
		 * Copies a "piece_" long only when the archive has it, leaving local values for absent
		 * keys.
		 */
		private void copyPiece(SafePrefs arcPrefs, String key) {
			String pref = "piece_" + key;
			if (arcPrefs.contains(pref)) {
				SafeEditor ed = editor;
				ed.removeKey(pref);
				ed.putLongSafe(pref, arcPrefs.getLong(pref, 0L));
			}
		}

		@Override
        protected void onProgressUpdate(Integer... progress) {

			// A negative value carries the new maximum and resets the bar to 0.
			if(progress[0] < 0) {
				progressBar.setMax(-progress[0]);
			}
			progressBar.setProgress(progress[0] >= 0 ? progressBar.getMax() - progress[0] : 0);
			packListView.setText(log);
        }

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Clearing the reference means onBackPressed no longer cancels a finished task.
			importTask = null;

			if (pendingErrorRes != 0) {
				openGoPro(pendingErrorRes, false);
				finish();
				return;
			}
			if (isCancelled()) {
				finish();
				return;
			}
			try {
				// Setting handler5 switches back-press handling to dropping the delayed step
				// below.
				handler5 = new Handler();

				if (hasWear) {
					try {
						WearAppListActivity.activeInstance.finish();
					} catch (Exception e) { }
					try {
						SafePrefs appPrefs = SafePrefs.ofApp(appContext);
						// Given a value only if the app prefs lack this key, so an existing choice
						// is kept.
						if (!appPrefs.contains("cf_dimage")) {
							SafeEditor ed = appPrefs.edit();
							ed.removeKey("cf_dimage");
							ed.putIntSafe("cf_dimage", 3);
							ed.apply();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				handler5.postDelayed(new Runnable() {
					public void run() {
						if (importedFiles > 0) {
							startActivity(new Intent(appContext, WelcomeActivity.class).putExtra("go",
									hasWear ? R.id.nav_cloud_edit : (kind == 1) ? R.id.nav_cloud_list : R.id.nav_widget));
						}
						finish();
					}
				}, delayMs);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
