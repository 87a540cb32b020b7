/*
 * Envelope holding a single Clothing object in its clothing field.
 */
package com.obredex.objects;

public class ServerCollectionResponse {

    public Clothing clothing;

}
