/*
 * Envelope holding one Price; CurrentFashion reads its name, id and retails through it.
 */
package com.obredex.objects;

public class ServerPriceResponse {

    public Price price;
}
