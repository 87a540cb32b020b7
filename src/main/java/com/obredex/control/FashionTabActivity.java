/*
 * Weather-based outfit screen: a four-page pager shows outfits for now, tonight, tomorrow and the
 * day after, each page filled from the shared weather forecast. It registers with the collections
 * model for change callbacks, which refill the pages, update the collection label or recolour page
 * backgrounds, and it unregisters on destroy. A tap on the label toggles the price tags on every
 * page, and the first page's background switches to the night image when the model's night state
 * flips.
 */
package com.obredex.control;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.obredex.model.CollectionsModel;
import com.obredex.model.StyleModel;
import com.obredex.model.WeatherModel;
import com.obredex.objects.Forecast;
import com.obredex.objects.ServerForecastResponse;
import com.obredex.view.CurrentFashion;
import com.obredex.view.LoadingDialog;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class FashionTabActivity extends BaseStyleActivity implements CollectionsModel.OnCollectionChangeListener {
	
	private static final String TAG = FashionTabActivity.class.getSimpleName();
	
	//Mapping between view pages and forecast
	private int[] FORECASTS = {Forecast.NOW, Forecast.TONIGHT, Forecast.TOMORROW, Forecast.DAY_AFTER};
	
	/**
	 * Last night state seen; it starts false, so a first resume at night switches the first page's
	 * background.
	 */
	private boolean isNight = false;
	/**
	 * Set while paused so collection-change callbacks skip the background refresh; onResume
	 * performs it instead.
	 */
	private boolean isPaused = false;
	
	/**
	 * Whether tags are shown; the label image always offers the opposite action.
	 */
	private boolean isSaleOn = true;
	
	private ViewPager viewPager;
	private CirclePageIndicator indicator;
	private SectionsPagerAdapter sectionsPagerAdapter;
	private AQuery aq;
	
	private ImageView imgBg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_fashion_tab);

		aq = new AQuery(this);
		
		FontManager fm = FontManager.single();
		aq.id(R.id.txt_location_name).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.txt_col_name).typeface(fm.AMERICAN_TYPEWRITER);
		
		setClothingLabel();
		
		viewPager = (ViewPager) findViewById(R.id.pager_weather);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		imgBg = (ImageView) findViewById(R.id.img_bg);

		// Paired with the removal in onDestroy so the model does not keep calling a destroyed
		// activity.
		CollectionsModel.single().addDataChangeListener(this);
		
		sectionsPagerAdapter = new SectionsPagerAdapter(this);
		viewPager.setAdapter(sectionsPagerAdapter);
		indicator.setViewPager(viewPager);
		sectionsPagerAdapter.notifyDataSetChanged();
		// Page changes arrive through the indicator because setViewPager makes it the pager's own
		// listener.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				currentFashionChanged(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		
		aq.id(R.id.img_col_label).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setSaleTag();
			}
		});
		
		refresh();
	}

	private void currentFashionChanged(int position) {
		Log.d("IAM CALLED !!", "HERE");
		// Keeps pager and indicator on the same page, then refills only that page's tags; with no
		// forecast yet nothing is filled.
		viewPager.setCurrentItem(position);
		indicator.setCurrentItem(position);

		int forecastType = FORECASTS[position];
		List<ServerForecastResponse> forecast = WeatherModel.single().getForecast();
		int model = WeatherModel.single().getWeatherModel();
		
		if (forecast != null) {
			Forecast currentForecast = forecast.get(forecastType).forecast;
			Log.d("I AM CALLING TAGS", "HERE");
			sectionsPagerAdapter.views.get(position).fillTags(currentForecast, WeatherModel.single().getPrice(), model);
		}
	}
	
	private void setSaleTag() {
		// The image is picked before the flag flips: with tags shown, a tap sets sale_off, clears
		// the flag and hides tags on all four pages.
		aq.id(R.id.img_col_label).image(isSaleOn ? R.drawable.sale_off : R.drawable.sale_on);
		isSaleOn = !isSaleOn;
		if (isSaleOn) {
			sectionsPagerAdapter.showTag();
		} else {
			sectionsPagerAdapter.hideTag();
		}
	}
	
	private void setClothingLabel() {
		aq.id(R.id.img_col_label).image(R.drawable.sale_on);
		aq.id(R.id.txt_col_name).text(CollectionsModel.single().getCurrentCollection().name);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		// Catches up on a night change that was skipped while paused.
		refreshNightBackgroundIfNecessary();
	}

	@Override
	public void onThemeChanged(int res) {
		// imgBg is assigned in onCreate; a callback before that is ignored.
		if (imgBg != null) {
			imgBg.setImageResource(res);
		}
	}

	@Override
	protected void onDestroy() {
		CollectionsModel.single().removeDataChangeListener(this);
		super.onDestroy();
	}
	
	private void refreshNightBackgroundIfNecessary() {
		// Only the first page is touched, and only when the night state differs from the previous
		// check.
		boolean wasNight = isNight;
		isNight = WeatherModel.single().isNight();
		
		if (wasNight != isNight) {
			int bgColorResId = StyleModel.single().getBgColorResId();
			sectionsPagerAdapter.views.get(0).setBackgroundResource(WeatherModel.single().isNight() ? R.drawable.bg_night : bgColorResId);
		}
	}

	@Override
	public void onBackgroundColorChanged(int resId) {
		if (sectionsPagerAdapter != null) {
			List<CurrentFashion> views = sectionsPagerAdapter.views;
			for (int i = 0; i < views.size(); i++) {
				// resId 0 makes every page transparent; otherwise page 0 uses the night image at
				// night, page 1 (tonight) always uses it, and pages 2 and 3 take the new resource.
				if (resId == 0) {
					views.get(i).setBackgroundColor(Color.TRANSPARENT); 
				} else if (i == 0) {
					views.get(i).setBackgroundResource(WeatherModel.single().isNight() ? R.drawable.bg_night : resId);
				} else if (i == 1) {
					views.get(i).setBackgroundResource(R.drawable.bg_night);
				} else {
					views.get(i).setBackgroundResource(resId);
				}
			}
		}
	}

	@Override
	public void onTemperatureRepresentationChange() {
		refresh();		
	}

	@Override
	public void onWeatherModelChange() {
		// The dialog runs the new-collection scenario; when it closes, the visible page's tags are
		// refilled, while refresh below updates every page right away.
		LoadingDialog loadingDlg = new LoadingDialog(this, C.NEW_CURRENT_COLLECTION_SCENARIO, R.string.ls_connecting_to_stylist);
		loadingDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				currentFashionChanged(viewPager.getCurrentItem());
			}
		});
		loadingDlg.show();
		refresh();		
	}

	public void refresh(){
		Log.d(TAG,"refresh");
		setLocationText();
		// The position is saved and restored around fillViews so the user stays on the same page
		// after notifyDataSetChanged.
		int currentPosition = viewPager.getCurrentItem();
		sectionsPagerAdapter.fillViews(WeatherModel.single().getForecast());
		viewPager.setCurrentItem(currentPosition);
		setClothingLabel();
	}
	
	public void setLocationText(){
		String cityName = WeatherModel.single().getCity();
		String countryCode = WeatherModel.single().getCountryCode();
		if (cityName != null && countryCode != null){
			// AQuery is re-rooted at the content view before the lookup; the text is set only when
			// both city and country code are known.
			aq.recycle(getWindow().getDecorView().findViewById(android.R.id.content));
			aq.id(R.id.txt_location_name).text(cityName);
		}
	}

	@Override
	public void onCurrentCollectionChanged() {
		if (!isPaused) {
			refreshNightBackgroundIfNecessary();
		}	
	}

	@Override
	public void onCollectionReadyForUse() {
		refresh();
	}
	
	public class SectionsPagerAdapter extends PagerAdapter{
		
		/**
		 * Four views built once and reused; the pager adds and removes these same instances
		 * instead of creating new ones.
		 */
		private ArrayList<CurrentFashion> views = new ArrayList<CurrentFashion>();
		
		public SectionsPagerAdapter(Context context){
			//There are four pages:
			//1. Current Fashion
			//2. Current Fashion for the night
			//3. Tomorrows fashion
			//4. After-tomorrows fashion
			
			CurrentFashion curDay = new CurrentFashion(context);
			CurrentFashion curNight = new CurrentFashion(context);
			CurrentFashion curTomorrow = new CurrentFashion(context);
			CurrentFashion curAfterTomorrow = new CurrentFashion(context);
			views.add(curDay);
			views.add(curNight);
			views.add(curTomorrow);
			views.add(curAfterTomorrow);
		}
		
		public void hideTag() {
			for (CurrentFashion view : views) {
				view.hideTags();
			}
		}
		
		public void showTag() {
			for (CurrentFashion view : views) {
				view.showTags();
			}
		}
		
		public void fillViews(List<ServerForecastResponse> forecast){
			for (int i = 0; i < views.size(); i++){
				int forecastType = FORECASTS[i];
				int model = WeatherModel.single().getWeatherModel();
				
				// With a null forecast no page is filled, but the pager is still notified below.
				if (forecast != null){
					
					Forecast currentForecast = forecast.get(forecastType).forecast;
					views.get(i).fillFashion(currentForecast, forecastType, model);
					views.get(i).fillTags(currentForecast, WeatherModel.single().getPrice(), model);
				}
			}
			notifyDataSetChanged();
		}	
		
		@Override
		public int getCount() {
			return views.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view itself is the page key, which isViewFromObject compares by identity.
			View myView = views.get(position);
			((ViewPager) container).addView(myView);
			return myView;
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			  ((ViewPager) container).removeView((LinearLayout) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// The default keeps existing pages in place on notifyDataSetChanged, so new data
			// reaches pages only through the reused views being refilled.
			return super.getItemPosition(object);
		}

		@Override
		public Parcelable saveState() {
			// No page state is saved, so restoreState has nothing to read back.
			return null;
		}
		
		@Override
		public void finishUpdate(View container) {
			//Do nothing
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			//Do nothing
		}
		
		@Override
		public void startUpdate(View container) {
			//Do nothing
		}
		
	}

}
