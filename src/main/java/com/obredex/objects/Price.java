/*
 * Public-field record of one price tag: its name, numeric id, clothing id, per-variant images, x/y
 * fractions that CurrentFashion scales by view size, and its retail entries.
 */
package com.obredex.objects;

import java.util.List;

public class Price {

    public String clothing_id;

    public String f_img;

    public String f_img_android;

    public float f_x;

    public float f_y;

    public double height;

    public int id;

    public String m_img;

    public String m_img_android;

    public float m_x;

    public float m_y;

    public String name;

    public List<Retail> retails;

    public double width;


}
