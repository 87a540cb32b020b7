/*
 * Shows a clothing collection for sale from intent extras and sells it through in-app billing.
 * onCreate starts billing setup, fills title, price and preview image, and either hides the buy
 * button when the collection is already owned or wires it to the purchase flow. A successful
 * purchase of the expected SKU records the collection as purchased and downloads its asset with a
 * progress bar. When the download succeeds, the collection becomes current and the file is
 * unzipped. onActivityResult passes results to the helper so the purchase flow can finish, and
 * onDestroy disposes the helper.
 */
package com.obredex.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.obredex.api.WtfApiClient;
import com.obredex.billing.IabHelper;
import com.obredex.billing.IabResult;
import com.obredex.billing.Purchase;
import com.obredex.model.CollectionsModel;
import com.obredex.objects.Clothing;
import com.obredex.objects.ServerCollectionResponse;
import com.obredex.wtfweather.AppDataManager;
import com.obredex.wtfweather.AppFolderManager;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

import java.io.File;
import java.io.IOException;

public class CollectionPreviewActivity extends Activity {
    private static final String TAG = CollectionPreviewActivity.class.getSimpleName();
    private AQuery aq;
    private String title;
    private String price;
    private String previewImg;
    private String productId;
    private IabHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_preview);

        // Billing setup starts before the views are filled, and its outcome is only logged.
        setupBillingService();

        aq = new AQuery(this);
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar2);

        parseClothing();
        // The header views are filled only when all three display extras are present.
        if (title != null && price != null && previewImg != null) {
            aq.id(R.id.txt_sale_col_name).text(title);
            aq.id(R.id.txt_col_price).text(price);
            aq.id(R.id.img_preview).progress(pb).image(previewImg, true, false);
            aq.id(R.id.txt_sale_col_name).typeface(FontManager.single().AMERICAN_TYPEWRITER);
        }
        // productId decides ownership; an owned collection shows the info text in place of the buy
        // button.
        if (CollectionsModel.single().getPurchasedCollectionByProductId(productId) != null) {
            aq.id(R.id.btn_buy).gone();
            aq.id(R.id.txt_info).visible();
        }
        else {
            aq.id(R.id.btn_buy).clicked(buyBtnListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (helper != null) {
            helper.dispose();
        }
        helper = null;
    }

    private void setupBillingService() {
        helper = new IabHelper(this, C.IAB_BASE64_KEY);
        helper.startSetup(iabSetupFinishedListener);
        helper.enableDebugLogging(true);
    }

    IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult iabResult) {
            if (!iabResult.isSuccess()) {
                Log.d(TAG, "In-app Billing setup problem: " + iabResult);
            } else {
                Log.d(TAG, "In-app Billing is setup successfully: " + iabResult);
            }
        }
    };

    private void parseClothing() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // These keys must match the ones the launching screen puts into the intent.
            title = extras.getString("ClothingTitle");
            price = extras.getString("ClothingPrice");
            previewImg = extras.getString("ClothingPreviewImage");
            productId = extras.getString("ProductId");
        }
    }

    View.OnClickListener buyBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            buyClothing();
        }
    };

    public void buyClothing() {
        // With TEST_BUYING the static test SKU is bought in place of the real product id; 1234 is
        // the request code for this purchase flow.
        helper.launchPurchaseFlow(this,
                C.TEST_BUYING? "android.test.purchased" : productId, 1234,
                purchaseFinishedListener);
        // The button stays hidden from here on, whatever the purchase result.
        aq.id(R.id.btn_buy).gone();
    }

    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
                Log.d(TAG, "Purchasing fail: " + result);
            }
            else if (info.getSku().equals(C.TEST_BUYING? "android.test.purchased" : productId)) {
                Log.d(TAG, "Purchasing success");
                ServerCollectionResponse purchased = CollectionsModel.single().getCollectionByProductId(productId);
                if (purchased != null) {
                    Clothing collection = CollectionsModel.single().getPurchasedCollectionByProductId(productId);
                    // Adding only when not yet purchased avoids a duplicate entry, but the asset
                    // is downloaded in either case.
                    if (collection == null) {
                        CollectionsModel.single().addPurchasedCollection(purchased.clothing);
                    }
                    WtfApiClient client = new WtfApiClient(CollectionPreviewActivity.this);
                    ProgressBar pb = aq.id(R.id.progressBar1).getProgressBar();
                    // The file name is taken from the asset URL, and the title, price and info
                    // text are hidden while the progress bar runs.
                    String fileName =  AppFolderManager.single().getNameFromUrl(purchased.clothing.s3_asset.url);
                    client.downloadClothingWithProgress(fileName, purchased.clothing.s3_asset.url, pb, clothingDownloadListener);
                    aq.id(R.id.txt_sale_col_name).gone();
                    aq.id(R.id.txt_col_price).gone();
                    aq.id(R.id.txt_info).gone();
                }
            }
        }
    };

    WtfApiClient.WtfApiClientListener clothingDownloadListener = new WtfApiClient.WtfApiClientListener() {
        @Override
        public void onSuccess(Object result) {
            aq.id(R.id.txt_sale_col_name).visible();
            aq.id(R.id.txt_col_price).visible();
            aq.id(R.id.txt_info).visible();
            aq.id(R.id.progressBar1).gone();
            setCurrentCollection();
            try {
                // The listener receives the downloaded file; an unzip failure is only logged, and
                // the current collection is already set by then.
                File f = (File) result;
                AppDataManager.single().unzipData(f.getPath());
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage());
            }
        }

        @Override
        public void onError(int status) {
            Log.d(TAG, "Error when downloading clothing. Status code: " + String.valueOf(status));
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not handle fall through to the superclass.
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    private void setCurrentCollection() {
        // Example: with three purchased collections the current index becomes 2, the last one in
        // the list.
        int currentIndex = CollectionsModel.single().getPurchasedCollections().size() - 1;
        CollectionsModel.single().setCurrentCollection(currentIndex);
    }
}
