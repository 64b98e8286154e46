/*
 * Lists the activities that answer the shortcut-creation intent, lets the user pick one, and
 * returns the shortcut it makes as this activity's result. The list is queried on a background
 * task, and until it finishes resolveInfos is null, the adapter shows no rows and a centered
 * progress bar is displayed. Tapping a row starts that activity for request 713. onActivityResult
 * turns the returned shortcut intent into a Base64 "intent64" extra and adds a bitmap icon when
 * only an icon resource was given.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

import java.util.List;

public class PickShortcut extends androidx.appcompat.app.AppCompatActivity
{
	/**
	 * Set in the background task; rows bind only after the list arrives, so it is assigned before
	 * the adapter uses it.
	 */
	public PackageManager packageManager;
	private List<ResolveInfo> resolveInfos = null;
	private ShortcutAdapter shortcutAdapter;
	private ProgressBar progressBar;
	protected SafePrefs prefs;

	private class LoadShortcutsTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] objects)
		{
			packageManager = getPackageManager();
			return packageManager.queryIntentActivities(new Intent("android.intent.action.CREATE_SHORTCUT"), 0);
		}

		@Override
		protected void onPostExecute(Object o)
		{
			super.onPostExecute(o);
			// Runs on the main thread: swaps in the list, refreshes the adapter and removes the
			// progress bar.
			resolveInfos = (List<ResolveInfo>) o;
			shortcutAdapter.notifyDataSetChanged();

			((ViewGroup)progressBar.getParent()).removeView(progressBar);
		}
	}


	private class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.RowHolder>
	{
		public class RowHolder extends RecyclerView.ViewHolder
		{
			ImageView iconView;
			TextView labelView;
			TextView nameView;

			public RowHolder(View v)
			{
				super(v);
				nameView = (TextView) v.findViewById(R.id.app);
				labelView = (TextView) v.findViewById(R.id.act);
				iconView = (ImageView) v.findViewById(R.id.icon);
			}
		}

		/**
		 * One listener serves all rows; each row container carries its list position as its tag.
		 */
		private View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int k = (int) v.getTag();
				Intent launchIntent = new Intent();
				launchIntent.setAction(android.content.Intent.ACTION_CREATE_SHORTCUT);
				launchIntent.setPackage(resolveInfos.get(k).activityInfo.packageName);
				launchIntent.setComponent(new ComponentName(resolveInfos.get(k).activityInfo.packageName, resolveInfos.get(k).activityInfo.name));
				try
				{
					// 713 is the code onActivityResult checks; a launch failure is only printed.
					startActivityForResult(launchIntent, 713);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};

		@Override
		public void onBindViewHolder(PickShortcut.ShortcutAdapter.RowHolder holder, int position)
		{
			try
			{
				// If the package cannot be found, the app name line is left empty.
				holder.nameView.setText(packageManager.getApplicationLabel(packageManager.getApplicationInfo(resolveInfos.get(position).activityInfo.packageName, 0)));
			}
			catch (PackageManager.NameNotFoundException e)
			{
				holder.nameView.setText(null);
			}
			holder.labelView.setText(resolveInfos.get(position).activityInfo.loadLabel(packageManager));
			holder.iconView.setImageDrawable(resolveInfos.get(position).activityInfo.loadIcon(packageManager));

			ViewGroup parent = (ViewGroup) holder.nameView.getParent();
			parent.setTag(position);
			parent.setOnClickListener(clickListener);
		}

		@Override
		public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shortcut_list_row, parent, false));
		}

		@Override
		public int getItemCount()
		{
			return resolveInfos == null? 0 : resolveInfos.size();
		}
	}


	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		prefs = SafePrefs.ofDefault(this);

		RecyclerView rv = new RecyclerView(this);
		androidx.recyclerview.widget.DividerItemDecoration dividerItemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
		rv.addItemDecoration(dividerItemDecoration);

		rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

		shortcutAdapter = new ShortcutAdapter();
		rv.setAdapter(shortcutAdapter);
		addContentView(rv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		addContentView(progressBar = new ProgressBar(this), lp);

		new LoadShortcutsTask().executeOnExecutor(BubbleHelper.getAsyncExecutor(prefs));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 713)
		{
			if (resultCode == RESULT_OK)
			{
				try
				{
					// Without a direct intent, API 26 and up read it from the pin request's
					// ShortcutInfo, falling back to its first intent, and take its short label as
					// the name.
					Intent in = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
					if (in == null)
					{
						if (Build.VERSION.SDK_INT >= 26)
						{
							LauncherApps.PinItemRequest request = data.getParcelableExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST);
							in = request.getShortcutInfo().getIntent();
							if ((in == null) && (request.getShortcutInfo().getIntents() != null) && (request.getShortcutInfo().getIntents().length > 0))
								in = request.getShortcutInfo().getIntents()[0];
							data.putExtra(Intent.EXTRA_SHORTCUT_NAME, request.getShortcutInfo().getShortLabel().toString());
						}
						else
						{
							Toast.makeText(this, R.string.open_error, Toast.LENGTH_SHORT).show();
							return;
						}
					}

					// The intent is flattened to Parcel bytes and stored as URL-safe Base64
					// without padding or line breaks, replacing the Parcelable extra.
					Parcel p = Parcel.obtain();
					in.writeToParcel(p, 0);
					byte b[] = p.marshall();
					p.recycle();
					data.removeExtra(Intent.EXTRA_SHORTCUT_INTENT);
					data.putExtra("intent64", Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
					// An icon resource is loaded from its package; if BitmapFactory cannot decode
					// it, as with a non-bitmap drawable, WearSync.toBitmap converts the drawable
					// instead. A failure leaves the result without an icon.
					if (data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) == null)
					{
						try
						{
							Intent.ShortcutIconResource sir = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
							if (sir != null)
							{
								Resources resources = packageManager.getResourcesForApplication(sir.packageName);
								int id = resources.getIdentifier(sir.resourceName, null, null);

								if (id != 0)
								{
									Bitmap bm = BitmapFactory.decodeResource(resources, id);
									if (bm == null)
									{
										bm = WearSync.toBitmap(androidx.core.content.res.ResourcesCompat.getDrawable(resources, id , null));
									}
									data.putExtra(Intent.EXTRA_SHORTCUT_ICON, bm);
								}
							}
						}
						catch (Exception ce)
						{
							ce.printStackTrace();
						}
					}

					setResult(RESULT_OK, data);
					finish();
					return;
				}
				catch (Exception e)
				{
					// Any other failure shows the error with the exception message and falls
					// through without setting a result.
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.open_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}



}
