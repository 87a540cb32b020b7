/*
 * Settings screen that lists the purchased clothing collections, lets the user pick the active
 * one, and lists collections still for sale with their store prices. On creation it fetches the
 * collection catalogue from the server. The success callback starts in-app billing setup, whose
 * callback asks the store for details of every catalogue product id, and that answer fills the
 * parallel name and price lists behind the for-sale list. The restore button runs a separate
 * owned-items query that records matches as purchased and moves them out of the for-sale lists.
 * The chosen collection index is read from the shared collections model on resume and written back
 * on pause only if it changed.
 */
package com.obredex.control;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.obredex.api.WtfApiClient;
import com.obredex.billing.IabHelper;
import com.obredex.billing.IabResult;
import com.obredex.billing.Inventory;
import com.obredex.control.adapters.AdditionalCollectionsAdapter;
import com.obredex.control.adapters.CurrentCollectionsAdapter;
import com.obredex.model.CollectionsModel;
import com.obredex.objects.Clothing;
import com.obredex.objects.ServerCollectionResponse;
import com.obredex.view.LoadingDialog;
import com.obredex.wtfweather.C;
import com.obredex.wtfweather.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollectionsSettingsFragment extends Fragment {
	
	private static final String TAG = CollectionsSettingsFragment.class.getSimpleName();
	private ListView currentList;
	private ListView additionalList;
	private CurrentCollectionsAdapter currentAdapter;
	private AdditionalCollectionsAdapter additionalAdapter;
	
	private IabHelper helper;
	private WtfApiClient client;
	private List<Clothing> currentCollections;
	
	/**
	 * Collection index read in onResume; onPause compares the adapter's checked index against it
	 * so the model is written only when the selection actually changed.
	 */
	private int oldIndex;
	private AQuery aq;
	/**
	 * Catalogue from the server; after the fetch callback it no longer holds collections already
	 * purchased at that moment, and both the billing queries and the for-sale click handler
	 * iterate it.
	 */
	private List<ServerCollectionResponse> collectionsFromServer;
	private List<String> productIds;
	/**
	 * Collection names for sale and, at the same positions, their store prices; both stay null
	 * until the details query succeeds, and every removal takes the same index from both lists.
	 */
	private List<String> additionalCollections;
	private List<String> additionalPrices;
	
	/**
	 * Intent extra keys under which a tapped for-sale item's name, preview image, product id and
	 * price are passed to CollectionPreviewActivity.
	 */
	public static final String CLOTHING_TITLE = "ClothingTitle";
	public static final String CLOTHING_PREVIEW_IMG = "ClothingPreviewImage";
	public static final String PRODUCT_ID = "ProductId";
	public static final String CLOTHING_PRICE = "ClothingPrice";
	
	View.OnClickListener restoreBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a connection no owned-items query is started and only a toast is shown.
			if (client.isNetworkAvailable()) {
				helper.queryInventoryAsync(gotInventoryListener);
			} else {
				Toast.makeText(getActivity(), R.string.app_no_internet, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			
			if (result.isFailure()) {
				Log.d(TAG, "Got inventory problem when restore: " + result);
				Toast.makeText(getActivity(), R.string.app_server_error, Toast.LENGTH_LONG).show();
			} else {
				
				if (inventory != null) {
					List<String> ownedItems = inventory.getAllOwnedSkus();
					if (ownedItems != null) {
						if (ownedItems.size() > 0) {
							// The catalogue is loaded from the model when restore is pressed
							// before the server fetch has filled this field.
							if (collectionsFromServer == null) {
								collectionsFromServer = CollectionsModel.single().getCollections();
							}
							for (String ownedItem : ownedItems) {
								for (int i = 0; i < collectionsFromServer.size(); i++) {
									Clothing clothing = collectionsFromServer.get(i).clothing;
									
									//purchase item here could differ from product id from server under test configuration 
									if (ownedItem.equals((C.TEST_BUYING) ? "android.test.purchased" : clothing.product_id)) {
										Log.d(TAG, "AlreadyBought");
										
										Clothing existing = CollectionsModel.single().getPurchasedCollectionByProductId(clothing.product_id);
										// Checking first keeps a collection that is already
										// recorded from being added to the purchased list a second
										// time.
										if (existing == null) {
											CollectionsModel.single().addPurchasedCollection(clothing);
										}
										
										// Matching is by display name, not product id, because the
										// for-sale lists hold only names; the name and price are
										// removed at the same index so the two parallel lists stay
										// aligned. They are null if the first inventory query failed.
										int additionalIndex = additionalCollections == null ? -1 : additionalCollections.indexOf(clothing.name);
										if (additionalIndex != -1) {
											additionalCollections.remove(additionalIndex);
											additionalPrices.remove(additionalIndex);
										}
									}
								}
							}
						} else {
							// An empty owned list shows this toast but still falls through to the
							// list refresh and download dialog below.
							Toast.makeText(getActivity(), R.string.csa_owned_error, Toast.LENGTH_LONG).show();
						}
					}
				}
				// The lists are refreshed and the download dialog shown after any successful
				// query, including a null inventory or one with no owned items.
				currentAdapter.refreshAdapter(CollectionsModel.single().getPurchasedCollections());
				setAdditionalCollectionsAdapter(additionalCollections, additionalPrices);
				LoadingDialog loadingDlg = new LoadingDialog(getActivity(), C.DOWNLOAD_UNZIP_ALL_PURCHASED_COLLECTIONS, R.string.ls_downloading_coll);
				loadingDlg.show();
			}
		}
	};
	
	IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		
		@Override
		public void onIabSetupFinished(IabResult result) {
			
			// On failure only the spinner is hidden; the restore button stays as it was, since
			// only the inventory callback makes it visible.
			if (!result.isSuccess()) {
				Log.d(TAG, "In-app Billing setup problem: " + result);
				Toast.makeText(getActivity(), R.string.app_server_error, Toast.LENGTH_LONG).show();
				aq.id(R.id.progressBar3).invisible();
			} else {
				Log.d(TAG, "In-app Billing is setup successfully: " + result);
				// One product id per catalogue entry is requested; collections already purchased
				// were pruned from the catalogue by the fetch callback.
				productIds = new ArrayList<String>();
				for (ServerCollectionResponse collection : collectionsFromServer) {
					productIds.add(collection.clothing.product_id);
				}
				// Passing true asks the store for item details, which supply the price strings
				// that inventoryListener reads.
				helper.queryInventoryAsync(true, productIds, inventoryListener);
			}
		}
	};
	
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			
			if (result.isFailure() || inv == null) {
				Log.d(TAG, "Got inventory problem: " + result);
				Toast.makeText(getActivity(), R.string.app_server_error, Toast.LENGTH_LONG).show();
			} else {
				
				additionalCollections = new ArrayList<String>();
				additionalPrices = new ArrayList<String>();
				for (ServerCollectionResponse collection : collectionsFromServer) {
					// Products the store returns no details for are left off the for-sale list
					// entirely.
					if (inv.getSkuDetails(collection.clothing.product_id) != null) {
						//Get the description/title and Price here
						Log.d(TAG, "Product: " + inv.getSkuDetails(collection.clothing.product_id).getDescription());
						Log.d(TAG, "Price: " + inv.getSkuDetails(collection.clothing.product_id).getPrice());
						
						Clothing clothing = CollectionsModel.single().getPurchasedCollectionByProductId(collection.clothing.product_id);
						// Collections already recorded as purchased are skipped, so a catalogue of
						// three with one owned yields two names and two prices at matching
						// positions.
						if (clothing == null) {
							additionalCollections.add(collection.clothing.name);
							additionalPrices.add(inv.getSkuDetails(collection.clothing.product_id).getPrice());
						}
					}
				}
				additionalAdapter.setNewContent(additionalCollections, additionalPrices);
			}
			
			// Runs whether the query succeeded or not, so the restore button appears and the
			// spinner stops in both cases.
			aq.id(R.id.btn_restore).visible();
			aq.id(R.id.progressBar3).invisible();
		}
	};
	
	WtfApiClient.WtfApiClientListener clothingsListener = new WtfApiClient.WtfApiClientListener() {
		
		@Override
		public void onSuccess(Object result) {
			// The raw response is stored in the model as a string, and getCollections below reads
			// it back as a list; billing setup started here reads collectionsFromServer in its
			// callback.
			CollectionsModel.single().setCollections(result.toString());
			setupBillingService();
			collectionsFromServer = CollectionsModel.single().getCollections();
			//Drop the collections that are already purchased
			Iterator<ServerCollectionResponse> it = collectionsFromServer.iterator();
			while(it.hasNext()) {
				ServerCollectionResponse collection = it.next();
				Clothing clothing = CollectionsModel.single().getPurchasedCollectionByProductId(collection.clothing.product_id);
				if (clothing != null) {
					it.remove();
				}
			}
		}
		
		@Override
		public void onError(int status) {
			Toast.makeText(getActivity(), R.string.app_server_error, Toast.LENGTH_LONG).show();
		}
	};
	
	AdapterView.OnItemClickListener currentItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			// Row 0 is the header, so list positions are one more than adapter indexes; checking
			// row 3 selects collection index 2, and the row is re-checked so list and adapter
			// agree.
			int index = currentList.getCheckedItemPosition() - 1;
			currentAdapter.setCheckedItem(index);
			currentList.setItemChecked(index + 1, true);
		}
	};
	
	AdapterView.OnItemClickListener additionalItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Subtract one for the header row, so position 1 maps to the first name and price.
			int index = position - 1;
			String title = additionalCollections.get(index);
			String price = additionalPrices.get(index);
			boolean found = false;
			
			for (ServerCollectionResponse c : collectionsFromServer) {
				// The lookup goes by name, ignoring case, because the for-sale lists store names
				// rather than product ids.
				if (title.equalsIgnoreCase(c.clothing.name)) {
					found = true;
					Intent i = new Intent(getActivity(), CollectionPreviewActivity.class);
					i.putExtra(CLOTHING_TITLE, title);
					i.putExtra(CLOTHING_PRICE, price);
					i.putExtra(CLOTHING_PREVIEW_IMG, c.clothing.preview);
					i.putExtra(PRODUCT_ID, c.clothing.product_id);
					startActivity(i);
					break;
				}
			}
			
			if (!found) {
				Toast.makeText(getActivity(), "Can't find purchase item in the server list by it's name", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ac_settings_collections, null);
		
		aq = new AQuery(v);
		aq.id(R.id.title).getTextView().setText(R.string.csa_title);
		
		client = new WtfApiClient(getActivity());
		
		currentList = aq.id(R.id.list_current).getListView();
		additionalList = aq.id(R.id.list_for_sale).getListView();
		
		// Headers are added before the adapters are set, with null data and not selectable, so
		// they take position 0 in both lists.
		currentList.addHeaderView(generateHeaderView(R.string.csa_cur_cols), null, false);
		
		// Offline, the for-sale list gets a different header, no fetch is made, and that list
		// stays empty.
		if (!client.isNetworkAvailable()) {
			additionalList.addHeaderView(generateHeaderView(R.string.csa_more_cols), null, false);
			aq.id(R.id.progressBar3).invisible();
			Toast.makeText(getActivity(), R.string.app_no_internet, Toast.LENGTH_LONG).show();
		} else {
			additionalList.addHeaderView(generateHeaderView(R.string.csa_buy_cols), null, false);
			ProgressDialog pd = new ProgressDialog(getActivity());
			pd.setMessage(getString(R.string.csa_loading));
			
			//After getting collections, we set IabHelper, ask about status of each collection
			client.getAdditionalClothings(clothingsListener);
		}
		
		setCurrentCollectionsAdapter();
		// The for-sale adapter starts with no data; the inventory callback later fills it through
		// setNewContent.
		setAdditionalCollectionsAdapter(null, null);
		
		aq.id(R.id.btn_restore).clicked(restoreBtnListener);
		
		return v;
	}
	
	@Override
	public void onDestroy() {
		if (helper != null) {
			// Disposing releases the billing connection; clearing the field keeps a later call
			// from disposing it again.
			helper.dispose();
			helper = null;
		}
		if (aq != null) {
			aq.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//Current index value should be retrieved and object should be synchronized
		int index = CollectionsModel.single().getCurrentCollectionIndex();
		oldIndex = index;
		
		List<Clothing> purchased = CollectionsModel.single().getPurchasedCollections();
		currentAdapter.refreshAdapter(purchased);
		currentAdapter.setCheckedItem(index);
		currentList.setItemChecked(index + 1, true);
		
		// Collections that became purchased while this fragment was away are dropped from the
		// for-sale lists by name, both lists at the same index, before the adapter is rebuilt.
		if (additionalCollections != null && additionalPrices != null) {
			for (Clothing c : purchased) {
				int i = additionalCollections.indexOf(c.name);
				
				if (i != -1) {
					additionalCollections.remove(i);
					additionalPrices.remove(i);
				}
			}
			
			setAdditionalCollectionsAdapter(additionalCollections, additionalPrices);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		int index = currentAdapter.getCheckIndex();
		if (index != oldIndex) {
			//Save the newly selected collection
			CollectionsModel.single().setCurrentCollection(index);
		}
	}
	
	private void setupBillingService() {
		if (client.isNetworkAvailable()) {
			// A new helper is created on each successful catalogue fetch, using the app's billing
			// key.
			helper = new IabHelper(getActivity(), C.IAB_BASE64_KEY);
			helper.startSetup(iabSetupFinishedListener);
		} else {
			aq.id(R.id.progressBar3).invisible();
			Toast.makeText(getActivity(), R.string.app_no_internet, Toast.LENGTH_LONG).show();
		}
	}
	
	private View generateHeaderView(int stringId) {
		TextView v = (TextView) getActivity().getLayoutInflater().inflate(R.layout.v_settings_header, null);
		v.setText(stringId);
		return v;
	}
	
	private void setCurrentCollectionsAdapter() {
		currentCollections = CollectionsModel.single().getPurchasedCollections();
		currentAdapter = new CurrentCollectionsAdapter(getActivity(), currentCollections);
		currentList.setAdapter(currentAdapter);
		currentList.setOnItemClickListener(currentItemClickListener);
		currentList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Plus one for the header row, so the saved index lines up with its list row.
		currentList.setItemChecked(CollectionsModel.single().getCurrentCollectionIndex() + 1, true);
	}
	
	private void setAdditionalCollectionsAdapter(List<String> additionalCollections, List<String> additionalPrices) {
		// Each call builds a new adapter and reattaches the click listener; onCreateView passes
		// null lists here before any data exists.
		additionalAdapter = new AdditionalCollectionsAdapter(getActivity(), additionalCollections, additionalPrices);
		additionalList.setAdapter(additionalAdapter);
		additionalList.setOnItemClickListener(additionalItemClickListener);
	}
	
}
