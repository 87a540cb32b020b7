/*
 * Stand-in for a store product's details (see IabHelper).
 */
package com.obredex.billing;

public class SkuDetails {

	private final String description;
	private final String price;

	SkuDetails(String description, String price) {
		this.description = description;
		this.price = price;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}
