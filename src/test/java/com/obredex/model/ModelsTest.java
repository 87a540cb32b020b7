/*
 * Unit tests for the model singletons: the weather model's location cache and current index, its
 * night check by location time zone, the purchased-collection list with its change listener, the
 * style indexes that map to backgrounds, and the stored temperature mode values. locationAtHour
 * builds location JSON whose GMT offset puts its local hour at a chosen value, so night can be
 * tested at any time the test runs.
 */
package com.obredex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obredex.AppRun;
import com.obredex.AppTest;
import com.obredex.objects.Clothing;
import com.obredex.stub.ApiServer;
import com.obredex.wtfweather.R;

import org.junit.Test;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

public class ModelsTest extends AppTest {

	/** A location whose local hour is now the given one. */
	private static String locationAtHour(int hour) {
		// Offset in −12..11 that moves the UTC hour onto the wanted one; for hour 23 at 10 UTC,
		// floorMod(23 − 10 + 12, 24) − 12 = −11, GMT-11, and 10 − 11 wraps to 23.
		int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
		// Each hour gets its own l path, so every call adds a new location, which becomes the
		// current one.
		return "{\"name\":\"Here\",\"l\":\"/q/here" + hour + "\",\"tz\":\"GMT" + (offset < 0 ? "-" : "+") + Math.abs(offset) + "\"}";
	}

	@Test
	public void locationCacheKeepsTheCurrentIndex() throws Exception {
		WeatherModel model = WeatherModel.single();
		// With nothing cached there is no current location, and the city and country fall back to
		// San Francisco, US.
		assertNull(model.getCurLocation());
		assertEquals("San Francisco", model.getCity());
		assertEquals("US", model.getCountryCode());

		model.addLocationToCache(ApiServer.locationJson("Paris"));
		model.addLocationToCache(ApiServer.locationJson("Tokyo"));
		// Each added location becomes current, so Tokyo at index 1.
		assertEquals(1, model.getCurLocationIndex());
		assertEquals("Tokyo", model.getCity());

		// Finding an existing location also makes it current, which is why the city turns to
		// Paris.
		assertTrue(model.isLocationAlreadyExists("/q/zmw:00000.1.07150"));
		assertEquals("Paris", model.getCity());
		assertFalse(model.isLocationAlreadyExists("/q/zmw:nowhere"));

		model.setCurLocationIndex(1);
		// Deleting the entry before the current one shifts the index from 1 to 0, keeping Tokyo
		// current.
		model.deleteLocation(0);
		assertEquals(0, model.getCurLocationIndex());
		assertEquals("Tokyo", model.getCity());
		assertEquals(1, model.getLocationsFromCache().size());

		AppRun.fresh(false);
		WeatherModel.single().addLocationToCache(ApiServer.locationJson("London"));
		assertEquals(2, WeatherModel.single().getLocationsFromCache().size());
		// After AppRun.fresh(false) Tokyo is still first, so the cache was read back from storage.
		assertEquals("Tokyo", WeatherModel.single().getLocationsFromCache().get(0).name);
	}

	@Test
	public void nightFollowsTheLocationsTimeZone() {
		WeatherModel.single().addLocationToCache(locationAtHour(12));
		assertFalse(WeatherModel.single().isNight());
		WeatherModel.single().addLocationToCache(locationAtHour(23));
		assertTrue(WeatherModel.single().isNight());
		WeatherModel.single().addLocationToCache(locationAtHour(4));
		assertTrue(WeatherModel.single().isNight());
	}

	@Test
	public void purchasedCollectionsAreKeptOnceByNameAndTheCurrentOneIsAnnounced() {
		CollectionsModel model = CollectionsModel.single();
		assertEquals("Basic Collection", model.getCurrentCollection().name);
		int[] changes = {0};
		model.addDataChangeListener(new CollectionsModel.OnCollectionChangeListener() {
			public void onCurrentCollectionChanged() {
				changes[0]++;
			}

			public void onCollectionReadyForUse() {
			}
		});
		model.addPurchasedCollection(new Clothing("Winter Collection", "obredex.wtf.winter"));
		// A second entry with the same name is dropped, so the first Winter entry's product id is
		// the one kept.
		model.addPurchasedCollection(new Clothing("Winter Collection", "obredex.wtf.other"));
		assertEquals(2, model.getPurchasedCollections().size());
		assertEquals("Winter Collection", model.getPurchasedCollectionByProductId("obredex.wtf.winter").name);
		// An id not held by any purchased entry gives null.
		assertNull(model.getPurchasedCollectionByProductId("obredex.wtf.basic.color"));

		model.setCurrentCollection(1);
		// Changing the current collection notifies the listener exactly once.
		assertEquals(1, changes[0]);
		assertEquals("obredex.wtf.winter", model.getCurrentCollection().product_id);
	}

	@Test
	public void styleIndexesOutOfRangeMeanNoBackground() {
		// Theme index 5 is the last valid one; 6 and colour index 3 fall outside their ranges and
		// give 0.
		StyleModel.single().setThemeIndex(5);
		assertEquals(R.drawable.bg_lighthouse, StyleModel.single().getThemeResId());
		StyleModel.single().setThemeIndex(6);
		assertEquals(0, StyleModel.single().getThemeResId());
		StyleModel.single().setBgColorIndex(3);
		assertEquals(0, StyleModel.single().getBgColorResId());
	}

	@Test
	public void temperatureModesMapFromTheirStoredValues() {
		assertEquals(TemperatureModel.TemperatureMode.FAHRENHEIT, TemperatureModel.TemperatureMode.getTemperature(0));
		assertEquals(TemperatureModel.TemperatureMode.CELCIUS, TemperatureModel.TemperatureMode.getTemperature(1));
		// 0 maps to Fahrenheit; 1 and any other value such as −1 map to Celsius. With nothing
		// stored the mode is Fahrenheit.
		assertEquals(TemperatureModel.TemperatureMode.CELCIUS, TemperatureModel.TemperatureMode.getTemperature(-1));
		assertEquals(TemperatureModel.TemperatureMode.FAHRENHEIT, TemperatureModel.single().getCurrentTemperatureMode());
	}
}
