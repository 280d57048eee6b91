/*
 * Holds one shared instance with a settable listener.
 */
package com.lantalix.gksdk.network;

public class SdkHolder {

    public interface SdkListener {

    }
    public final static SdkHolder instance = new SdkHolder();
    public SdkListener listener;
}
