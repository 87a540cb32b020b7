/*
 * Envelope holding one Retail; CurrentFashion unwraps lists of these to count active offers.
 */
package com.obredex.objects;

public class ServerRetailResponse {

    public Retail retail;

}
