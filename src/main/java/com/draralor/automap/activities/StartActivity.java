/*
 * Startup screen that classifies the screen size, obtains external-storage write access, tidies
 * the app's storage folder and then routes the user. onCreate stores the size class in Prefs and
 * checks the permission. Once it is granted, the folders are updated and openLoginOrMainActivity
 * is called; the grant may come at once, from the prompt, or on return from system settings in
 * onResume. That method logs in with a profile passed as the newProfile extra, logs in with the
 * saved current profile when online, or opens the login screen. A borderless progress dialog
 * covers login attempts and is closed on stop and destroy.
 */
package com.draralor.automap.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.LoginListener;
import com.draralor.automap.R;
import com.draralor.automap.User;
import com.draralor.automap.models.LoginData;
import com.draralor.automap.network.NetworkUtil;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class StartActivity extends BaseActivity {

	private static final String LOG_TAG = "StartActivity";
	public static final int EXTERNAL_STORAGE_PERMISSION = 81;
	public ProgressDialog progress;
	private AlertDialog mEnableMemoryUsageInSettingsDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AutomapApplication.RECREATED_WITH_PROCESS = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		// Both preference helpers get the application context before setScreenDpi and the storage
		// path use them.
		Prefs.setContext(getApplicationContext());
		ProfilePrefs.setContext(getApplicationContext());

		dismissCustomDialog();

		setScreenDpi();

		//Если есть разрешение на запись во внешнюю память, то обновляем информацию об этой памяти:
		checkExternalStoragePermissions();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent must come first because openLoginOrMainActivity and changeProfile read
		// newProfile from getIntent(). Without it they would see the old intent.
		setIntent(intent);
		openLoginOrMainActivity();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
						@NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			// Only one permission is requested under this code, so grantResults[0] is its whole
			// outcome.
			case EXTERNAL_STORAGE_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
					explainExternalStoragePermission();
				} else {
					updateExternalDirs();
					openLoginOrMainActivity();
				}
				break;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A dialog is only kept when the user was sent to system settings; on return with the
		// permission granted it is closed and the start goes on.
		if(mEnableMemoryUsageInSettingsDialog != null && ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			mEnableMemoryUsageInSettingsDialog.cancel();
			mEnableMemoryUsageInSettingsDialog = null;
			updateExternalDirs();
			openLoginOrMainActivity();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the progress dialog so its window is not left attached to an activity that is no
		// longer shown.
		dismissCustomDialog();
	}

	@Override
	protected void onDestroy() {
		dismissCustomDialog();
		super.onDestroy();
	}

	private void dismissCustomDialog(){
		if(progress != null) {
			progress.dismiss();
		}
	}

	private void showCustomDialog(){
		// Each call builds a new dialog and keeps it in progress, where dismissCustomDialog can
		// reach it.
		progress = new ProgressDialog(StartActivity.this);
		progress.setCanceledOnTouchOutside(false);
		progress.setIndeterminate(true);
		// Transparent background and zero dim leave only the custom layout visible over the
		// screen.
		progress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		progress.getWindow().setDimAmount(0);
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(  DialogInterface dialog,  int keyCode,  KeyEvent event) {
				// Returning true consumes Back, so Back cannot close the dialog; other keys pass
				// through.
				return (keyCode == KeyEvent.KEYCODE_BACK);
			}
		});
		progress.show();
		// Setting the layout after show() replaces the default progress content with the app's
		// own.
		progress.setContentView(R.layout.progress_dialog);
	}

	private void openLoginOrMainActivity(){

		// The newProfile extra wins over connectivity: offline with that extra still attempts
		// changeProfile's login.
		boolean online = NetworkUtil.isOnline();
		if(getIntent().hasExtra("newProfile")){
			changeProfile();
		}
		else if(online){
			startApp();
		}
		else{
			startLoginActivity();
		}
	}

	/**
	 * Returns true at the first profile whose server, passed through Utils.withoutUrlScheme,
	 * equals the folder name. An empty list gives false for every name.
	 */
	private static boolean haveProfileWithServer(List<ProfileInfo> profileInfoList, final String serverName) {
		for (ProfileInfo profileInfo : profileInfoList)
		{
			if(Utils.withoutUrlScheme(profileInfo.getServer()).equals(serverName))
				return true;
		}
		return false;
	}

	private void changeProfile(){
		showCustomDialog();
		ProfileInfo newProfile =  (ProfileInfo) getIntent().getSerializableExtra("newProfile");
		// onSuccess does nothing here, so on success the dialog stays until the activity stops; on
		// failure this screen finishes.
		User.getInstance().login(newProfile.getServer(), new LoginData(newProfile.getLogin(), newProfile.getPassword()), this, new LoginListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure() {
				finish();
			}

		});
	}

	private void startApp(){
		ProfileInfo prof = ProfilePrefs.getCurrentProfile();

		// With an empty saved login no network login is attempted and the login screen opens.
		if(prof.getLogin().isEmpty()){
			startLoginActivity();
		}
		else{
			showCustomDialog();
			User.getInstance().login(prof.getServer(), new LoginData(prof.getLogin(), prof.getPassword()), this, new LoginListener() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onFailure() {
					// A failed automatic login logs the user out, using the base context rather
					// than this activity.
					User.getInstance().logout(getBaseContext());
				}

			});
		}
	}

	private void startLoginActivity(){
		LoginActivity_.intent(StartActivity.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
		// Finishing here keeps Back from returning to the start screen.
		finish();
	}

	/**
	 * Если есть разрешение на запись во внешнюю память, то обновляем информацию об этой памяти.
	 */
	private void checkExternalStoragePermissions() {

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The answer arrives later in onRequestPermissionsResult under
			// EXTERNAL_STORAGE_PERMISSION, and routing waits for it.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					EXTERNAL_STORAGE_PERMISSION);
		} else {
			updateExternalDirs();
			openLoginOrMainActivity();
		}
	}

	/**
	 * Объясняет пользователю зачем нужно разрешение на запись во внешнюю память.
	 */
	private void explainExternalStoragePermission() {

		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityCompat.requestPermissions(StartActivity.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						EXTERNAL_STORAGE_PERMISSION);
			}
		};
		DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.permission_denied);

		// When the system will still show the prompt, the user may retry or quit. Otherwise the
		// prompt is no longer offered and access must be granted in system settings.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			alertDialogBuilder.setMessage(getString(R.string.external_storage_permission_explanation));
			alertDialogBuilder.setPositiveButton(R.string.permit, retryListener);
			alertDialogBuilder.setNegativeButton(R.string.quit, quitListener);
			alertDialogBuilder.show().setCanceledOnTouchOutside(false);
		} else {
			alertDialogBuilder.setMessage(getString(R.string.external_storage_permission_through_settings));
			alertDialogBuilder.setPositiveButton(R.string.quit, quitListener);
			alertDialogBuilder.setCancelable(false);
			// Kept in the field so onResume can close it and continue after a grant in settings.
			// It cannot be cancelled, so only Quit or that grant ends it.
			mEnableMemoryUsageInSettingsDialog = alertDialogBuilder.show();
			mEnableMemoryUsageInSettingsDialog.setCanceledOnTouchOutside(false);
		}
	}

	private void updateExternalDirs() {
		// The root folder is prepared synchronously; the version-based cleanup then runs in the
		// background with this package's version code.
		checkRootFolder();

		try {
			final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				new UpdateExternalDirsTask().execute(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the app's own package info cannot be read, the error is logged and the cleanup is
			// skipped for this start.
			Crashlytics.logException( e );
		}
	}

	/**
	 * Создает основную папку по указанному пути, если она еще не создана и добавляет файл .nomedia, скрывающий
	 * содержимое папки от галереи и других программ чтения контента.
	 */
	private void checkRootFolder() {
		final File rootFolder = new File(AutomapApplication.ROOT_FOLDER_PATH);
		// The mkdirs result is ignored; if the folder cannot be made, createNewFile throws
		// IOException, which is only printed.
		rootFolder.mkdirs();
		final File noMediaFile = new File(rootFolder, ".nomedia");
		if (!noMediaFile.exists()) {
			try {
				noMediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static, so the task holds no reference to the activity while it runs.
	 */
	private static class UpdateExternalDirsTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {

			//Обновление, если последние изменения были для версии ниже 8.
			if (Prefs.getLastChangesVersionCode() < 8) {

				// The cleanup runs only while the stored last-changes version is below 8.
				final List<ProfileInfo> profileInfoList = ProfilePrefs.getProfiles();

				final File rootFolder = new File(AutomapApplication.ROOT_FOLDER_PATH);
				if (rootFolder.exists()) {
					//В корневой папке удаляем folders, которые соответствуют несуществующим профилям.
					for (String folderName : rootFolder.list()) {
						final File folder = new File(rootFolder + "/" + folderName);
						// Plain files stay, and only directories matching no profile server are
						// removed, contents included.
						if(folder.isDirectory() && !haveProfileWithServer(profileInfoList, folderName)) {
							Utils.deleteDirectory(folder);
						}
					}
				}

				//Удаление папки Geo4Me.
				final String geo4MePath = Environment.getExternalStorageDirectory().getPath() + "/osmdroid/tiles/Geo4Me";
				final File geo4MeFolder = new File(geo4MePath);
				if(geo4MeFolder.exists()){
					Utils.deleteDirectory(geo4MeFolder);
				}
				// Recording the current version code marks the cleanup done, so it runs again only
				// if that code is itself below 8.
				Prefs.setLastChangesVersionCode(params[0]);
			}
			return null;
		}
	}

	private void setScreenDpi() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int DENSITY = metrics.densityDpi;

		Configuration config = getResources().getConfiguration();
		// The mask keeps just the size bits of screenLayout: SMALL 1, NORMAL 2, LARGE 3, XLARGE 4.
		int SCREENLAYOUT = (config.screenLayout & (Configuration.SCREENLAYOUT_SIZE_MASK));

		// Density checks go from highest down, each applying only while the class is still at most
		// XLARGE, so the first match wins. A NORMAL screen at 480 dpi becomes XLARGE+2 and skips
		// the next two checks; at 420 dpi it becomes XLARGE+1; at 320 dpi it becomes XLARGE.
		if ((SCREENLAYOUT <= Configuration.SCREENLAYOUT_SIZE_XLARGE) && (DENSITY >= DisplayMetrics.DENSITY_XXHIGH))
			SCREENLAYOUT = Configuration.SCREENLAYOUT_SIZE_XLARGE + 2;

		if ((SCREENLAYOUT <= Configuration.SCREENLAYOUT_SIZE_XLARGE) && (DENSITY >= DisplayMetrics.DENSITY_400))
			SCREENLAYOUT = Configuration.SCREENLAYOUT_SIZE_XLARGE + 1;

		if ((SCREENLAYOUT <= Configuration.SCREENLAYOUT_SIZE_LARGE) && (DENSITY >= DisplayMetrics.DENSITY_XHIGH))
			SCREENLAYOUT = Configuration.SCREENLAYOUT_SIZE_XLARGE;

		// 160 dpi or less gives SMALL whatever the screen class. Otherwise an unraised NORMAL, or
		// any density up to 240, gives NORMAL. For example, LARGE at 240 dpi passes the three
		// checks unchanged and ends NORMAL.
		if(DENSITY <= DisplayMetrics.DENSITY_MEDIUM) {
			SCREENLAYOUT = Configuration.SCREENLAYOUT_SIZE_SMALL;
		}
		else if (SCREENLAYOUT == Configuration.SCREENLAYOUT_SIZE_NORMAL || (DENSITY <= DisplayMetrics.DENSITY_HIGH)) {
			SCREENLAYOUT = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		}

		// The stored value is a Configuration size constant or XLARGE+1 or XLARGE+2.
		Prefs.setScreenSize(SCREENLAYOUT);
	}
}
