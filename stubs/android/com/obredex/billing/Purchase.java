/*
 * Stand-in for a store purchase (see IabHelper).
 */
package com.obredex.billing;

public class Purchase {

	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
