/*
 * Keeps the app's saved locations, the current-location index, weather forecasts, clothing prices,
 * retail lists and travel data in one private SharedPreferences store, as JSON strings parsed with
 * Gson. Parsed lists are cached in fields and rebuilt lazily from the store when a field is null.
 * Writes go through the store with commit(). Two preference listeners turn changes to the current
 * forecast key or the current index key into callbacks on the registered
 * OnWeatherDataChangeListener objects. The single instance comes from single() and is built with
 * the application context.
 */
package com.obredex.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obredex.objects.Location;
import com.obredex.objects.ServerForecastResponse;
import com.obredex.objects.ServerPriceResponse;
import com.obredex.objects.ServerRetailResponse;
import com.obredex.wtfweather.AppFolderManager;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.R;
import com.obredex.wtfweather.WtfWeatherApp;
import com.rennevia.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Model" for weather & location
 */
public class WeatherModel {

	/**
	 * Created lazily by single(); every caller shares this object and its caches.
	 */
	private static WeatherModel instance;
	private static final String TAG = WeatherModel.class.getSimpleName(); 
	
	private Context context;
	private SharedPreferences prefs;
	
	/**
	 * Lazily filled from the store by getLocationsFromCache() and then changed in place;
	 * saveLocationsToPrefs() writes the whole list back.
	 */
	private List<Location> locations;
	/**
	 * Position in locations, kept equal to the stored index by setCurLocationIndex(); it may point
	 * past the end, and getCurLocation() then returns null.
	 */
	private int curLocationIndex;
	
	/**
	 * Caches of the parsed JSON lists; null means the next getter parses the stored string again.
	 */
	private List<ServerForecastResponse> forecast;
	private List<ServerPriceResponse> price;
	private List<ServerForecastResponse> travelForecast;

	public final static String PREFS_KEY_CURRENT_FORECAST = "CurrentForecast";
	public final static String PREFS_KEY_CURRENT_PRICE = "CurrentClothingPrice";
	/**
	 * Prefix only; setRetail and getRetail append the parent id, so parent "7" uses the key
	 * "Retail_7".
	 */
	public final static String PREFS_KEY_RETAILS = "Retail_";
	public final static String PREFS_KEY_CURRENT_FORECAST_TS = "CurrentTimestamp";
	public final static String PREFS_KEY_TRAVEL_FORECAST = "TravelForecast";
	public final static String PREFS_KEY_TRAVEL_FORECAST_TS = "TravelTimestamp";
	public final static String PREFS_KEY_TRAVEL_LOCATION = "TravelLocation";
	public final static String PREFS_KEY_TRAVEL_LCODE = "TravelLcode";
	public final static String PREFS_KEY_TRAVEL_CITY = "TravelCity";
	
	public final static String PREFS_KEY_CURRENT_MODEL = "CurrentModel";
	public final static String PREFS_KEY_CURRENT_LOCATION_INDEX = "CurrentIndex";
	public final static String PREFS_KEY_LOCATIONS = "Locations";
	
