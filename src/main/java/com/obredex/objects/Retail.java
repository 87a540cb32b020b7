/*
 * Public-field record of one retail offer; CurrentFashion counts active entries by
 * clothing_filename.
 */
package com.obredex.objects;

public class Retail {

    public boolean active;

    public String clothing_filename;

    public String logo;

    public String name;

    public String product;

    public String product_image;

    public String referral;

    public String url;
}
