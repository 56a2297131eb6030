/*
 * Plain holder for one discovered cast receiver's display name and IP address.
 */
package com.rennorel.android.core.castscreen;

public class CastScreenDevice {
    public String name;
    public String ip;
}
