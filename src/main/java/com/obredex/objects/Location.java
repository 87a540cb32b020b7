/*
 * Plain holder of six public string fields describing a location.
 */
package com.obredex.objects;

public class Location {

    public String zmv;
    public String tz;
    public String tzs;
    public String name;
    public String l;
    public String c;

}
