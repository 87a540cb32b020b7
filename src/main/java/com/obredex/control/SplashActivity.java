/*
 * Runs the app's startup sequence: onCreate starts a task that checks the app data version,
 * reporting conversion progress to the description text through the handler, and unpacks the
 * bundled collection if its folder is missing. The same task then looks for a location: one coarse
 * fix is requested on a thread with its own looper, and after ten seconds without one it falls
 * back to WtfLocationClient. The coordinates go to WtfApiClient for a city lookup. A city code
 * already known to WeatherModel leads straight to startMainActivity; a new one is added to the
 * cache, and the activity goes on when WeatherModel calls onForecastChanged. isLocationFound and
 * firstActivityLaunch are written from several threads and decide what onResume retries.
 */
package com.obredex.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.obredex.api.WtfApiClient;
import com.obredex.api.WtfLocationClient;
import com.obredex.model.WeatherModel;
import com.obredex.view.LoadingDialog;
import com.obredex.wtfweather.AppDataManager;
import com.obredex.wtfweather.AppFolderManager;
import com.obredex.wtfweather.AsyncRunnable;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements WeatherModel.OnWeatherDataChangeListener {

	private static final String TAG = SplashActivity.class.getSimpleName();

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * init task or the location thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Started once, from onCreate; onResume checks isComplete to decide whether it can go straight
	 * to the next screen.
	 */
	private InitDataOnSdCard initTask = new InitDataOnSdCard();

	/**
	 * Written by nowConverting and read by updateTextOnDescription when the posted runnable runs.
	 */
	private String textToUpdate = "";

	private AQuery aq;
	private TextView progressDescription;
	private WtfApiClient client;

	/**
	 * Set by either location callback before the city lookup; once it is true, neither
	 * initDataOnSdCard nor onResume starts another location search.
	 */
	private boolean isLocationFound = false;
	/**
	 * While true, onResume does not search for a location, because initDataOnSdCard does that on
	 * the first pass; a provider error sets it false so returning from the settings retries.
	 */
	private boolean firstActivityLaunch = true;

	/**
	 * Time in milliseconds given to the single fix request: 10 * 1000 = 10 000 ms, so 10 s.
	 */
	private static final int LOCATION_DELAY = 10 * 1000;

	/**
	 * Last coordinates passed to getCityName, kept so that the retry button on the network error
	 * can repeat the lookup.
	 */
	private Location location = null;
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "Location onStatusChanged");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "Location onProviderEnabled");
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "Location onProviderDisabled");
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "Location onLocationChanged");

			if (location != null) {

				isLocationFound = true;
				getCityName(location);

			} else {
				Log.d(TAG, "Get location is null");
			}
		}
	};

	/**
	 * Posted with runOnUiThread because getCityName can run on the location thread, where a toast
	 * and view changes can't be made directly.
	 */
	private Runnable showToast = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(),
					R.string.app_no_internet,
					Toast.LENGTH_LONG).show();
			showNetworkErrorBtns();
		}
	};

	private WtfLocationClient.WtfLocationClientListener locationReceivedCallback = new WtfLocationClient.WtfLocationClientListener() {

		@Override
		public void onLocationError() {
			Log.e(TAG, "Get last known location error");
			// As with the provider off: onResume looks for the location again when the user comes
			// back from the settings.
			firstActivityLaunch = false;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showLocationErrorBtns();
				}
			});
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				Log.d(TAG, "Last known location success");

				isLocationFound = true;
				getCityName(location);

			} else {
				Log.d(TAG, "Last known location is null");
				showLoadingDialog();
			}
		}
	};



	private WtfApiClient.WtfApiClientListener cityNameObtainedCallback = new WtfApiClient.WtfApiClientListener() {

		@Override
		public void onError(int resId) {
			Log.e(TAG, "Error when getting city name");
			showNetworkErrorBtns();
		}

		@Override
		public void onSuccess(Object object) {

			try {
				// A JSONException here shows the error buttons, whose retry asks again.
				JSONObject response = ((JSONObject)object).getJSONObject("location");

				// The "l" value is what WeatherModel uses to recognise a known location; a new one
				// is cached and the start waits for onForecastChanged, a known one starts at once.
				String lcode = response.getString("l");
				if(!WeatherModel.single().isLocationAlreadyExists(lcode)){
					WeatherModel.single().addLocationToCache(response.toString());
				} else {
					Log.d(TAG, "Starting main activity");
					handler.post(startMainActivity);
				}
				Log.d(TAG, response.toString());

			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
				showNetworkErrorBtns();
			}
		}
	};
	
	/**
	 * The "FirstLaunch" preference defaults to true, so the first run stores false and opens
	 * ModelChoiceActivity, and every later run opens MainActivity. It is posted through the
	 * handler so that onPause can cancel it with removeCallbacks.
	 */
	private Runnable startMainActivity = new Runnable() {
		public void run() {
			Log.d(TAG, "startMainActivity");
			SharedPreferences sp = getSharedPreferences("FirstLaunch", MODE_PRIVATE);
			if(sp.getBoolean("FirstLaunch", true)) {
				sp.edit().putBoolean("FirstLaunch", false).commit();

				startActivity(new Intent(getApplicationContext(), ModelChoiceActivity.class));
				finish();
			} else {
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				finish();
			}
		}
	};

	private VersionUpdateCallback callback = new VersionUpdateCallback() {
		// Only incremented, so each activity instance numbers its conversions from 1.
		int current = 0;

		@Override
		public void nowConverting(String name) {
			++current;
			// collectionsCount is set by OnCollectionCountRecieved, so that must come before
			// nowConverting for the total to be right, e.g. "(2/5)". Runs on the init task's
			// thread; the text is handed to the UI thread through the handler below.
			textToUpdate = "Converting " + name + " (" + current + "/" + collectionsCount + ")...";
			handler.post(updateTextOnDescription);
		}

		@Override
		public void OnCollectionCountRecieved(int count) {
			collectionsCount = count;
		}
	};

	/**
	 * Zero until OnCollectionCountRecieved reports the total.
	 */
	private int collectionsCount;
	
	
	/**
	 * Reads textToUpdate when it runs, so a later nowConverting may already have replaced the text
	 * it shows.
	 */
	public Runnable updateTextOnDescription=new Runnable(){
		public void run() {
			progressDescription.setText(textToUpdate);
		}
	};
	private LoadingDialog loadingDlg = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);
		setContentView(R.layout.ac_splash);

		client = new WtfApiClient(getApplicationContext());
		aq = new AQuery(this);

		progressDescription = aq.id(R.id.textDescription).getTextView();
		progressDescription.setTypeface(FontManager.single().AMERICAN_TYPEWRITER, Typeface.BOLD);
		aq.id(R.id.btn_retry).getTextView().setTypeface(FontManager.single().AMERICAN_TYPEWRITER, Typeface.BOLD);
		aq.id(R.id.btn_cancel).getTextView().setTypeface(FontManager.single().AMERICAN_TYPEWRITER, Typeface.BOLD);

		initTask.async(this);
	}




	/**
	 * The retry button repeats getCityName with the stored location; cancel closes the splash
	 * screen. Each call sets new click listeners over the old ones.
	 */
	private void showNetworkErrorBtns () {
		progressDescription.setVisibility(View.VISIBLE);
		progressDescription.setText(R.string.ls_error);

		aq.id(R.id.progress_bar).gone();
		aq.id(R.id.layout_error).visible();

		aq.id(R.id.btn_retry)
		.text(R.string.ls_retry)
		.clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideErrorBtns();
				getCityName(location);
			}
		});

		aq.id(R.id.btn_cancel)
		.clicked(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideErrorBtns();
				finish();
			}
		});
	}

	/**
	 * Relabels retry to open the system location settings; coming back triggers onResume, which
	 * searches again because firstActivityLaunch is false.
	 */
	private void showLocationErrorBtns () {
		progressDescription.setText(R.string.ls_error_location_provider);

		aq.id(R.id.progress_bar).gone();
		aq.id(R.id.layout_error).visible();
		aq.id(R.id.btn_retry)
		.text(R.string.ls_settings)
		.clicked(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideErrorBtns();
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});

		aq.id(R.id.btn_cancel)
		.clicked(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideErrorBtns();
				finish();
			}
		});

	}

	private void hideErrorBtns () {
		progressDescription.setText(R.string.ls_connecting_to_stylist);
		aq.id(R.id.progress_bar).visible();
		aq.id(R.id.layout_error).gone();
	}

	/**
	 * Uses its own looper thread so the location manager and the delayed fallback can deliver to
	 * it. With no enabled provider the thread only logs and ends, with no fallback and no error
	 * buttons.
	 */
	private void getCurrentLocation() {
		Log.d(TAG, "Get current location");
		final Thread t = new Thread(){
			public void run(){
				final LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				Looper.prepare();

				final Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				// Passing true limits the choice to enabled providers, so a provider that is
				// switched off is never requested.
				final String bestProvider = locationManager.getBestProvider(criteria, true);
				if (TextUtils.isEmpty(bestProvider)) {
					Log.e(TAG, "No location provider enabled");
				} else {
					Log.d(TAG, "Best enabled provider:" + bestProvider);
					// fall back to the last known location if no fix arrives in time
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// Runs on this thread's looper after LOCATION_DELAY, like the fix, so the
							// two never overlap; removeUpdates stops a late fix from also calling
							// getCityName. Then the looper is done.
							if (!isLocationFound) {
								locationManager.removeUpdates(locationListener);
								WtfLocationClient.getCurrentLocation(getApplicationContext(), locationReceivedCallback);
							}
							Looper.myLooper().quit();
						}
					}, LOCATION_DELAY);
					// Asks for one fix only, delivered to locationListener on this thread's
					// looper.
					locationManager.requestSingleUpdate(bestProvider, locationListener, Looper.myLooper());
					// Blocks this thread until the fallback above quits the looper.
					Looper.loop();
				}

			}
		};
		t.start();
	}
	
	/**
	 * Builds the query as "latitude,longitude", e.g. 52.5 and 13.4 give "52.5,13.4". It can run on
	 * the location thread, the looper thread or the UI thread through the retry button.
	 */
	private void getCityName (Location location) {
		this.location = location;		
		String strLoc = this.location.getLatitude() + "," + this.location.getLongitude();
        Log.d(TAG, strLoc);
        if(client.isNetworkAvailable()){
			client.getCityByLocation(strLoc, cityNameObtainedCallback);
		} else {
			runOnUiThread(showToast);
		}
	}




	protected void onDestroy() {
		super.onDestroy();
		// Reset
		firstActivityLaunch = true;

	}

	/**
	 * Cancels a pending start and stops the model callbacks while hidden; onResume registers again
	 * and posts the start once both steps are done.
	 */
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(startMainActivity);
		WeatherModel.single().removeDataChangeListener(this);
		hideLoadingDialog();

	}

	protected void onResume() {
		super.onResume();
		WeatherModel.single().addDataChangeListener(this);
		// Only after the first pass has failed to find a location, e.g. on return from the
		// location settings with the provider now on, does this search again.
		if(!firstActivityLaunch && !isLocationFound) {
			boolean isEnabled = WtfLocationClient.checkLocationProvider(this, null);
			if (!isEnabled) {
				firstActivityLaunch = false;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showLocationErrorBtns();
					}
				});
			} else {
				getCurrentLocation();
			}
		}
		// Covers a start that onPause cancelled: once the data task is done and a location is
		// found, resuming posts it again.
		if (initTask.isComplete() && isLocationFound) {
			handler.post(startMainActivity);
		}
	}

	/**
	 * Used by AppDataManager.checkVersion; OnCollectionCountRecieved has to come first for the
	 * "(n/total)" text to carry the right total.
	 */
	public interface VersionUpdateCallback {
		void nowConverting(String name);
		void OnCollectionCountRecieved(int count);
	}

	private class InitDataOnSdCard extends AsyncRunnable {

		@Override
		public void run() {
			// The version check runs before the data setup, so any conversion is done before
			// initDataOnSdCard looks for the bundled collection.
			AppDataManager.single().checkVersion(callback);
			initDataOnSdCard();

		}

	}

	private void initDataOnSdCard() {
		AppDataManager.single().initAppData();

		File file = new File(AppFolderManager.single().getAppDir().getAbsoluteFile(), "Basic Collection");
		// A failed unzip is only logged; the flow still goes on to the location step.
		if(!file.exists()) {
			Log.d(TAG, "Neutral Collection zipped in assets");
			try {
				AppDataManager.single().unzipAssetsAppData("Basic Collection.zip");
				Log.d(TAG, "Neutral Collection unzipped to SD card");
			} catch (IOException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}else {      
			handler.post(new Runnable(){
				public void run() {
					progressDescription.setVisibility(View.GONE);
				}		   
			});
			Log.d(TAG, "Neutral Collection already on SD card");
		}
		// Same provider check as onResume; an error sets firstActivityLaunch false so the settings
		// round trip can retry.
		if (!isLocationFound) {
			boolean isEnabled = WtfLocationClient.checkLocationProvider(this, null);
			if (!isEnabled) {
				firstActivityLaunch = false;			
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showLocationErrorBtns();						
					}
				});
			} else {
				getCurrentLocation();
			}
		} else {
			handler.post(startMainActivity);
		}
	}

	
	@Override
	public void onForecastChanged() {
		handler.post(startMainActivity);
	}

	@Override
	public void onCurrentLocationChanged() {
		Log.d(TAG, "onCurrentLocationChanged");
		showLoadingDialog();
	}
	
	private void showLoadingDialog() {
		// Each call makes a new dialog and keeps only the newest in loadingDlg, which is the one
		// hideLoadingDialog dismisses.
		loadingDlg = new LoadingDialog(this, C.NEW_CURRENT_FORECAST_SCENARIO, R.string.ls_connecting_to_stylist);
		loadingDlg.show();
		Log.d(TAG, "Showing dialog: " + loadingDlg);
	}

	public void hideLoadingDialog() {
		// Does nothing unless the dialog is showing; the reference is cleared after dismissal.
		if(loadingDlg != null && loadingDlg.isShowing()){
			Log.d(TAG, "Cancelling dialog: " + loadingDlg);
			loadingDlg.dismiss();
			loadingDlg = null;
		}
	}
}
