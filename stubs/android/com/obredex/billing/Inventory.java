/*
 * Stand-in for the store's inventory (see IabHelper): the owned SKUs and the details asked for.
 */
package com.obredex.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	final List<String> owned = new ArrayList<String>();
	final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(owned);
	}

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}
}
