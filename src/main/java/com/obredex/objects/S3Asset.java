/*
 * Wraps a single public url string for a stored asset.
 */
package com.obredex.objects;

public class S3Asset {
    public String url;
}
