package com.obredex.objects;

/**
 * Holds one forecast period; the NOW, TONIGHT, TOMORROW and DAY_AFTER constants select the
 * forecast period.
 */
public class Forecast {

    public static final int NOW = 0;
    public static final int TONIGHT = 1;
    public static final int TOMORROW = 2;
    /**
     * DAY_AFTER is 4, not 3, so code comparing against these constants must use the names rather
     * than assume a contiguous range.
     */
    public static final int DAY_AFTER = 4;

    public String avehumidity;
    public String avewind_kph;
    public String avewind_mph;
    public String conditions;
    public String fcttext;
    public String fcttext_metric;
    public Double feelslike_c;
    public Double feelslike_f;
    public String icon;
    /**
     * Each imgN_f/imgN_m pair names the clothing image for tag slot N; the _f set is used when the
     * model is C.GAL, the _m set otherwise.
     */
    public String img1_f;
    public String img1_m;
    public String img2_f;
    public String img2_m;
    public String img3_f;
    public String img3_m;
    public String img4_f;
    public String img4_m;
    public String img5_f;
    public String img5_m;
    public String local_hour;
    public String maxhumidity;
    public String minhumidity;
    public Double period;
    public String precip_today_string;
    public String relative_humidity;
    public Double temp_c;
    public Double temp_f;
    public Double temp_c_hi;
    public Double temp_f_hi;
    public Double temp_c_lo;
    public Double temp_f_lo;
    public String tip1_f;
    public String tip1_m;
    public String tip2_f;
    public String tip2_m;
    public String tip3_f;
    public String tip3_m;
    public String title;
    public String uv;
    public Double wind_kph;
    public Double wind_mph;
    public String wind_string;

}
