/*
 * Stand-in for the MSA OAID SDK (com.bun.miitmdid, not served by any registry): the device's
 * anonymous ids.
 */
package com.bun.miitmdid.interfaces;

/**
 * Unlike the SDK's supplier, this one lacks getVAID and getAAID.
 */
public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
