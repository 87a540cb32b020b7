/*
 * Displays one forecast period with a dressed model picture, weather icon and temperature text,
 * and overlays up to five tappable price tags on the model. fillFashion sets the text, icon and
 * picture. fillTags first collects retail entries for every price from WeatherModel into
 * resultList and hides all five tag images. Then, for each clothing image name, it positions a
 * button and draws the matching SVG tag. Lookup runs from image name to price tag name (getTag),
 * to Price (findPrice), to image view id (findTagView). Tapping a button opens ProductActivity
 * with the image name and slot index.
 */
package com.obredex.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParseException;
import com.larvalabs.svgandroid.SVGParser;
import com.obredex.control.ProductActivity;
import com.obredex.model.TemperatureModel;
import com.obredex.model.TemperatureModel.TemperatureMode;
import com.obredex.model.WeatherModel;
import com.obredex.objects.Forecast;
import com.obredex.objects.Price;
import com.obredex.objects.Retail;
import com.obredex.objects.ServerPriceResponse;
import com.obredex.objects.ServerRetailResponse;
import com.obredex.wtfweather.AppFolderManager;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;
import com.rennevia.text.ResStringBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CurrentFashion extends LinearLayout {

	Forecast forecast = null;
	Button tagbutton1, tagbutton2, tagbutton3, tagbutton4, tagbutton5;

	private static final String TAG = CurrentFashion.class.getSimpleName();
	private FontManager fm;
	private AQuery aq;
	/**
	 * Retail entries gathered by the last fillTags call; itemsCount reads only this list.
	 */
	private List<ServerRetailResponse> resultList = new ArrayList<ServerRetailResponse>();

	public CurrentFashion(Context context) {
		super(context);
		init(context);
	}

	public CurrentFashion(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	/**
	 * Shared by both constructors; the five buttons are resolved once here and reused by every
	 * fillTags call.
	 */
	public void init(Context context) {
		aq = new AQuery(this);
		fm = FontManager.single();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.v_current_fashion, this);
		aq.id(R.id.txt_time).getTextView().setTypeface(fm.AMERICAN_TYPEWRITER, Typeface.BOLD);
		aq.id(R.id.txt_temp).typeface(fm.AMERICAN_TYPEWRITER);
		tagbutton1 = (Button) root.findViewById(R.id.tagbutton1);
		tagbutton2 = (Button) root.findViewById(R.id.tagbutton2);
		tagbutton3 = (Button) root.findViewById(R.id.tagbutton3);
		tagbutton4 = (Button) root.findViewById(R.id.tagbutton4);
		tagbutton5 = (Button) root.findViewById(R.id.tagbutton5);
	}

	/**
	 * Counts active retail entries whose clothing_filename equals key and returns 0 for a null key
	 * or an empty list; for example, two entries for one name with one inactive give 1.
	 */
	private int itemsCount(String key){

		// The responses are unwrapped first because the matching below works on Retail objects.
		List<Retail> retails = new ArrayList<Retail>();
		for (ServerRetailResponse srr : resultList) {
			retails.add(srr.retail);
		}

		int result = 0;
		if (retails != null && retails.size() != 0) {
			if (key != null) {
				for (Retail retail : retails) {
					if (retail.clothing_filename.equals(key) && retail.active == true) {
						result = result + 1;
					}
				}
			}
		}
		return result;
	}
	
	//Converts Picture instance to BitmapDrawable
	public BitmapDrawable createBitmapDrawable(Picture picture){

		// The bitmap takes the picture's recorded size; a picture with zero width or height makes
		// createBitmap throw.
		Bitmap  bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

        //Draw the picture (SVG)
		PictureDrawable svgDrawable = new PictureDrawable(picture);
		// Bounds equal the bitmap size, so the SVG is drawn at 1:1 and fills the bitmap exactly.
		svgDrawable.setBounds(0 , 0, canvas.getWidth(), canvas.getHeight());
		svgDrawable.draw(canvas);

        //Get the generated Bitmap from Canvas
        return new BitmapDrawable(getResources(), bitmap);
	}

	//display SVG on UI for each price tag
	private void showButton(int model, String key) {

		// The slot image is hidden when the name has no active retail offer, maps to no known tag
		// slot, or has no Price.
		int tagViewId = findTagView(key);
		Price price = findPrice(key);

		if (itemsCount(key) == 0 || tagViewId == 0 || price == null){
			aq.id(tagViewId).gone();

		} else {
			String targetFile;
			if (model == C.GAL) {
				// The key joins the variant prefix, clothing id and price id; for example,
				// clothing_id 12 and id 3 for GAL give f_12_3.
				targetFile = "f_"+price.clothing_id+"_"+price.id;
			} else {
				targetFile = "m_"+price.clothing_id+"_"+price.id;
			}
			aq.id(tagViewId).visible();
			// The tag's SVG source is fetched from WeatherModel by that key.
			String svgString = WeatherModel.single().getPriceTag(targetFile);
			SVG mysvg = null;
			try {
				mysvg = SVGParser.getSVGFromString(svgString);
				ImageView svgView = (ImageView) findViewById(tagViewId);
				svgView.setImageDrawable(createBitmapDrawable(mysvg.getPicture()));
			} catch (SVGParseException e) {
				e.printStackTrace();
			}
		}
	}

	//display price tag's button on UI
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void moveButton(Button target, int model, final String key, final int index) {

		Price price = findPrice(key);

		if (itemsCount(key) == 0) {

			// This runs before the null check, so a null target throws here.
			target.setVisibility(View.GONE);

		} else {

			target.setVisibility(View.VISIBLE);
		}

		if (target != null && price != null) {

			// This uses the view's current size; before layout both values are 0, so every button
			// lands at the origin.
			int width = getWidth();
			int height = getHeight();

			if (model==C.GAL) {

				// Example: f_x 0.5 and f_y 0.3 on a 400x1000 view give x 200 and y 300 - 80 = 220;
				// subtracting 8% of the height raises the button above the point.
				target.setX(price.f_x * width);
				target.setY(price.f_y * height - (float) (height * 0.08));
				Log.d("GAL x, y :  ", price.f_x + " / " + price.f_y);

			} else {

				target.setX(price.m_x * width);
				target.setY(price.m_y * height - (float) (height * 0.08));
				Log.d("GUY x, y :  ", price.m_x + " / " + price.m_y);

			}

			// key and index are final so the listener can capture them; each call replaces the
			// button's earlier listener.
			target.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					showPopup (key, index);

				}
			});
		}

	}

	// Show clothing details popup
	void showPopup (String key, int index) {

		// ProductActivity receives the clothing image name and the slot index 0 to 4 as extras.
		Intent details = new Intent(aq.getContext(), ProductActivity.class);
		details.putExtra("SelectedItem", key);
		details.putExtra("SelectedIndex", index);

		aq.getContext().startActivity(details);

	}

	// Get the price tag name whose retails contain the given clothing image
	String getTag (String img) {
		// Returns the name of the first price, in WeatherModel order, whose retail list has an
		// entry with this clothing_filename; a null img matches nothing and yields null.
		List<ServerPriceResponse> prices = WeatherModel.single().getPrice();

		for (ServerPriceResponse price : prices) {
			for (Retail retail : price.price.retails) {
				if (retail.clothing_filename.equals(img)) {
					return price.price.name;
				}
			}
		}
		return null;
	}

	//Get Tag image view ID
	int findTagView(String img) {

		// Maps the names tag-1 through tag-5 to the five image views; any other name, or no tag,
		// gives 0, which showButton treats as no slot.
		int result = 0;

		String tag = getTag(img);

		if (tag != null) {

			if (tag.equals("tag-1")){
				result =  R.id.imageView1;
			} else if (tag.equals("tag-2")){
				result = R.id.imageView2;
			} else if (tag.equals("tag-3")){
				result = R.id.imageView3;
			} else if (tag.equals("tag-4")){
				result = R.id.imageView4;
			} else if (tag.equals("tag-5")){
				result = R.id.imageView5;

			}
		}
		return result;
	}
	
	//Return Price object
	Price findPrice (String img) {
		
		// The tag name is resolved again here, then the first Price with that name is returned, so
		// each call scans the price list twice.
		Price result = null;

		String tag = getTag(img);
		
		if (tag != null) {
			
			List<ServerPriceResponse> prices = WeatherModel.single().getPrice();

			for (ServerPriceResponse srr : prices) {

				if (srr.price.name.equals(tag)) {

					result = srr.price;
					break;
				}

			}

		}

		return result;

	}

	//Position price tag buttons and images for the given forecast
	public void fillTags(Forecast forecast, List<ServerPriceResponse> price, int model) {
		// When price is null only the forecast is stored, and the tags from the previous call stay
		// as they were.
		this.forecast = forecast;
		if (price != null) {
			// Clearing first keeps entries from a previous forecast or variant out of itemsCount.
			resultList.clear();

			for (ServerPriceResponse spr : price) {
				if (spr != null) {
					// Retail lists are fetched by price id as a string, so id 7 becomes "7"; a
					// null result adds nothing.
					List<ServerRetailResponse> result = WeatherModel.single().getRetail("" + spr.price.id);
					if (result != null) {
						resultList.addAll(result);
					}
				}
			}

			/*
			* Hide everything
			* */
			aq.id(R.id.imageView1).gone();
			aq.id(R.id.imageView2).gone();
			aq.id(R.id.imageView3).gone();
			aq.id(R.id.imageView4).gone();
			aq.id(R.id.imageView5).gone();

			// Buttons are placed before the tag images are drawn; both use the same image names
			// for the chosen variant, and the index is the slot number forwarded to
			// ProductActivity.
			if (model == C.GAL) {

				moveButton(tagbutton1, model, forecast.img1_f, 0);
				moveButton(tagbutton2, model, forecast.img2_f, 1);
				moveButton(tagbutton3, model, forecast.img3_f, 2);
				moveButton(tagbutton4, model, forecast.img4_f, 3);
				moveButton(tagbutton5, model, forecast.img5_f, 4);

				showButton(model, forecast.img1_f);
				showButton(model, forecast.img2_f);
				showButton(model, forecast.img3_f);
				showButton(model, forecast.img4_f);
				showButton(model, forecast.img5_f);

			} else {

				moveButton(tagbutton1, model, forecast.img1_m, 0);
				moveButton(tagbutton2, model, forecast.img2_m, 1);
				moveButton(tagbutton3, model, forecast.img3_m, 2);
				moveButton(tagbutton4, model, forecast.img4_m, 3);
				moveButton(tagbutton5, model, forecast.img5_m, 4);

				showButton(model, forecast.img1_m);
				showButton(model, forecast.img2_m);
				showButton(model, forecast.img3_m);
				showButton(model, forecast.img4_m);
				showButton(model, forecast.img5_m);
			}
		}

	}

	/*
	* Show or hide the price tag container
	* */
	public void showTags () {

		aq.id(R.id.pricetags).visible();

	}

	public void hideTags () {

		aq.id(R.id.pricetags).gone();

	}
	
	/**
	 * Sets the weather icon and text first, then loads the model picture for this period and
	 * variant.
	 */
	public void fillFashion(Forecast forecast, int forecastType, int forecastModel) {
		fillWeather(forecast, forecastType);
		if(forecastModel == C.GAL) {
			dressUpModel(forecast, forecastType, forecastModel);
		} else {
			dressUpModel(forecast, forecastType, forecastModel);
		}
	}
	
	private void fillWeather(Forecast forecast, int forecastType) {
		String prefix;
		// Night icons are used for TONIGHT, and for NOW when WeatherModel reports night; TOMORROW
		// and DAY_AFTER always get the sm_ prefix.
		if(forecastType == Forecast.TONIGHT || (forecastType == Forecast.NOW && WeatherModel.single().isNight())) {
			prefix = "sm_nt_";
		} else {
			prefix = "sm_";
		}
		WeatherImageView img = (WeatherImageView) aq.id(R.id.ic_weather).getView();
		img.setWeatherImage(prefix, forecast.icon);
		
		// TOMORROW and DAY_AFTER share one layout; any other type value sets no text.
		if(forecastType == Forecast.NOW) {
			fillCurrentDayWeather(forecast);
		} else if(Forecast.TONIGHT == forecastType) {
			fillCurrentNightLayout(forecast);
		} else if(Forecast.TOMORROW == forecastType) {
			fillCurrentTomorrowLayout(forecast);
		} else if (Forecast.DAY_AFTER == forecastType) {
			fillCurrentTomorrowLayout(forecast);
		}
	}
	private void fillCurrentDayWeather(Forecast forecast) {

		ResStringBuilder ct = new ResStringBuilder(getContext());
		ResStringBuilder fl = new ResStringBuilder(getContext());

		// The unit comes from the shared TemperatureModel setting at call time, not from the
		// forecast.
		if(TemperatureModel.single().getCurrentTemperatureMode().equals(TemperatureMode.CELCIUS)) {
			
			// Example: temp_c 21.6 rounds to 22, so the line reads the now text, then 22, then the
			// degree text.
			ct.appendRes(R.string.wta_now).append(Math.round(forecast.temp_c)).appendRes(R.string.wta_degree);
			fl.appendRes(R.string.wta_feels_like).append(Math.round(forecast.feelslike_c)).appendRes(R.string.wta_degree);
			
		} else {
			
			ct.appendRes(R.string.wta_now).append(Math.round(forecast.temp_f)).appendRes(R.string.wta_degree);
			fl.appendRes(R.string.wta_feels_like).append(Math.round(forecast.feelslike_f)).appendRes(R.string.wta_degree);

		}
		aq.id(R.id.txt_time).text(ct.toString());
		aq.id(R.id.txt_temp).text(fl.toString());

	}
	
	/**
	 * Shows the period temperature and the low; for example, temp_f 58.4 and temp_f_lo 51.5 give
	 * 58 and 52.
	 */
	private void fillCurrentNightLayout(Forecast forecast) {

		ResStringBuilder ft = new ResStringBuilder(getContext());
		ResStringBuilder wb = new ResStringBuilder(getContext());

		if (TemperatureModel.single().getCurrentTemperatureMode().equals(TemperatureMode.CELCIUS)) {
			
			ft.appendRes(R.string.fta_tonight).append(String.valueOf(Math.round(forecast.temp_c))).appendRes(R.string.wta_degree);
			wb.appendRes(R.string.wta_low).append(String.valueOf(Math.round(forecast.temp_c_lo))).appendRes(R.string.wta_degree);
			
		} else {
			
			ft.appendRes(R.string.fta_tonight).append(String.valueOf(Math.round(forecast.temp_f))).appendRes(R.string.wta_degree);
			wb.appendRes(R.string.wta_low).append(String.valueOf(Math.round(forecast.temp_f_lo))).appendRes(R.string.wta_degree);

		}
		aq.id(R.id.txt_time).text(ft.toString());
		aq.id(R.id.txt_temp).text(wb.toString());

	}
	
	private void fillCurrentTomorrowLayout(Forecast forecast) {
		// The heading is the forecast's own title rather than a resource string, followed by one
		// hi/lo line joined by the separator resource.
		aq.id(R.id.txt_time).text(forecast.title);
		ResStringBuilder ft = new ResStringBuilder(getContext());
		
		if(TemperatureModel.single().getCurrentTemperatureMode().equals(TemperatureMode.CELCIUS)) {
			ft.appendRes(R.string.wta_hi).append(Math.round(forecast.temp_c_hi)).appendRes(R.string.wta_degree);
			ft.appendRes(R.string.wta_separator);
			ft.appendRes(R.string.wta_lo).append(String.valueOf(Math.round(forecast.temp_c_lo))).appendRes(R.string.wta_degree);
		} else {
			ft.appendRes(R.string.wta_hi).append(Math.round(forecast.temp_f_hi)).appendRes(R.string.wta_degree);
			ft.appendRes(R.string.wta_separator);
			ft.appendRes(R.string.wta_lo).append(String.valueOf(Math.round(forecast.temp_f_lo))).appendRes(R.string.wta_degree);
		}
		aq.id(R.id.txt_temp).text(ft.toString());
		
	}
	
	private void dressUpModel(Forecast forecast, int forecastType, int weatherModel) {
		// The picture is a local PNG named by variant and period number; for example, GAL with
		// TOMORROW (2) gives Gal_2.png in the images directory.
		File imagesDir = AppFolderManager.single().getImagesDir();
		File imageFile;
		if(weatherModel == C.GAL) {
			imageFile = new File(imagesDir, "Gal_"+String.valueOf(forecastType)+".png");
		} else {
			imageFile = new File(imagesDir, "Guy_"+String.valueOf(forecastType)+".png");
		}
		
		BitmapAjaxCallback bac = new BitmapAjaxCallback();
		// Loads the bitmap from the local file and caches it in memory, with the fade-in animation.
		bac.file(imageFile).url(imageFile.getAbsolutePath()).memCache(true).animation(AQuery.FADE_IN);
		aq.id(R.id.img_model).image(bac);
		
		// The logged size comes from File.length, which returns 0 when the file does not exist.
		Log.d(TAG, "Bitmap: "+imageFile.getAbsolutePath()+" sizeof: "+imageFile.length());
	}
}
