/*
 * Stand-in for the store's in-app billing helper: the store cannot be had here. It answers
 * unpaid: setup succeeds, nothing is owned, each asked-for SKU of its small catalogue has details,
 * and a purchase fails. Only a test's own call to setPaid makes a purchase succeed and the SKU
 * owned. Answers come on the main thread, after the call returns, as the store's do.
 */
package com.obredex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/** SKU to title and price. */
	private static final Map<String, String[]> CATALOGUE = new LinkedHashMap<String, String[]>();
	static {
		CATALOGUE.put("obredex.wtf.winter", new String[] {"Winter Collection", "$1.99"});
		CATALOGUE.put("obredex.wtf.summer", new String[] {"Summer Collection", "$0.99"});
	}

	private static final Set<String> paid = new HashSet<String>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: marks a SKU as paid for, or not, in this process.
	 */
	public static void setPaid(String sku, boolean isPaid) {
		if (isPaid) {
			paid.add(sku);
		} else {
			paid.remove(sku);
		}
	}

	public static String getResponseDesc(int code) {
		switch (code) {
		case BILLING_RESPONSE_RESULT_OK:
			return "OK";
		case BILLING_RESPONSE_RESULT_USER_CANCELED:
			return "not paid";
		default:
			return "error " + code;
		}
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		inventory.owned.addAll(paid);
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				String[] item = CATALOGUE.get(sku);
				if (item != null) {
					inventory.details.put(sku, new SkuDetails(item[0], item[1]));
				}
			}
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				if (paid.contains(sku)) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null), new Purchase(sku));
				} else {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, null), null);
				}
			}
		});
	}

	/**
	 * No store activity is ever started, so no result is the store's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}

	private void post(final Runnable answer) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed) {
					answer.run();
				}
			}
		});
	}
}
