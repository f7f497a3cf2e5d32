/*
 * Hands image picking to a gallery app and routes the picked file path according to the mode named
 * in the launching intent. show() reads the extras into four mode flags and then
 * enterSystemGallery launches the first system app that handles an image GET_CONTENT request; if
 * no such app exists, it offers a chooser of the apps that do. onActivityResult turns the returned
 * content URI into a file path through the MediaStore DATA column. It then either returns that
 * path to the caller, opens ViewPhotoActivity, or opens PhotoMutiUploadActivity with every
 * selected path. Cancel and failure paths leave through finish() when Global.firstLoginClient is
 * set, otherwise through ActivityManager.back(null).
 */
package com.ct.ipaipai.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.global.Global;

import java.util.List;

public class LocalAlbumActivity extends BaseActivity {
	/**
	 * Mode flags; after show() runs, at most one of the four is true.
	 */
	private boolean mForUpload;
	private boolean mForActivity;
	/**
	 * -100 when the intent has no categoryId; it is passed through unchanged to the upload screen.
	 */
	private int categoryId = -100;
	private boolean mForEditInfo;
	private boolean mForStory;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 用于再一次选图
		setIntent(intent);
		show();
	}

	// 按intent的用途打开系统图库
	private void show() {
		mForUpload = getIntent().getBooleanExtra("upload", false);
		mForActivity = getIntent().getBooleanExtra("activity", false);
		categoryId = getIntent().getIntExtra("categoryId", -100);
		mForEditInfo=getIntent().getBooleanExtra("edit_info", false);
		mForStory=getIntent().getBooleanExtra("story", false);
	
		// Each later true flag clears the others, so precedence runs story over activity over
		// upload over edit_info; for example, upload plus story leaves only mForStory set.
		if(mForEditInfo){
			
			mForActivity=false;
			mForUpload=false;
			mForStory=false;
			
		}
		if(mForUpload){
			mForActivity=false;
			mForEditInfo=false;
			mForStory=false;
		}
		
		if(mForActivity){
			mForEditInfo=false;
			mForUpload=false;
			mForStory=false;
		}
		if(mForStory){
			mForEditInfo=false;
			mForUpload=false;
			mForActivity=false;
		}
		enterSystemGallery();
	}

	private void enterSystemGallery() {
		boolean bFindSystemGallery = false;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Every activity that can return an openable image for a GET_CONTENT request.
		final List<ResolveInfo> allApps = this.getPackageManager().queryIntentActivities(intent, 0);
		for (int i = 0; i < allApps.size(); ++i) {
			final ResolveInfo rInfo = allApps.get(i);
			// Only apps carrying FLAG_SYSTEM are used; the first one found is launched and the
			// method returns, so at most one gallery is started.
			int flags = rInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM;
			if (flags == 0)
				continue;

			bFindSystemGallery = true;
			final ComponentName comp = new ComponentName(rInfo.activityInfo.packageName, rInfo.activityInfo.name);
			final Intent intent1 = new Intent();
			intent1.setComponent(comp);
			// With a mode set, the gallery is asked to pick an image without inline data, and
			// multiple selection is allowed only for upload; with no mode, the app's MAIN entry is
			// simply opened.
			if (mForActivity||mForEditInfo||mForUpload||mForStory) {
				intent1.putExtra("return-data", false);
				intent1.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mForUpload);
				intent1.setType("image/*");
				intent1.setAction(Intent.ACTION_GET_CONTENT);
			} else {
				intent1.setAction(Intent.ACTION_MAIN);
				intent1.setFlags(rInfo.activityInfo.flags);
			}

			// Request code 0; onActivityResult does not check the code.
			startActivityForResult(intent1, 0);
			return;
		}

		// Reached only when no system app matched, so the chooser lists only non-system handlers;
		// an empty list gives a dialog with no rows.
		if (!bFindSystemGallery) {
			class AppsAdapter extends BaseAdapter {

				@Override
				public int getCount() {
					return allApps.size();
				}

				@Override
				public Object getItem(int arg0) {
					// Placeholders; the click handler indexes allApps directly by row position
					// instead of calling getItem.
					return null;
				}

				@Override
				public long getItemId(int arg0) {
					return 0;
				}

				@Override
				public View getView(int position, View contentView, ViewGroup arg2) {

					View view = contentView;
					// A recycled row view is reused; a new one is inflated only when none is
					// passed in.
					if (view == null) {
						view = getLayoutInflater().inflate(R.layout.app_item, null);
					}
					ApplicationInfo ai = (allApps.get(position)).activityInfo.applicationInfo;
					ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
					TextView appName = (TextView) view.findViewById(R.id.app_name);
					appIcon.setImageDrawable(getPackageManager().getApplicationIcon(ai));
					appName.setText(getPackageManager().getApplicationLabel(ai));
					return view;
				}
			}

			AppsAdapter adapter = new AppsAdapter();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.choose_crop_app).setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialoginterface, int i) {
					dialoginterface.dismiss();
					final ResolveInfo rInfo = allApps.get(i);
					final ComponentName comp = new ComponentName(rInfo.activityInfo.packageName, rInfo.activityInfo.name);
					final Intent intent = new Intent();
					intent.setComponent(comp);
					// Unlike the system-gallery path, this intent sets neither the image MIME type
					// nor multiple selection.
					if (mForActivity||mForEditInfo||mForUpload||mForStory) {
						intent.putExtra("return-data", false);
						intent.setAction(Intent.ACTION_GET_CONTENT);
					}

					startActivityForResult(intent, 0);

				}
			}).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back closes the chooser and leaves the screen by the same route as a
					// cancelled pick; returning false leaves the key unconsumed.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						if (Global.firstLoginClient) {
							finish();
						} else {
							ActivityManager.back(null);
						}
					}
					return false;
				}
			});
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed pick leaves this screen at once; nothing is routed.
		if (resultCode != RESULT_OK) {
			if (Global.firstLoginClient) {
				finish();
			} else {
				ActivityManager.back(null);
			}
			return;
		}

