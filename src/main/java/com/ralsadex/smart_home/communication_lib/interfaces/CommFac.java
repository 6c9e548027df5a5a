/*
 * Static slots that the calling app fills before it uses the library, plus a getter that returns
 * the XmppComm singleton so that every caller shares one connection.
 */
package com.ralsadex.smart_home.communication_lib.interfaces;

import android.content.Context;

import com.ralsadex.smart_home.communication_lib.impl.XmppComm;

/**
 * The library's entry: the calling app sets {@link #app} and {@link #currDevice}.
 */
public class CommFac {

    /** the calling app's Context; the library only reads it */
    public static Context app;

    /** the device that the app shows now */
    public static TCLDevice currDevice;

    /**
     * Uses the default server; XmppComm.getInstance(host, port) gives a connection to another one.
     */
    public static XmppComm getXmppConnection() {
        return XmppComm.getInstance();
    }
}
