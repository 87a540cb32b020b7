/*
 * Envelope holding a single Forecast object in its forecast field.
 */
package com.obredex.objects;

public class ServerForecastResponse {

    public Forecast forecast;

}
