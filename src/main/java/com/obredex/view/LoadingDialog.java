/*
 * Shows a full-screen loading dialog that runs one of several loading scenarios, chosen by the
 * scenario code given to the constructor, and closes itself when that work finishes.
 * performScenario runs from onCreate and again after each retry animation. It starts a chain of
 * WtfApiClient or location requests, and the listener fields store each result in WeatherModel or
 * CollectionsModel and start the next step. Forecast results go to SampleAndMergePicturesRunnable,
 * whose merge callback posts through the shared handler to close the dialog or, for the
 * collection-and-forecast scenario, reload the forecast once. Request errors swap the progress
 * view for error buttons, and dismiss slides the view out before the real Dialog dismissal.
 */
package com.obredex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.obredex.api.WtfApiClient;
import com.obredex.api.WtfApiClient.WtfApiClientListener;
import com.obredex.api.WtfApiClient.WtfApiSubClientListener;
import com.obredex.api.WtfLocationClient;
import com.obredex.api.WtfLocationClient.WtfLocationClientListener;
import com.obredex.model.CollectionsModel;
import com.obredex.model.WeatherModel;
import com.obredex.objects.Clothing;
import com.obredex.objects.Forecast;
import com.obredex.objects.ServerForecastResponse;
import com.obredex.objects.ServerPriceResponse;
import com.obredex.wtfweather.AppDataManager;
import com.obredex.wtfweather.AppFolderManager;
import com.obredex.wtfweather.AsyncRunnable;
import com.obredex.wtfweather.BitmapProcessRunnable;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingDialog extends Dialog {

	private static final String TAG = "LoadingDialog";
	/**
	 * Called from dismiss just before the closing animation starts, and only when the dialog is
	 * really closing rather than retrying.
	 */
	public interface OnDismissStartListener{
		void onDismissStart();
	}
	private AQuery aq;
	private View root;
	private Context context;
	private FontManager fm;
	private WtfApiClient client;
	/**
	 * Selects the branch in performScenario and is checked by dismiss and onBitmapMerged; it
	 * becomes -1 after the first merge of the collection-and-forecast scenario.
	 */
	private int scenario;
	/**
	 * String resource id shown as the status text when the dialog is created.
	 */
	private int titleMsg;
	/**
	 * Bound to the thread that constructs the dialog; callbacks post error buttons, dismissals and
	 * follow-up requests through it.
	 */
	private Handler handler = new Handler();
	private OnDismissStartListener onDismissStartListener;
	/**
	 * Counts the archives still to be downloaded or unpacked, plus one while they are being asked
	 * for; the dialog closes only when it falls back to zero.
	 */
	private final AtomicInteger zipThreadCounter = new AtomicInteger();

	/**
	 * Receives each downloaded archive File, or an existing one passed in directly by
	 * downloadArchiveIfNeeded(Clothing), and unpacks it through an AsyncRunnable.
	 */
	WtfApiClient.WtfApiClientListener clothingDownloadListener = new WtfApiClientListener() {

		@Override
		public void onSuccess(Object result) {
			final File f = (File) result;
			
			AsyncRunnable r = new AsyncRunnable() {
				
				@Override
				public void run() {
					// The archive was counted when it was asked for; the last one to be unpacked
					// closes the dialog, and a failed unpack leaves it showing the error buttons.
					if (prepareClothing(f.getName()) && zipThreadCounter.decrementAndGet() == 0) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								dismiss();
							}
						});
						
					}
				}
			};
			r.async(getContext());
		}

		@Override
		public void onError(int status) {
			Log.d(TAG, "Error when downloading clothing. Status code: "
					+ String.valueOf(status));
			// A failed download never decrements zipThreadCounter, so later successful unpacks of
			// other archives do not bring it to zero and close the dialog.
			showErrorBtns();
		}
	};

	/**
	 * Second step of the current-location scenario: it turns the city lookup response into a
	 * location code, caching the location object once per code.
	 */
	private WtfApiClientListener cityNameObtainedCallback = new WtfApiClientListener() {

		@Override
		public void onSuccess(Object result) {

			try {
				JSONObject response = ((JSONObject) result)
						.getJSONObject("location");
				String lcode = response.getString("l");
				if (!WeatherModel.single().isLocationAlreadyExists(lcode)) {
					WeatherModel.single()
							.addLocationToCache(response.toString());
				}
				Log.i(TAG, response.toString());
				// The forecast request is sent only after the city lookup has parsed; a JSON error
				// shows the error buttons.
				client.getThreeDaysForecast(lcode, forecastObtainedCallback);
			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
				showErrorBtns();
			}

		}

		@Override
		public void onError(int status) {
			Log.e(TAG, "Error when getting city name");
			showErrorBtns();
		}
	};

	/**
	 * Shared by the current-location and city-change scenarios and by the reload after a
	 * collection merge. It stores the raw forecast text, reads back the parsed list and starts the
	 * picture merge for the current collection path.
	 */
	private WtfApiClientListener forecastObtainedCallback = new WtfApiClientListener() {

		@Override
		public void onSuccess(Object result) {
			Log.d(TAG + 11111111, result.toString());
			WeatherModel.single().setForecast(result.toString());
			List<ServerForecastResponse> forecast = WeatherModel.single()
					.getForecast();
			// The parsed list must hold an entry at Forecast.NOW for this line to succeed.
			Log.d(TAG + 11, forecast.get(Forecast.NOW).forecast.fcttext);
			String currentCollectionPath = CollectionsModel.single()
					.getCurrentCollectionPath();
			Log.d(TAG, "Current collection path :" + currentCollectionPath);
			SampleAndMergePicturesRunnable runnable = new SampleAndMergePicturesRunnable(
					forecast, currentCollectionPath);

			// Whether the dialog closes is decided by the merge callback, not by this listener.
			runnable.async(context);

		}

		@Override
		public void onError(int status) {
			Log.e(TAG, "Error when getting forecast");
			showErrorBtns();
		}
	};

	/**
	 * Stores the price list, then for each entry fetches its two tag images and requests its
	 * retail data.
	 */
	private WtfApiClientListener priceObtainedCallback = new WtfApiClientListener() {

		@Override
		public void onSuccess(Object result) {

			WeatherModel.single().setPrice(result.toString());
			List<ServerPriceResponse> price = WeatherModel.single().getPrice();

			for (final ServerPriceResponse pr : price) {

				class GalTagTask extends AsyncTask<Object, Object, Void> {

					@Override
					protected Void doInBackground(Object... params) {
						// Tags are keyed by clothing id and price id: clothing 7 with price 42
						// gives f_7_42 here and m_7_42 in GuyTagTask.
						final String tag = "f_" + pr.price.clothing_id + "_"
								+ pr.price.id;
						// A tag is fetched only when none is stored or the stored one is empty, so
						// tags already saved are not downloaded again.
						if (WeatherModel.single().getPriceTag(tag) == null
								|| WeatherModel.single().getPriceTag(tag)
										.equals("")) {
							aq.ajax(pr.price.f_img_android, byte[].class,
									new AjaxCallback<byte[]>() {
										@Override
										public void callback(String url,
												byte[] object, AjaxStatus status) {
											// The bytes are stored as text using the platform
											// default charset. A failed request delivers null
											// bytes and leaves the tag to be fetched again.
											if (object != null) {
												String svgString = new String(
														object);

												WeatherModel.single().setPriceTag(
														tag, svgString);
											}
										};
									});
						}
						return null;
					}
				}
				// Each loop pass creates and starts new tasks, and each task captures that pass's
				// pr.
				new GalTagTask().execute();

				class GuyTagTask extends AsyncTask<Object, Object, Void> {

					@Override
					protected Void doInBackground(Object... params) {
						final String tag = "m_" + pr.price.clothing_id + "_"
								+ pr.price.id;
						if (WeatherModel.single().getPriceTag(tag) == null
								|| WeatherModel.single().getPriceTag(tag)
										.equals("")) {
							aq.ajax(pr.price.m_img_android, byte[].class,
									new AjaxCallback<byte[]>() {
										@Override
										public void callback(String url,
												byte[] object, AjaxStatus status) {
											if (object != null) {
												String svgString = new String(
														object);
												WeatherModel.single().setPriceTag(
														tag, svgString);
											}
										};
									});
						}
						return null;
					}
				}
				new GuyTagTask().execute();

				// Each price entry gets its own retail request, all sharing
				// retailObtainedCallback.
				client.getRetails("" + pr.price.id, retailObtainedCallback);
			}

		}

		@Override
		public void onError(int status) {
			Log.e(TAG, "Error when getting price");
			showErrorBtns();
		}
	};

	/**
	 * Stores each retail response under the parent id the client hands back; nothing here closes
	 * the dialog.
	 */
	private WtfApiSubClientListener retailObtainedCallback = new WtfApiSubClientListener() {

		@Override
		public void onSuccess(String parentId, Object result) {
			WeatherModel.single().setRetail(parentId, result.toString());
		}

		@Override
		public void onError(int status) {
			Log.e(TAG, "Error when getting price");
			showErrorBtns();
		}
	};

	/**
	 * First step of the current-location scenario.
	 */
	private WtfLocationClientListener locationReceivedCallback = new WtfLocationClientListener() {

		@Override
		public void onLocationChanged(Location location) {
			// The coordinates go to the city lookup as one "latitude,longitude" string, for
			// example 51.5,-0.12.
			String strLoc = location.getLatitude() + ","
					+ location.getLongitude();
			Log.d(TAG, strLoc);
			client.getCityByLocation(strLoc, cityNameObtainedCallback);
		}

		@Override
		public void onLocationError() {
			boolean enabled = WtfLocationClient.checkLocationProvider(context,
					null);
			if (!enabled) {
				showLocationErrorBtns();
			} else {
				String lcode = WeatherModel.single().getLcode();
				client.getThreeDaysForecast(lcode, forecastObtainedCallback);
			}
		}
	};

	/**
	 * Travel scenario only: the forecast is stored apart from the current one and the dialog
	 * closes at once, with no picture merge.
	 */
	private WtfApiClientListener travelForecastObtainedCallback = new WtfApiClientListener() {

		@Override
		public void onSuccess(Object result) {

			WeatherModel.single().setTravelForecast(result.toString());
			dismiss();

		}

		@Override
		public void onError(int status) {
			Log.e(TAG, "Error when getting forecast");
			showErrorBtns();
		}
	};
	/**
	 * Runs when the slide-out animation ends; only then is the dialog really dismissed. The error
	 * layout is also reset, so a dialog shown again starts on the progress view.
	 */
	private AnimationListener outAnimListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

			// Dialog.dismiss is called directly because this class's dismiss would start the
			// slide-out again.
			LoadingDialog.super.dismiss();
			hideErrorBtns();
		}
	};

	public LoadingDialog(Context context, int scenario, int titleMsg) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		this.scenario = scenario;
		this.titleMsg = titleMsg;
		setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		aq = new AQuery(getContext());
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.ac_loading, null, false);
		setContentView(root);
		// Points aq at the inflated root so the following id lookups search this layout.
		aq.recycle(root);
		aq.id(R.id.txt_loading_status).text(titleMsg);
		fm = FontManager.single();
		aq.id(R.id.txt_loading_status).getTextView()
				.setTypeface(fm.AMERICAN_TYPEWRITER, Typeface.BOLD);
		aq.id(R.id.btn_retry).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.btn_cancel).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.btn_cancel).clicked(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				// Cancel goes through the overridden dismiss, so it follows the same closing rules
				// as finished work.
				dismiss();
			};
		});
		aq.id(root).animate(R.anim.slide_bottom_to_up);

		// The client must exist before performScenario makes its first request.
		client = new WtfApiClient(context);

		performScenario();
	}

	/**
	 * Back is swallowed here, so it neither cancels nor dismisses the dialog.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Starts the first step of the scenario. retry calls it again, so each branch restarts its
	 * chain from the beginning. A scenario matching no case, including -1, does nothing.
	 */
	private void performScenario() {

		switch (scenario) {
		// current location
		case C.CURRENT_FORECAST_SCENARIO:

			WtfLocationClient.getCurrentLocation(context,
					locationReceivedCallback);

			break;

		// travel forecast
		case C.TRAVEL_FORECAST_SCENARIO:

			String lcode = WeatherModel.single().getTravelLcode();
			// Without a travel location code nothing is requested, and the dialog stays on its
			// progress view.
			if (lcode != null) {
				client.getThreeDaysForecast(lcode,
						travelForecastObtainedCallback);
			}
			break;
		// city changed
		case C.NEW_CURRENT_FORECAST_SCENARIO:

			String newLcode = WeatherModel.single().getLcode();
			Log.d(TAG, "new code" + newLcode);
			if (newLcode != null) {
				client.getThreeDaysForecast(newLcode,
						forecastObtainedCallback);
			}

			break;

		// prepare the current collection and load its prices
		case C.NEW_CURRENT_COLLECTION_SCENARIO:

			// The no-argument downloadArchiveIfNeeded downloads nothing: it only sets the
			// collection path and starts the merge.
			downloadArchiveIfNeeded();
			
			Clothing currentCollection = CollectionsModel.single()
					.getCurrentCollection();
			// The price request runs alongside the merge; only the merge callback closes the
			// dialog.
			client.getPrices(currentCollection.product_id, priceObtainedCallback);
			
			break;

		// prepare the current collection, then reload the forecast
		case C.NEW_CURRENT_COLLECTION_AND_FORECAST_SCENARIO:

			// This scenario is switched to -1 after the merge, which then reloads the forecast once
			// instead of closing.
			downloadArchiveIfNeeded();
			
			break;
		// unzip all purchased collections
		case C.DOWNLOAD_UNZIP_ALL_PURCHASED_COLLECTIONS:
			unzipAllZippedCollection();
			break;
		}

	}

	/**
	 * Handles the archive of every purchased collection, closing the dialog once all have been
	 * unpacked.
	 */
	private void unzipAllZippedCollection() {
		List<Clothing> collections = CollectionsModel.single().getPurchasedCollections();
		Log.i(TAG, "Find " + collections.size() + " purchased collections");
		// The one held while the archives are asked for keeps an early unpack from closing the
		// dialog; with nothing to download or unpack, it closes here.
		zipThreadCounter.set(1);
		for(Clothing clothing : collections){
			downloadArchiveIfNeeded(clothing);
		}
		if (zipThreadCounter.decrementAndGet() == 0) {
			dismiss();
		}
	}

	/**
	 * For a non-basic collection, the zip is downloaded unless it is already on disk, and then
	 * unpacked by clothingDownloadListener.
	 */
	private void downloadArchiveIfNeeded(Clothing clothing) {
		
		// if current collection is Basic Collection - do nothing
		if (TextUtils.equals(clothing.name, "Basic Collection")) {
			return;
		}

		// The zip name is taken from the asset URL, and the archive is looked for under the zips
		// folder with that name.
		String currentColUrl = clothing.s3_asset.url;
		String fileName = AppFolderManager.single().getNameFromUrl(
				currentColUrl);
		String archivePath = AppFolderManager.single().getZipsDir()
				+ File.separator + fileName;
		// Counted before either branch, so the decrement in clothingDownloadListener has a
		// matching increment even when the listener runs right away for an archive already on
		// disk.
		zipThreadCounter.incrementAndGet();
		// if archive is downloaded - unzip it on a worker thread
		if (new File(archivePath).exists()) {
			// An archive already on disk goes to the same listener a download would call, so it is
			// unpacked the same way.
			clothingDownloadListener.onSuccess(new File(archivePath));
		}
		// if archive is not downloaded - download it, then unzip it
		else {
			Log.d(TAG, "Archive " + archivePath + " not found");
			Log.d(TAG, "Downloading from " + currentColUrl);
			client.downloadClothing(fileName, currentColUrl,
					clothingDownloadListener);
		}
	}

	/**
	 * Sets the current collection path from the current collection and starts the picture merge,
	 * without downloading or unpacking anything.
	 */
	private void downloadArchiveIfNeeded() {
		Clothing currentCollection = CollectionsModel.single()
				.getCurrentCollection();

		// Basic Collection lives in its own folder inside the app dir
		if (TextUtils.equals(currentCollection.name, "Basic Collection")) {
			CollectionsModel.single().setCurrentCollectionPath(AppFolderManager.single().getAppDir() + File.separator + "Basic Collection");
			mergeBitmaps();
			
			return;
		}
		String currentColUrl = CollectionsModel.single().getCurrentCollection().s3_asset.url;
		String folderName = AppFolderManager.single().getNameFromUrl(currentColUrl);
		String cleanName = AppFolderManager.single().getCleanFileName(folderName);
		// The path is getAppDirPath followed by the URL-derived name after cleaning and underscore
		// removal.
		String fullPath = AppFolderManager.single().getAppDirPath() + AppFolderManager.single().removeUnderscoreSymbols(cleanName);
		
		CollectionsModel.single().setCurrentCollectionPath(fullPath);
		mergeBitmaps();
	}

	/**
	 * Returns false when the unzip fails: the error buttons are shown and the folder is removed, so
	 * that a retry unpacks it again. An existing folder counts as already unpacked.
	 */
	private boolean prepareClothing(String zipName) {
		// The folder name is the zip name with ".zip" removed, then cleaned and stripped of
		// underscores.
		String folderName = zipName.replace(".zip", "");
		String cleanName = AppFolderManager.single().getCleanFileName(folderName);
		String fullPath = AppFolderManager.single().getAppDirPath() + AppFolderManager.single().removeUnderscoreSymbols(cleanName) + File.separator;
		final File clothingDir = new File(fullPath);
		if (!clothingDir.exists()) {
			{

				try {
					// The folder is created before unzipData, which is given only the archive
					// path.
					clothingDir.mkdirs();
					AppDataManager.single().unzipData(
							AppFolderManager.single().getZipsDir()
									.getAbsolutePath() + File.separator + zipName);
				} catch (IOException e1) {
					Log.e(TAG, Log.getStackTraceString(e1));
					AppFolderManager.deleteRecursively(clothingDir);
					// The error buttons are posted through the handler because this method is
					// called from the AsyncRunnable in clothingDownloadListener.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							showErrorBtns();
						}
					});
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Starts the picture merge for the stored forecast and the current collection path;
	 * onBitmapMerged decides what happens next.
	 */
	private void mergeBitmaps() {

		List<ServerForecastResponse> forecast = WeatherModel.single()
				.getForecast();
		// This needs a stored, non-empty forecast; the two collection scenarios fail if none has
		// been loaded.
		Log.d(TAG, forecast.get(Forecast.NOW).forecast.fcttext);
		String currentCollectionPath = CollectionsModel.single()
				.getCurrentCollectionPath();
		Log.d(TAG, "Current collection path :" + currentCollectionPath);
		SampleAndMergePicturesRunnable runnable = new SampleAndMergePicturesRunnable(
				forecast, currentCollectionPath);

		runnable.async(context);
	}

	/**
	 * Swaps the progress layout for the error layout and wires the retry button to replay the
	 * scenario.
	 */
	private void showErrorBtns() {
		aq.id(R.id.txt_loading_status).text(R.string.ls_error);
		aq.id(R.id.layout_progress).gone();
		aq.id(R.id.layout_error).visible();
		aq.id(R.id.btn_retry).text(R.string.ls_retry);
		aq.id(R.id.btn_retry).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				retry();
			}
		});
	}

	/**
	 * Slides the content down, resets it to the progress view, slides it back up, and only when
	 * both animations have ended runs performScenario again.
	 */
	private void retry() {
		aq.id(root).animate(R.anim.slide_up_to_bottom,
				new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						hideErrorBtns();
						aq.id(root).animate(R.anim.slide_bottom_to_up,
								new AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {

									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										performScenario();
									}
								});
					}
				});
	}

	/**
	 * Uses the same error layout as showErrorBtns, but its button opens the system location
	 * settings instead of retrying.
	 */
	private void showLocationErrorBtns() {
		aq.id(R.id.txt_loading_status).text(R.string.ls_error_location_provider);
		aq.id(R.id.layout_progress).gone();
		aq.id(R.id.layout_error).visible();
		aq.id(R.id.btn_retry).text(R.string.ls_settings);
		aq.id(R.id.btn_retry).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
	}

	/**
	 * Restores the progress view with a fixed connecting status text rather than the titleMsg
	 * shown at creation.
	 */
	private void hideErrorBtns() {
		aq.id(R.id.txt_loading_status).text(R.string.ls_connecting_to_stylist);
		aq.id(R.id.layout_progress).visible();
		aq.id(R.id.layout_error).gone();
	}

	/**
	 * Each close path, including the cancel button and finished scenarios, comes here; the real
	 * Dialog dismissal happens only in outAnimListener once the slide-out ends.
	 */
	@Override
	public void dismiss() {
		// the current-location scenario cannot close without a forecast
		if (scenario != C.CURRENT_FORECAST_SCENARIO
				|| WeatherModel.single().getForecast() != null) {
			if (onDismissStartListener != null) {
				onDismissStartListener.onDismissStart();
			}
			aq.id(root).animate(R.anim.slide_up_to_bottom, outAnimListener);
		} else {
			// retry replays performScenario, which asks for the location again.
			retry();
		}

	}

	public void setOnDismissStartListener(
			OnDismissStartListener onDismissStartListener) {
		this.onDismissStartListener = onDismissStartListener;
	}

	/**
	 * Runs the BitmapProcessRunnable merge for one forecast and collection path and reports back
	 * to this dialog once the merged images are ready.
	 */
	class SampleAndMergePicturesRunnable extends BitmapProcessRunnable {

		public SampleAndMergePicturesRunnable(
				List<ServerForecastResponse> forecast, String collectionPath) {
			super(forecast, collectionPath);
		}

		@Override
		public void onBitmapMerged() {
			Log.d(TAG, "Models bitmaps merged successfully");
			// The follow-up is posted to the handler, so model updates, the next request and
			// dismiss run on the dialog's thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The ready flag is cleared first and set again only on the closing branch, so
					// during the collection-and-forecast reload it stays false.
					CollectionsModel.single().setCollectionReadyFlag(false);
					if (scenario == C.NEW_CURRENT_COLLECTION_AND_FORECAST_SCENARIO){
						// Setting -1 before the request sends the next merge, after the reloaded
						// forecast, down the closing branch; -1 also matches no case if retry runs
						// performScenario.
						scenario = -1;
						String newLcode = WeatherModel.single().getLcode();
						Log.d(TAG, "new code" + newLcode);
						if (newLcode != null) {
							client.getThreeDaysForecast(newLcode,
									LoadingDialog.this.forecastObtainedCallback);
						}
						
					}else{
						CollectionsModel.single().setCollectionReadyFlag(true);
						dismiss();
					}
				}
			});

		}
	}

}