	//TODO: need inject listener to constructor
	private SharedPreferences.OnSharedPreferenceChangeListener currentForecastListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if(key.equals(PREFS_KEY_CURRENT_FORECAST)) {
				// Null entries are skipped. A callback added twice is called twice, because
				// addDataChangeListener does not check for duplicates.
				for(OnWeatherDataChangeListener listener: listeners) {
					if(listener!=null) {
						Log.d(TAG, "Current forecast changed");
						listener.onForecastChanged();
					}					
				}
			}		
		}
	};
	
	private SharedPreferences.OnSharedPreferenceChangeListener currentLocationListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if(key.equals(PREFS_KEY_CURRENT_LOCATION_INDEX)) {
				for(OnWeatherDataChangeListener listener: listeners) {
					if(listener!=null) {
						Log.d(TAG, "Current location changed");
						listener.onCurrentLocationChanged();
					}
				}	
			}	
			
		}
	};
	
	private WeatherModel(Context context) {
		this.context = context;
		// A value saved in an earlier run is restored here; with none saved, the index starts at
		// 0.
		prefs = context.getSharedPreferences("WeatherModel", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(currentForecastListener);
		prefs.registerOnSharedPreferenceChangeListener(currentLocationListener);
		curLocationIndex = prefs.getInt(PREFS_KEY_CURRENT_LOCATION_INDEX, 0);
	}

	private List<OnWeatherDataChangeListener> listeners = new ArrayList<WeatherModel.OnWeatherDataChangeListener>();
	/**
	 * Call-back for notifying about some changes in weather data
	 */
	public interface OnWeatherDataChangeListener {
		/**
		 * Come when location in list was changed 
		 */
		void onCurrentLocationChanged();
		/**
		 * Come when forecast was returned from server
		 */
		void onForecastChanged();
	}
	/**
	 * Return instance of this model
	 * 
	 * @return WeatherModel single instance
	 */
	public static final WeatherModel single() {
		if (instance == null) {
			instance = new WeatherModel(WtfWeatherApp.getContext());
		}

		return instance;
	}
	
	public void setTravelLocation(String lcode, String cityName) {
		
		// Both values go into one commit, so a reader never sees a new code with the old city
		// name.
		prefs.edit().putString(PREFS_KEY_TRAVEL_LCODE, lcode).putString(PREFS_KEY_TRAVEL_CITY, cityName).commit();		
	}
	
	/**
	 * Read and return as a string the raw codes resource.
	 * 
	 * @return entire file as a string.
	 * @throws IOException
	 */
	private String loadJson() throws IOException {
		InputStream is = context.getResources().openRawResource(
				R.raw.codes);
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		// Reads in 1024-char chunks until read() returns -1. An unsupported encoding is logged and
		// whatever was copied so far is returned, here an empty string. Other IO errors go to the
		// caller.
		try {
		    Reader reader = new BufferedReader(
		            new InputStreamReader(is, "UTF-8"));
		    int n;
		    while ((n = reader.read(buffer)) != -1) {
		        writer.write(buffer, 0, n);
		    }
		} catch (UnsupportedEncodingException e) {
			Log.e(getClass().getName(), "Unsupported Encoding in json with countries.");
		} finally {
		    IOUtils.closeQuietly(is);
		}

		return writer.toString();
	}
	
	/**
	 * Creates hash-map from the raw codes json with keys - city wmo codes, value - country's names
	 * @return 
	 */
	private Map<String, String> createMap() {
		Map<String, String> map = new HashMap<String, String>();
		
			try {
				
				// An IOException happens before parsing and leaves the map empty. A JSONException
				// part way through keeps the entries added before the bad element.
				JSONArray json =  new JSONArray(loadJson());
				for (int i = 0; i < json.length(); i++) {
					JSONObject object  = json.getJSONObject(i);
					String wmoCode = object.getString("wmo-code");
					String countryName = object.getString("name");
				    map.put(wmoCode, countryName);
				}
			} catch (IOException e) {
				Log.e(getClass().getName(), "Could not find file with json-countries.");
			} catch (JSONException e) {
				Log.e(getClass().getName(), "Could not parse JSON.");
			}
			
		
		return map;
	}
	
	/**
	 * Static, so it is built once per process. A map left empty by a failed load is still cached,
	 * and later lookups return null without loading again.
	 */
	public static Map<String, String> countrysCache;
	/**
	 * Returns country name by number of wmo-code
	 * @param wmoCode which is wmo-code
	 * @return string with country name
	 */
	public String getCountryName(String wmoCode) {
		if(countrysCache == null) {
			countrysCache = createMap();
		}
		// Keys are matched after trimming, so " 123 " finds the entry for "123". A null code
		// throws NullPointerException.
		return countrysCache.get(wmoCode.trim());
	}
	
	/**
	 * Get country code - String representation of a country's iso3166 code
	 * 
	 * @return String country
	 */
	public String getCountryCode() {
		Location loc = getCurLocation();
		// getCurLocation() returns null when no location is stored or the index is past the end,
		// so these getters then give fixed defaults.
		return loc != null ? loc.c : "US";
	}
	/**
	 * Get city name
	 * @return String  city
	 */
	public String getCity() {
		Location loc = getCurLocation();
		return loc != null ? loc.name : "San Francisco";
	}

	/**
	 * Get wunderground code. Code example:
	 * /q/zmw:94104.1.99999
	 * /q/zmw:94205.15.99999 
	 * 
	 * @return String wunderground code for currently selected location 
	 */
	public String getLcode() {
		Location loc = getCurLocation();
		return loc != null ? loc.l : "/q/zmw:94156.1.99999";
	}
	
	/**
	 * Get travel city name
	 * @return String  city
	 */
	public String getTravelCity() {
		return prefs.getString(PREFS_KEY_TRAVEL_CITY, null);
	}
	
	/**
	 * Get travel city code
	 * @return String  city
	 */
	public String getTravelLcode() {
		return prefs.getString(PREFS_KEY_TRAVEL_LCODE, null);
	}
	
	public String getPriceTag(String tag){
		// Tags are plain keys in the same store as the model's own keys. A missing tag gives an
		// empty string.
		return prefs.getString(tag, "");
	}
	
	public void setForecast(String forecast) {
		
		Log.d("WEATHER MODEL", forecast);
		
		Gson g = new Gson();
		Type listType =  new TypeToken<List<ServerForecastResponse>>() {}.getType();
		// Invalid JSON throws here, before anything is stored. A successful parse only checks the
		// string, since the field is cleared after the commit.
		this.forecast = g.fromJson(forecast, listType);
		prefs.edit()
			.putString(PREFS_KEY_CURRENT_FORECAST, forecast)
			.putLong(PREFS_KEY_CURRENT_FORECAST_TS, System.currentTimeMillis())
			.commit();
		// Clearing the cache makes the next getForecast() parse the stored string.
		this.forecast = null;
	}
	
	public void setPrice(String price) {
		
		Gson g = new Gson();
		Type listType =  new TypeToken<List<ServerPriceResponse>>() {}.getType();
		
		
		// The raw string is committed before parsing, so invalid JSON is still saved and then
		// throws from fromJson.
		prefs.edit()
		.putString(PREFS_KEY_CURRENT_PRICE, price)
		.commit();
		
		this.price = g.fromJson(price, listType);
		
	}
	
	public void setPriceTag(String tag, String svgString){
		prefs.edit()
		.putString(tag, svgString)
		.commit();
	}
	
	public void setRetail(String parent, String retails){
		
		Gson g = new Gson();
		Type listType =  new TypeToken<List<ServerRetailResponse>>() {}.getType();
		prefs.edit()
		.putString(PREFS_KEY_RETAILS + parent, retails)
		.commit();
		
		// The retail list is saved raw, and its entries are also appended into the cached price
		// list. A parent that is not a number throws NumberFormatException after the save. Calling
		// again with the same parent appends the same retails a second time in memory.
		List<ServerPriceResponse> prices = this.getPrice();
		
		for(ServerPriceResponse pr: prices) {
			// Every price entry whose id equals the parent gets the parsed retails. The JSON is
			// parsed again for each match.
			if(pr.price.id == Integer.parseInt(parent)){
			
				List<ServerRetailResponse> result = g.fromJson(retails, listType);
				if(pr.price.retails == null)
					pr.price.retails = new ArrayList<>();
				
				for(ServerRetailResponse ret: result)
				{
					pr.price.retails.add(ret.retail);
				}
			}
			
			
		}
		
	}
	
	public List<ServerRetailResponse> getRetail(String parent){
		Gson g = new Gson();
		
		List<ServerRetailResponse> retails = null;
		Type listType =  new TypeToken<List<ServerRetailResponse>>() {}.getType();

		String savedRetails = prefs.getString(PREFS_KEY_RETAILS + parent, null);
		
		if(savedRetails != null) {
			// Returns null when nothing was saved for this parent; otherwise a fresh list each
			// call, separate from the retails held in the cached prices.
			retails = g.fromJson(savedRetails, listType);
		}
		
		return retails;
	}
	
	public void setTravelForecast(String forecast) {
		
		
		prefs.edit()
			.putString(PREFS_KEY_TRAVEL_FORECAST, forecast)
			.putLong(PREFS_KEY_TRAVEL_FORECAST_TS, System.currentTimeMillis())
			.commit();
		// The next getTravelForecast() call parses the newly stored string.
		travelForecast = null;
	}
	
	public void setTravelLocation(String location){
		
		prefs.edit()
			.putString(PREFS_KEY_TRAVEL_LOCATION, location)
			.commit();
		
	}
	public void addLocationToCache(String location) {
		if(locations==null) {
			locations = getLocationsFromCache();
		}
		Gson g = new Gson();
		int index = locations.size();
		// Always appended at the end. With three saved locations the new one gets index 3, and
		// that becomes current.
		locations.add(index, g.fromJson(location, Location.class));
			
		// The index is committed before the list, so the current-location callbacks run while the
		// store still has the old list. The in-memory list already holds the new entry, so
		// getCurLocation() returns it.
		setCurLocationIndex(index);
		saveLocationsToPrefs();
	}
	
	private void saveLocationsToPrefs() {
		Gson g = new Gson();
		// Serializes the whole list each time, replacing the stored value.
		String locationsStr = g.toJson(locations);
		prefs.edit().putString(PREFS_KEY_LOCATIONS, locationsStr).commit();
		
	}
	
	public List<Location> getLocationsFromCache() {
		if(locations==null) {
			String savedLocations= prefs.getString(PREFS_KEY_LOCATIONS, null);
			if(savedLocations!=null) {
				Gson g = new Gson();
				Type listType = new TypeToken<List<Location>>() {}.getType();
				// Invalid stored JSON throws here. A stored "null" would leave the list null.
				locations = g.fromJson(savedLocations, listType);
			} else {
				locations = new ArrayList<Location>();
			}
		}
		return locations;
	}
	
	public boolean isLocationAlreadyExists(String lcode) {
		// Besides answering, a match by lcode becomes the current location. Only the first match
		// counts.
		locations = getLocationsFromCache();
		if(locations!=null) {
			for(Location location: locations) {
				if(lcode.equals(location.l)) {
					setCurLocationIndex(locations.indexOf(location));
					return true;
				}
			}	
		}
		return false;
	}
	
	/**
	 * Removing an earlier entry, or the last one while it is current, moves the current index back
	 * one, so it stays on the same location or on the new last one.
	 */
	public void deleteLocation(int position) {
		// A position outside the list throws IndexOutOfBoundsException before the index or the
		// store changes.
		locations.remove(position);
		// With [A,B,C] and current 2, deleting 0 moves the index to 1, still C. Deleting 2 leaves
		// size 2, so the index becomes 1, now the last entry. Deleting 1 while current is 0
		// changes nothing. When the list becomes empty, the index stays at 0.
		if (position < curLocationIndex || curLocationIndex >= locations.size()) {
			setCurLocationIndex(Math.max(curLocationIndex - 1, 0));
		}
		saveLocationsToPrefs();
	}
	
	public void setCurLocationIndex(int index) {
		// No range check; any value is stored and broadcast through the index listener.
		curLocationIndex = index;
		writeCurLocationIndexToPrefs();
	}
	
	public int getCurLocationIndex() {
		return curLocationIndex;
	}
	
	public Location getCurLocation() {
		Location location = null;
		List<Location> locs = getLocationsFromCache();
		// An index at or past the end gives null rather than an exception, so callers get their
		// default values.
		if(locs!=null && curLocationIndex < locs.size()) {
			location = locs.get(curLocationIndex);		
		}
		return location;
		
	}
	/**
	 * Determines whether it is night now or day at the current location
	 * @return true if night now, and false if not
	 */
	public boolean isNight() {
		boolean night = false;
		
		Location loc = WeatherModel.single().getCurLocation();
		if(loc!=null) {
			Calendar calendar = GregorianCalendar.getInstance();
			// The hour is read in the location's own time zone; an ID unknown to TimeZone falls
			// back to GMT.
			TimeZone timeZone = TimeZone.getTimeZone(loc.tz);		
			calendar.setTimeZone(timeZone);
			calendar.setTime(new Date());
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			
			// Night is the hours 0 to 4 and 19 to 23. 04:59 is night, 05:00 day, 18:59 day, 19:00
			// night. With no current location the result is day.
			if(hour<5 || hour>18) {
				night = true;
			}
		}
		
		return night;
	}
	
	private void writeCurLocationIndexToPrefs() {
		// Committing this key is what fires currentLocationListener.
		prefs.edit()
		.putInt(PREFS_KEY_CURRENT_LOCATION_INDEX, curLocationIndex)
		.commit();
	}
	
	/**
	 * Return current forecast for week
	 * 
	 * @return List with week forecast
	 */
	public List<ServerForecastResponse> getForecast() {
		// Parses only when the cache is empty. It returns null when nothing was ever stored.
		if(forecast==null) {
			String savedForecast = prefs.getString(PREFS_KEY_CURRENT_FORECAST, null);
			if(savedForecast!=null) {
				Gson g = new Gson();
				Type listType =  new TypeToken<List<ServerForecastResponse>>() {}.getType();
				forecast = g.fromJson(savedForecast, listType);
			}
		}
		return forecast;
	}
	
	public List<ServerPriceResponse> getPrice() {
		if(price==null) {
			
			String savedPrice = prefs.getString(PREFS_KEY_CURRENT_PRICE, null);
			
			if(savedPrice!=null) {
				Gson g = new Gson();
				Type listType =  new TypeToken<List<ServerPriceResponse>>() {}.getType();
				price = g.fromJson(savedPrice, listType);
			}
		}
		
		
		return price;
	}
	
	/**
	 * Return travel forecast for week
	 * 
	 * @return List with week forecast
	 */
	public List<ServerForecastResponse> getTravelForecast() {
		if(travelForecast==null) {
			String savedForecast = prefs.getString(PREFS_KEY_TRAVEL_FORECAST, null);
			if(savedForecast!=null) {
				Gson g = new Gson();
				Type listType =  new TypeToken<List<ServerForecastResponse>>() {}.getType();
				travelForecast = g.fromJson(savedForecast, listType);
			}
		}
		return travelForecast;
	}
	
	public String getTravelLocation() {
		return prefs.getString(PREFS_KEY_TRAVEL_LOCATION, null);
	}
	
	/**
	 * Return timestamp for saved forecast
	 * 
	 * @return -1 if not set, System.currentTimeMillis() format for other cases
	 */
	public long getForecastTimestamp() {
		// -1 marks "never stored"; setForecast writes System.currentTimeMillis() together with the
		// forecast.
		return prefs.getLong(PREFS_KEY_CURRENT_FORECAST_TS, -1);
	}
	
	/**
	 * Return timestamp for saved travel forecast
	 * 
	 * @return -1 if not set, System.currentTimeMillis() format for other cases
	 */
	public long getTravelForecastTimestamp() {
		return prefs.getLong(PREFS_KEY_TRAVEL_FORECAST_TS, -1);
	}
	
	/**
	 * Get current weather's model (1 by default)
	 */
	public int getWeatherModel() {
		// Falls back to C.GUY when no model was saved.
		return prefs.getInt(PREFS_KEY_CURRENT_MODEL, C.GUY); 
	}
        
        
        
	public void writeDressedModelToFile(Bitmap dressedModel, int forecastType, int weatherModel) {
		FileOutputStream fileStream = null;
		File imageFile = null;
		File imagesDir = AppFolderManager.single().getImagesDir();		
		
		// The file name joins the model and the forecast type; GUY with forecastType 3 writes
		// Guy_3.png in the images directory, replacing an older file of that name.
		switch (weatherModel) {
		case C.GUY:
			imageFile = new File(imagesDir, "Guy_" + String.valueOf(forecastType) + ".png");
			Log.d(TAG, "in GUY");
			break;
		case C.GAL:
			imageFile = new File(imagesDir, "Gal_" + String.valueOf(forecastType) + ".png");
			Log.d(TAG, "in GAL");
			break;
		default:
			break;
		}
				
		
		try {
			fileStream = new FileOutputStream(imageFile);
			// PNG is lossless, so Android ignores the quality value 90 for this format.
			dressedModel.compress(Bitmap.CompressFormat.PNG, 90, fileStream);
			Log.d(TAG, "Written to file with path: " + imageFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			// A file that cannot be opened is only logged, and the stream is closed in finally
			// either way.
			Log.d(TAG, Log.getStackTraceString(e));
		} finally {
			IOUtils.closeQuietly(fileStream);
		}
	}
	
	/**
	 * Add object which want to be notified about changes of weather 
	 * @param callback
	 */
	public void addDataChangeListener(OnWeatherDataChangeListener callback) {
		listeners.add(callback);
	}
	/**
	 * Remove object which wanted to be notified about changes of weather 
	 * @param callback
	 */
	public void removeDataChangeListener(OnWeatherDataChangeListener callback) {
		// Removes one occurrence, found by equals; a callback added twice stays registered once.
		listeners.remove(callback);
	}
}
