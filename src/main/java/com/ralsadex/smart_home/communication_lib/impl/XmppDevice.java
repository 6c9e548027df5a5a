/*
 * Turns a roster entry of an XMPP connection into a device. The entry's user becomes the fixed
 * device id and its name becomes the device name, while online comes from the roster's presence
 * for that user. send stamps a sequence number into the message and passes it to the XmppComm
 * singleton, which returns the reply.
 */
package com.ralsadex.smart_home.communication_lib.impl;

import com.ralsadex.smart_home.communication_lib.interfaces.TCLDevice;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;

/**
 * A device of the account's roster, reached through the cloud.
 */
public class XmppDevice extends TCLDevice {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not written when the device is serialized.
     */
    private transient XMPPConnection xmpp;

    public XmppDevice(XMPPConnection xmpp, RosterEntry entry) {
        super(entry.getUser(), entry.getName(), null, 2);
        // Assigned before setRosterEntry, because that method reads the roster through this
        // connection.
        this.xmpp = xmpp;
        setRosterEntry(entry);
    }

    public void setRosterEntry(RosterEntry entry) {
        setDeviceName(entry.getName());
        setOnline(xmpp.getRoster().getPresence(entry.getUser()).isAvailable());
    }

    @Override
    public String send(String msg) {
        // Every ":::" in the message gets the same number from UdpComm.getSeqPlus.
        msg = msg.replace(":::", Integer.toString(UdpComm.getSeqPlus()));
        return XmppComm.getInstance().sendMessageForResult(msg, this);
    }
}
