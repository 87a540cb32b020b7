/*
 * Calls a JSON weather and clothing API through an AQuery instance using basic authentication, and
 * downloads clothing archives to local storage. Each request method builds a URL from the WTF_API
 * base, an endpoint and a query string, then sends it asynchronously. The result comes back
 * through a listener: onSuccess gets the parsed JSON or the file, and onError gets the HTTP status
 * code. Suggestion and price searches share one callback field, so starting either one aborts
 * whichever of them is still pending. The Context given to the constructor backs both the requests
 * and the connectivity check.
 */
package com.obredex.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.obredex.wtfweather.AppFolderManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class WtfApiClient {
		
	/**
	 * Result listener for most requests; onSuccess receives a JSONObject, JSONArray or File
	 * depending on the method, so callers must cast.
	 */
	public static interface WtfApiClientListener {
		public void onSuccess(Object response);

		public void onError(int code);
	}
	/**
	 * Listener variant that also receives the query string, so a caller issuing several requests
	 * in a row can match each response to its query.
	 */
	public static interface WtfApiSubClientListener {
		public void onSuccess(String query, Object response);

		public void onError(int code);
	}

	private AQuery aq;
	/**
	 * Holds the latest callback from getSuggestions or getPrices so the next call to either can
	 * abort it before sending a new request.
	 */
	private AjaxCallback<JSONArray> searchAjaxCallback;

	public WtfApiClient(Context context){
		this.aq = new AQuery(context);
	}
	
	/**
	 * Cancel ajax query
	 */
	public void cancel() {
		aq.ajaxCancel();
	}

	/** The "wtf.api" system property points the app at another server. */
	public final static String WTF_API = System.getProperty("wtf.api", "http://weather-api.example/wtf/");

	/**
	 * Supplies basic auth to each API request sent through aq.auth(handle); the two download
	 * methods do not use it.
	 */
	final BasicHandle handle = new BasicHandle("YOUR_API_USER", "YOUR_API_PASSWORD");
    private static final String TAG = "WtfApiClient";

	/**
	 * Returns true if network connection available.
	 */
	public boolean isNetworkAvailable() {
	    // A null NetworkInfo (no active network) counts as unavailable, as does a network that
	    // exists but is not yet connected.
	    ConnectivityManager cm = (ConnectivityManager)aq.getContext()
	      .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    
	    if (networkInfo != null && networkInfo.isConnected()) {
	    	return true;
	    }
	    return false;
	}
	
	/**
	 * Search city suggestions by location search line.
	 * @param query
	 * @param callback
	 */
	public void getCityByLocation(String query, final WtfApiClientListener callback) {
		// Example: query "New York" is encoded to "New%20York", giving WTF_API +
		// "locations/1.json?query=New%20York"; this endpoint is parsed as a single JSONObject,
		// unlike the array endpoints.
		String searchParamas = "query=" + Uri.encode(query);
		String url = WTF_API + "locations/1.json" + "?" + searchParamas;

		Log.d(TAG, url);
		aq.auth(handle).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
            	Log.d(TAG, "status code " + String.valueOf(status.getCode()));
            	// Any status other than 200, including other 2xx codes, is reported as an error
            	// with that code; object is passed on only when the status is exactly 200.
            	if (status.getCode() != 200) {
            		callback.onError(status.getCode());
            	} else {
            		callback.onSuccess(object);
            	}
            }
		});	
	}

	/**
	 * Retrieve three days forecast
	 * @param lcode
	 * @param callback
	 */
	public void getThreeDaysForecast(String lcode, final WtfApiClientListener callback) {
		// The location code is appended without Uri.encode, so it must already be URL-safe.
		String searchParamas = "query=" + lcode;
		String url = WTF_API + "forecasts.json" + "?" + searchParamas;

		Log.d(TAG, url);
		aq.auth(handle).ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
			@Override
            public void callback(String url, JSONArray object, AjaxStatus status) {
            	Log.d(TAG, "status code " + String.valueOf(status.getCode()));
            	if (status.getCode() != 200) {
            		callback.onError(status.getCode());
            	} else {
            		callback.onSuccess(object);
            	}
            }
		});	
	}

	/**
	 * Search city suggestions by line.
	 * @param query
	 * @param callback
	 */
	public void getSuggestions(final String query, final WtfApiClientListener callback) {
		String searchParamas = "query=" + Uri.encode(query);
		final String url = WTF_API + "locations.json" + "?" + searchParamas;

		Log.d(TAG, url);
		
		// Aborting the previous callback means an older search that finishes late cannot report
		// after a newer one.
		if (searchAjaxCallback != null) {
			searchAjaxCallback.abort();
		}
		
		searchAjaxCallback = new AjaxCallback<JSONArray>() {
			@Override
            public void callback(String url, JSONArray object, AjaxStatus status) {
            	Log.d(TAG, "status code " + String.valueOf(status.getCode()));
            	if (status.getCode() != 200) {
            		callback.onError(status.getCode());
            	} else {
            		callback.onSuccess(object);
            		Log.d(TAG, query);
            	}
            }
		};
		
		aq.auth(handle).ajax(url, JSONArray.class, searchAjaxCallback);
	}
	
	/**
	 * Retrieve retails for the given price id.
	 * @param query
	 * @param callback
	 */
	public void getRetails(final String query, final WtfApiSubClientListener callback) {
		// The query is sent as price_id; for example "42" gives WTF_API +
		// "retails.json?price_id=42".
		String paramas = "price_id=" + query;
		final String url = WTF_API + "retails.json" + "?" + paramas;

		// Each price's retails are asked for in turn, so one request must not abort another.
		AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				aq.auth(handle).ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
					@Override
					public void callback(String url, JSONArray object, AjaxStatus status) {
						Log.d(TAG, "status code " + String.valueOf(status.getCode()));
						if (status.getCode() != 200) {
							callback.onError(status.getCode());
						} else {
							callback.onSuccess(query, object);
						}
					}
				});
				return null;
			}
		};
		
		asyncTask.execute();
		
	}
	
	/**
	 * Searches prices by the c parameter; it shares searchAjaxCallback with getSuggestions, so a
	 * price search aborts a pending suggestion search and the reverse.
	 */
	public void getPrices(final String query, final WtfApiClientListener callback) {
		String searchParamas = "c=" + query;
		final String url = WTF_API + "prices.json" + "?" + searchParamas;

		Log.d(TAG, url);
		
		if (searchAjaxCallback != null) {
			searchAjaxCallback.abort();
		}
		
		searchAjaxCallback = new AjaxCallback<JSONArray>() {
			@Override
            public void callback(String url, JSONArray object, AjaxStatus status) {
            	Log.d(TAG, "prices.json status code " + String.valueOf(status.getCode()));
            	if (status.getCode() != 200) {
            		callback.onError(status.getCode());
            	} else {
            		callback.onSuccess(object);
            		Log.d(TAG, query);
            	}
            }
		};
		
		aq.auth(handle).ajax(url, JSONArray.class, searchAjaxCallback);
	}
	
	/**
	 * Get additional clothings from server.
	 * @param callback
	 */
	public void getAdditionalClothings(final WtfApiClientListener callback) {
		final String url = WTF_API + "clothings.json";

		Log.d(TAG, url);
		
		aq.auth(handle).ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
			@Override
            public void callback(String url, JSONArray object, AjaxStatus status) {
				// Logs the response before the status is checked, so on failure it logs whatever
				// object holds, "null" if nothing was parsed.
				Log.d(TAG, "additional clothings retrieved from server: " + String.valueOf(object));
            	if (status.getCode() != 200) {
            		callback.onError(status.getCode());
            	} else {
            		callback.onSuccess(object);
            	}
            }
		});
	}
	
	/**
	 * Download clothing from ulr and sets progress bar percentage and listiners Error/Success status.
	 * @param clothingName
	 * @param url
	 * @param pb
	 * @param callback
	 */
	public void downloadClothingWithProgress(String clothingName, String url, ProgressBar pb, final WtfApiClientListener callback) {
		// The archive is saved as clothingName inside the zips directory provided by
		// AppFolderManager.
		File newClothing = new File(AppFolderManager.single().getZipsDir(), clothingName);
		// AQuery updates the progress bar during the download; success is judged by a non-null
		// file rather than by the status code, and onError gets the status code.
		aq.progress(pb).download(url, newClothing, new AjaxCallback<File>(){
			@Override
		    public void callback(String url, File file, AjaxStatus status){
		    	if (file != null) {
		    		callback.onSuccess(file);
		    	} else {
		    		callback.onError(status.getCode());
		    	}
		    };
		});
	}
	
	/**
	 * Download clothing from ulr and sets listiners Error/Success status.
	 * @param clothingName
	 * @param url
	 * @param callback
	 */
	public void downloadClothing(String clothingName, String url, final WtfApiClientListener callback) {
		File newClothing = new File(AppFolderManager.single().getZipsDir(), clothingName);
		// Same flow as downloadClothingWithProgress, without a progress view.
		aq.download(url, newClothing, new AjaxCallback<File>(){
			@Override
		    public void callback(String url, File file, AjaxStatus status){
		    	if (file != null) {
		    		callback.onSuccess(file);
		    	} else {
		    		callback.onError(status.getCode());
		    	}
		    }
		});
	}
		
}
