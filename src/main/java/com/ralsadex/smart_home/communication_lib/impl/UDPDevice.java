/*
 * Represents one device on the local network that is reached over UDP, built from the XML
 * Declaration messages that UdpComm receives. parseXmlToDevice either updates the entry already
 * held in the shared static devicesMap, keyed by MAC, or constructs a new device. A new device
 * registers itself, broadcasts a device-changed intent and starts a ping timer. send and the timer
 * both route traffic through UdpComm and count consecutive missing replies in timeoutTimes; once
 * the count passes TIMEOUT_LIMIT, checkTimeout stops the timer and drops the device from the map.
 */
package com.ralsadex.smart_home.communication_lib.impl;

import android.content.Intent;
import android.util.Log;

import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;
import com.ralsadex.smart_home.communication_lib.interfaces.TCLDevice;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UDPDevice extends TCLDevice implements Serializable  {
    private static final long serialVersionUID = 1493646618404950788L;

    private static final String TAG = "UDPDevice";

    /**
     * Shared by all instances and exposed by UdpComm.getDevices. The constructor adds entries, and
     * checkTimeout and removeSelf remove them from timer and listener threads, hence the
     * concurrent map.
     */
    public static volatile Map<String, UDPDevice> devicesMap = new ConcurrentHashMap<String, UDPDevice>();

    /**
     * A device is dropped when timeoutTimes exceeds 2, i.e. on the third failure in a row with no
     * reply in between.
     */
    private final int TIMEOUT_LIMIT = 2;
    /**
     * Milliseconds between ping checks, and also the minimum quiet time since the last send before
     * a ping goes out.
     */
    private final int PING_INTERVAL = 10000;

    private InetAddress inetAddress;
    private int port;
    private boolean devHidden;

    /**
     * Removes the device from the XMPP connection only on a change from present to absent. Because
     * the field starts false, the call from the constructor can never trigger that removal.
     */
    public void setPresence(boolean presence) {
        if (this.presence == true && presence == false) {
            //remove from xmpp
            CommFac.getXmppConnection().removeDevice(getDeviceId());
        }
        this.presence = presence;
    }

    private boolean presence;

    /**
     * timeout times
     */
    public volatile int timeoutTimes;

    /**
     * Transient, so it is not kept through serialization. devicePing creates a timer only while
     * this is null.
     */
    private transient Timer timer;

    /**
     * Set at construction and on each send. The ping task skips its run while less than
     * PING_INTERVAL has passed since this time.
     */
    private long sendTime = System.currentTimeMillis();

    public boolean isDevHidden() {
        return devHidden;
    }

    public void setDevHidden(boolean devHidden) {
        this.devHidden = devHidden;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void clearTimeoutTimes(){
    	timeoutTimes = 0;
    }


    /**
     * All values arrive as strings from XML. A port that is null or not a number throws
     * NumberFormatException here, before the device is registered.
     */
    public UDPDevice(String devMac, String devName, String devType, int goalType, String ip, String port,
                     String isLock, String hidden, String presence) {
        super(devMac, devName, devType, goalType);

        // A newly built device always starts online.
        super.setOnline(true);

        try {
            this.inetAddress = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        this.port = Integer.valueOf(port);

        if (isLock != null) {
            // Only the exact lowercase text "on" sets the flag; "ON", "1" or an absent value all
            // mean false.
            setDeviceLock("on".equals(isLock));
        } else {
            setDeviceLock(false);
        }

        if (hidden != null) {
            devHidden = "on".equals(hidden);
        } else {
            devHidden = false;
        }
        
        if (presence != null) {
            setPresence("on".equals(presence));
        } else {
            // Sets the field directly rather than through setPresence, so no XMPP removal is
            // attempted.
            this.presence = false;
        }

        // Registering here replaces any earlier entry under the same MAC. A later Declaration for
        // this MAC then reaches the update branch of parseXmlToDevice instead of building a second
        // device.
        devicesMap.put(devMac, this);
        
		if (CommFac.app != null) {
			Intent intent = new Intent("com.ralsadex.udp.UDP_DEVICE_CHANGED");
			intent.setPackage(CommFac.app.getPackageName());
			intent.putExtra("DEVICE_ID", devMac);
			CommFac.app.sendBroadcast(intent);
		}
		// Starts the periodic ping; the first check runs PING_INTERVAL ms after construction.
		devicePing();
    }

    @Override
    public String send(String msg) {
        // Every ":::" placeholder becomes the next sequence number, e.g. seq=":::" turns into
        // seq="100" on the first call.
        msg = msg.replace(":::", Integer.toString(UdpComm.getSeqPlus()));
        String sendBackMsg = null;
        //update send time
        sendTime = System.currentTimeMillis();
        // Passing true lets UdpComm send up to three times and wait for a reply each time. A null
        // result means no reply came from the device's address.
        sendBackMsg = UdpComm.getInstance().send(this, msg,true);
        if (sendBackMsg == null) {
            // Counts this failure toward removal; a single successful reply resets the count to
            // zero.
            timeoutTimes ++;
            checkTimeout();
        } else {
            timeoutTimes = 0;
        }
		Log.e(TAG, "-----------UDPDevice---------send----");
		
		// Broadcast even when the reply is null, so receivers can get a null Message extra.
		doMessageBroadcast(sendBackMsg);
        return sendBackMsg;
    }

	private void doMessageBroadcast(String message) {
		if (CommFac.app == null) {
			return;
		}
		final String action = "com.ralsadex.udp.UDP_NOTIFY_RECEIVER";
		Intent intent = new Intent(action);
		intent.setPackage(CommFac.app.getPackageName());
		intent.putExtra("IP", inetAddress.getHostAddress());
		intent.putExtra("Message", message);
		CommFac.app.sendBroadcast(intent);
	}
	
    /**
     * Reads the device fields from a Declaration message and returns the new or updated device.
     * Returns null when there is no DevMAC, or when the MAC of an already known device contains
     * "@". Exceptions from the parser and from port parsing propagate to the caller.
     */
    public static UDPDevice parseXmlToDevice(String xml) throws Exception {
    	Log.e(TAG, "-----------UDPDevice---------parseXmlToDevice----");
        String devMac = null;
        String devType = null;
        String devIP = null;
        String devPort = null;
        String devName = null;
        String devLock = null;
        String devHidden = null;
        String presence = null;
        UDPDevice device = null;
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");

        int eventType = parser.next();
        String tmp = "";
        while (true) {
        	if (eventType == XmlPullParser.END_DOCUMENT) {
        		break;
        	}
        	// Each text event is stored under the name of the most recent start tag; tags not
        	// listed below are ignored.
        	if (eventType == XmlPullParser.START_TAG) {
        		tmp = parser.getName();
        	} else if (eventType == XmlPullParser.TEXT) {
        		String text = parser.getText();
            	if (tmp.equals("DevName")) {
            		devName = text;
            	} else if (tmp.equals("DevType")) {
            		devType = text;
            	} else if (tmp.equals("DevMAC")) {
            		devMac = text;
            	} else if (tmp.equals("DevIP")) {
            		devIP = text;
            	} else if (tmp.equals("DevPort")) {
            		devPort = text;
            	} else if (tmp.equals("DevLock")) {
            		devLock = text;
            	} else if (tmp.equals("DevHidden")) {
            		devHidden = text;
            	} else if (tmp.equals("Presence")) {
            		presence = text;
            	}
        	}
        	eventType = parser.next();
        }

        if (devMac == null) {
            return device;
        }

        // A known MAC is updated in place and its failure count cleared, since a fresh Declaration
        // shows the device is answering.
        if (devicesMap.containsKey(devMac)) {

            //if device isn't null,maybe its param is changed,so operate the device
            if (devMac != null && !devMac.contains("@")) {
                device = devicesMap.get(devMac);
                //change device params
                device.setParams(devName, devIP, devPort, devLock, devHidden,presence);
                //clear count
                device.clearTimeoutTimes();
            }

        } else {
            Log.i(TAG, "Mac : " + devMac
                    + " , type : " + devType
                    + " , ip : " + devIP
                    + " , port : " + devPort
                    + " , name : " + devName
                    + " , lock : " + devLock
                    + " , hidden : " + devHidden
                    + " , presence :" + presence);
            // Devices found this way are always given goal type 1.
            device = new UDPDevice(devMac, devName, devType, 1, devIP, devPort, devLock, devHidden, presence);
        }


        return device;
    }

    /**
     * Returns at once if a timer already exists, so repeated calls never stack a second timer.
     */
    private void devicePing() {
        if (timer != null) {
            return;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // sendTime moves only in send, so once the device has been idle for an interval,
                // every later run pings. A device kept busy through send is not pinged.
                long sendInterval = System.currentTimeMillis() - sendTime;
                if (sendInterval < PING_INTERVAL) {
                    Log.i(TAG, getDeviceId() + " ping time not enough! " + sendInterval / 1000);
                    return;
                }

                String pingBackMsg = "";
                String seq = Integer.toString(UdpComm.getSeqPlus());
                // Pings go out only while UdpComm has device pinging enabled; otherwise the count
                // is left unchanged.
                if (UdpComm.getInstance().isRunDevicePingBC()) {
                    // A single attempt without resend, so one lost keepAlive counts as one
                    // failure.
                    pingBackMsg = UdpComm.getInstance().send(UDPDevice.this, UdpComm.syncMsg.replace(":::", seq),false);
                    Log.i(TAG, getDeviceId() + " UDP_ping: " + pingBackMsg + " - " + seq + " - " + timeoutTimes);
                    if (pingBackMsg != null) {
                    	if (CommFac.app != null) {
	                    	// This comparison with the current device only writes a log entry; it
	                    	// does not change the outcome.
	                    	if (CommFac.currDevice != null
	                    			&& CommFac.currDevice instanceof UDPDevice) {
	                    		UDPDevice dev = (UDPDevice) CommFac.currDevice;
	                    		if (!dev.getInetAddress().getHostAddress()
	                    				.equalsIgnoreCase(inetAddress.getHostAddress())) {
	                    			Log.i(TAG, inetAddress.getHostAddress() + "  not currDevice!!!!!!!!!!!!!");
	                    		}
	                    	}
                    	}
                        timeoutTimes = 0;
                    } else {
                        timeoutTimes++;
                    }
                    checkTimeout();
                }
            }
        }, PING_INTERVAL, PING_INTERVAL);

    }

    private void checkTimeout() {
        // Once removed, the device is gone from the map, and a later Declaration for the same MAC
        // builds a new object rather than reviving this one.
        if (timeoutTimes > TIMEOUT_LIMIT) {
            Log.i(TAG, getDeviceId() + " is out!");
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            devicesMap.remove(getDeviceId());

			if (CommFac.app != null) {
				Intent intent = new Intent("com.ralsadex.udp.UDP_DEVICE_CHANGED");
				intent.setPackage(CommFac.app.getPackageName());
				intent.putExtra("DEVICE_ID", getDeviceId());
				CommFac.app.sendBroadcast(intent);
			}

        }
    }

    @Override
    public boolean isDeviceLock() {
        return super.isDeviceLock();
    }

    /**
     * Applies the same string rules as the constructor to an existing device. A null presence
     * clears the flag directly and skips the XMPP removal that setPresence(false) would perform
     * for a present device.
     */
    public void setParams(String devName, String inetAddress, String port, String isLock, String hidden, String presence) {
    	setDeviceName(devName);
    	 try {
            this.inetAddress = InetAddress.getByName(inetAddress);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    	
        this.port = Integer.valueOf(port);

        if (isLock != null) {
            setDeviceLock("on".equals(isLock));
        } else {
            setDeviceLock(false);
        }

        if (hidden != null) {
            devHidden = "on".equals(hidden);
        } else {
            devHidden = false;
        }
        
        if (presence != null) {
            setPresence("on".equals(presence));
        } else {
            this.presence = false;
        }

    }

    /**
     * Performs the same removal as a timeout, but sends no device-changed broadcast.
     */
    public void removeSelf() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        devicesMap.remove(getDeviceId());
    }

}
