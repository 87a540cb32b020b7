/*
 * Lists the active retail entries for one clothing item chosen on another screen. onCreate reads
 * the item key and index from the intent extras, then builds the retail list, and only then
 * creates the adapter, because the adapter receives the already filled list. filterPrice takes the
 * current price responses from WeatherModel, looks up the retail responses for each price id, and
 * keeps those matching the key.
 */
package com.obredex.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.obredex.control.adapters.ProductAdapter;
import com.obredex.model.WeatherModel;
import com.obredex.objects.Retail;
import com.obredex.objects.ServerPriceResponse;
import com.obredex.objects.ServerRetailResponse;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class ProductActivity.
 */
public class ProductActivity extends Activity {

    /** The aq. */
    AQuery aq;

    /** The font manager. */
    private FontManager fm;

    /** The list adapter for the product listing. */
    ProductAdapter productAdapter;

    /** The product list view. */
    ListView productList;

    /** the key for identifying clothes. */
    private String key;

    /** the index of the item clicked. */
    private int index;

    /** The current price list being displayed. */
    private List<ServerPriceResponse> currentPrice;

    /** The retail list. */
    private List<Retail> retailList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ac_product_list);

        aq = new AQuery(this);
        fm = FontManager.single();

        productList = (ListView) findViewById(R.id.productList);
        retailList = new ArrayList<Retail>();

        // getProduct must run before filterPrice, because the filter compares against key.
        // retailList must already exist, because filterPrice appends to it.
        getProduct();
        filterPrice();
        productAdapter = new ProductAdapter(this, retailList, index);
        productList.setAdapter(productAdapter);
        aq.id(R.id.product_title).typeface(fm.AMERICAN_TYPEWRITER);

    }

    /**
     * Gets the product to display.
     */
    private void getProduct() {
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        key = extras.getString("SelectedItem");
        index = extras.getInt("SelectedIndex");

    }

    /**
     * Filter the price listing given a certain item.
     */
    private void filterPrice() {
        currentPrice = WeatherModel.single().getPrice();

        final List<ServerRetailResponse> resultList = new ArrayList<ServerRetailResponse>();
        List<ServerRetailResponse> result = new ArrayList<ServerRetailResponse>();
        for (final ServerPriceResponse spr : currentPrice) {
            if (spr != null) {
                // Retail entries are looked up by the price id as a string. For prices with ids 5
                // and 7, getRetail("5") and getRetail("7") are both called and their non-null
                // results are concatenated.
                result = WeatherModel.single().getRetail("" + spr.price.id);
                if (result != null) {
                    resultList.addAll(result);
                }
            }
        }

        for (final ServerRetailResponse srr : resultList) {
            // An entry is kept only when its clothing filename equals the selected key and it is
            // active. Entries from every price are pooled first, so matches from all prices end up
            // in one list.
            if (srr.retail.clothing_filename.equals(key) && srr.retail.active) {
                retailList.add(srr.retail);
            }
        }

    }

}
