/*
 * Public-field data holder for one clothing product, with its name, store ids, product type and
 * status, an S3 asset, and an active flag defaulting to false.
 */
package com.obredex.objects;

public class Clothing {

    public boolean active = false;
    public String android_id;
    public String apple_id;
    public String name;
    public String preview;
    public int priority_id;
    public String product_id;
    public String product_type;
    public S3Asset s3_asset;
    public String status;

    public Clothing(){}

    public Clothing(String name){
        this.name = name;
    }

    public Clothing(String name, String id){
        this.name = name;
        this.product_id = id;
    }

}