if(data!=null){
		// 多选的图片在ClipData中
		ClipData clip = data.getClipData();
		// Multiple selection returns its images in ClipData; for example, three picked images give
		// a clip of three, and its first item is resolved here.
		Uri imgUri = clip != null ? clip.getItemAt(0).getUri() : data.getData();
		String[] proj = { MediaStore.Images.Media.DATA };

		// The DATA column holds the file path; a null cursor or one with no rows takes the else
		// branch below and leaves.
		Cursor cursor = managedQuery(imgUri, proj, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			String image_path = cursor.getString(column_index);

			Bundle bundle = null;
			// Edit-info mode hands the path back, through setResult on first login or otherwise
			// through ActivityManager.back with the bundle.
			if (mForEditInfo) {
				bundle = new Bundle();
				bundle.putString("image_path", image_path);

				if (Global.firstLoginClient) {
					Intent intent = new Intent();
					intent.putExtras(bundle);

					setResult(RESULT_OK, intent);
					finish();
				} else {
					ActivityManager.back(bundle);
				}
			}
			
			// Activity and story modes both pass the path as "url"; they differ only in which
			// boolean extra is set.
			if(mForActivity){
				Intent intent = new Intent(this, ViewPhotoActivity.class);
				
				intent.putExtra("activity", mForActivity);
				intent.putExtra("url", image_path);
				startActivity(intent);
				ActivityManager.back(null);
			}
			
			if(mForStory){
				Intent intent = new Intent(this, ViewPhotoActivity.class);
				
				intent.putExtra("story", mForStory);
				intent.putExtra("url", image_path);
				startActivity(intent);
				ActivityManager.back(null);
			}
			
			if (mForUpload) {
				Intent intent = new Intent(this, PhotoMutiUploadActivity.class);

				bundle = new Bundle();
				// One slot per clip item, or one when there is no clip; for three items, slot 0
				// takes the path already read and slots 1 and 2 are queried in the loop.
				String[] photo_paths = new String[clip != null ? clip.getItemCount() : 1];
				photo_paths[0] = image_path;
				for (int i = 1; i < photo_paths.length; i++) {
					// The projection is the same, so the column index read from the first cursor
					// also applies to these cursors.
					Cursor c = managedQuery(clip.getItemAt(i).getUri(), proj, null, null, null);
					c.moveToFirst();
					photo_paths[i] = c.getString(column_index);
				}
				bundle.putStringArray("photo_paths", photo_paths);
				// The count always equals the array length.
				bundle.putInt("photo_count", photo_paths.length);

				intent.putExtra("categoryId", categoryId);
				intent.putExtras(bundle);
				startActivity(intent);
				ActivityManager.back(null);
			}
			
		} else {
			// The URI resolved to no row, so there is no path to route.
			if (Global.firstLoginClient) {
				finish();
			} else {
				ActivityManager.back(null);
			}
		}} else {
	// A successful result with no data intent is treated like a cancel.
	if (Global.firstLoginClient) {
		finish();
	} else {
		ActivityManager.back(null);
	}
}
	}
}
