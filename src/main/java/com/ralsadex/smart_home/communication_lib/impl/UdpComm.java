/*
 * Handles the UDP traffic to local devices: a singleton with a listener thread, a request/reply
 * sender and a discovery broadcaster. listenDevice receives datagrams on BROADCAST_PORT, and
 * doBroadcast routes them by msgid. Declaration messages go to UDPDevice.parseXmlToDevice, and
 * status updates from the current device are forwarded as an intent. UDPDevice calls send for each
 * request and ping, and doFindDeviceBroadcast repeatedly broadcasts a SearchDevice message so
 * devices announce themselves. Device state lives in UDPDevice.devicesMap, which this class only
 * exposes and clears.
 */
package com.ralsadex.smart_home.communication_lib.impl;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;

import com.ralsadex.smart_home.communication_lib.common.ParselUtil;
import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("DefaultLocale")
public class UdpComm {

    private final String TAG = "UdpComm";
    private final int TIMEOUT = 4000;
    private final int MAXTRIES = 3;
    private final int BROADCAST_PORT = 10074;
    private final int FIND_DEVICE_PORT = 10075;
    /**
     * Shared sequence counter. getSeqPlus returns the current value and then increments it, so the
     * first call yields 100.
     */
    private static int seq = 100;

    public static String syncMsg1 = "<msg msgid=\"SyncStatusReq\" type=\"Notify\" seq=\":::\"><SyncStatusReq></SyncStatusReq></msg>";

    /**
     * Keep-alive request used by UDPDevice pings; ":::" is replaced by a sequence number before
     * sending.
     */
    public static String syncMsg = "<msg msgid=\"keepAlive\" type=\"Control\" seq=\":::\"><keepAlive></keepAlive></msg>";

    /**
     * Created eagerly, so the null check in getInstance finds it already set.
     */
    private static UdpComm udpComm = new UdpComm();

    private Thread bcThread;

    private Thread findThread = null;
    DatagramSocket findDeviceSocket = null;

    /**
     * Reports the find-device flag, not the ping flag.
     */
    public boolean isRunDeviceBC() {
        return isRunFindDeviceBC;
    }

    /**
     * volatile because the discovery thread reads it while start and stop are called from other
     * threads.
     */
    private volatile boolean isRunFindDeviceBC = false;
    private boolean isRunDevicePingBC = false;

    public boolean isRunDevicePingBC() {
        return isRunDevicePingBC;
    }

    public void setRunDevicePingBC(boolean isRunDevicePingBC) {
        this.isRunDevicePingBC = isRunDevicePingBC;
    }

    /**
     * Destination of SearchDevice packets, by default the limited broadcast address. Each send
     * resolves it again, so a change through setFindDeviceAddress takes effect on the next round.
     */
    private String findDeviceAddress = "255.255.255.255";

    public void setFindDeviceAddress(String findDeviceAddress) {
        this.findDeviceAddress = findDeviceAddress;
    }

    /**
     * Updated on every send attempt, whichever device it is for.
     */
    public static long udpSendTime = System.currentTimeMillis();

    public static synchronized UdpComm getInstance() {
        if (null == udpComm) {
            udpComm = new UdpComm();
        }
        return udpComm;
    }

    /**
     * synchronized so that concurrent senders and ping timers never receive the same number.
     */
    public static synchronized int getSeqPlus() {
        return seq ++;
    }

    private UdpComm() {

    }

    public Map<String, UDPDevice> getDevices() {
        return UDPDevice.devicesMap;
    }

    /**
     * The intent sent here carries no DEVICE_ID extra, unlike the per-device change broadcasts.
     */
    public void clearDevices() {
        UDPDevice.devicesMap.clear();
        if (CommFac.app != null) {
        	Intent intent = new Intent("com.ralsadex.udp.UDP_DEVICE_CHANGED");
        	intent.setPackage(CommFac.app.getPackageName());
        	CommFac.app.sendBroadcast(intent);
        }
    }

    /**
     * A new thread is made only when none exists or the old one has ended, and it is started only
     * while still NEW. Calls made while the listener runs therefore do nothing.
     */
    public synchronized void doListenerDeviceBroadcast() {
        if (bcThread == null || bcThread.getState() == Thread.State.TERMINATED) {
            bcThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    listenDevice();
                }
            });

        }

        if (bcThread.getState() == Thread.State.NEW) {
            bcThread.start();
        }
    }

    /**
     * Blocks forever on the calling thread. If the port cannot be bound, for example because it is
     * in use, the method ends at once, and doListenerDeviceBroadcast can then start a fresh
     * thread.
     */
    public void listenDevice() {
        Log.e(TAG, "listening");
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket(BROADCAST_PORT);
            // One buffer is reused for every packet. Each datagram is turned into a string before
            // the next receive overwrites it, and anything past 1024 bytes is cut off.
            byte[] buffer = new byte[1024];
            DatagramPacket dp = null;

            while (true) {
                dp = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(dp);
					Thread.sleep(10);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    // A failed receive skips that packet and listening goes on.
                    continue;
                } catch (InterruptedException e1) {
					e1.printStackTrace();
				}
                String receiveStr = new String(dp.getData(), 0, dp.getLength());
                Log.i(TAG, "receive : " + receiveStr);
                Log.e(TAG, "-----------UDPComm---------listenDevice----");
                doBroadcast(dp.getAddress(), receiveStr);
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns the reply text or null. With isNeedResend the packet is sent up to MAXTRIES times,
     * each waiting TIMEOUT ms; otherwise it is sent once.
     */
    public String send(UDPDevice device, String message, boolean isNeedResend) {

        if (null == device)
            return null;
        
        Log.e(TAG, "UDPComm send() deviceID : " + device.getDeviceId() + " , msg : " + message);
        
        // Tags the message with the upper-cased device id by inserting an attribute after the
        // first "msg", e.g. <msg msgid=... becomes <msg tclid="AB12" msgid=....
        message = message.replaceFirst("msg", "msg tclid=\"" + device.getDeviceId().toUpperCase() + "\"");
        
        DatagramSocket socket = null;
        
        try {
            // A fresh socket is opened for each call, so replies for different requests never mix;
            // the finally block closes it.
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT);
            boolean receivedResponse = false;

            byte[] bytesToSend = message.getBytes();
            byte[] resBytes = new byte[1024];
            DatagramPacket sendPacket = new DatagramPacket(bytesToSend, bytesToSend.length, device.getInetAddress(), device.getPort());
            DatagramPacket receivePacket = new DatagramPacket(resBytes, resBytes.length);

            int tries = 0;
            do {
            	if (tries > 0) {
            		Log.i(TAG, "reSend : " + message);
            	}
                //update send time
                udpSendTime = System.currentTimeMillis();
                try {
                    socket.send(sendPacket);
                    socket.receive(receivePacket);
                    // A packet from another address counts as a failed attempt, as does a timeout.
                    if (!receivePacket.getAddress().equals(device.getInetAddress())) {
                        throw new IOException("not same device !");
                    }
                    receivedResponse = true;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } while (isNeedResend ? (!receivedResponse && (++tries < MAXTRIES)) : false);

            if (receivedResponse) {
                String revStr = new String(receivePacket.getData(), 0, receivePacket.getLength());
                Log.i(TAG, "UDPComm send() received : " + revStr);

                return revStr;
            } else {
                Log.i(TAG, "send failed : " + message);
                return null;
            }
        } catch (SocketException e1) {
            e1.printStackTrace();

            Log.e("TCLogRunner", e1 != null ? (e1.getLocalizedMessage() + "") : "error no message");
            return null;
        } catch (java.lang.Exception e2) {
            e2.printStackTrace();

            Log.e("TCLogRunner", e2 != null ? (e2.getLocalizedMessage() + "") : "error no message");

            return null;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

    }

    /**
     * Routes a received message by its first msgid attribute. Messages without one, or that fail
     * to parse, are dropped.
     */
    private void doBroadcast(InetAddress ip, String msg) {
        Log.e(TAG, "doBroadcast ip : " + ip.getHostAddress());

        String msgId = null;
        try {
            List<String> list = ParselUtil.parseAtttibute(msg, "msgid");
            if (list.size() > 0) {
                msgId = list.get(0);
            }
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (null == msgId)
            return;

        // This match is case-sensitive, unlike the statusUpdateMsg check below; parse errors are
        // only logged.
        if (msgId.equals("Declaration")) {
            try {
                UDPDevice.parseXmlToDevice(msg);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if (msgId.equalsIgnoreCase("statusUpdateMsg")) {

			if (CommFac.app != null) {
				Intent intent = new Intent("com.ralsadex.udp.UDP_NOTIFY_RECEIVER");
				intent.setPackage(CommFac.app.getPackageName());
				intent.putExtra("IP", ip.getHostAddress());
				intent.putExtra("Message", msg);
				// Status updates are forwarded only from the current device's address. From any
				// other sender, or when the current device is not a UDPDevice, they are logged and
				// dropped.
				if (CommFac.currDevice != null && CommFac.currDevice instanceof UDPDevice) {
					UDPDevice dev = (UDPDevice) CommFac.currDevice;
					if (dev.getInetAddress().getHostAddress().equalsIgnoreCase(ip.getHostAddress())) {
						Log.i(TAG, ip.getHostAddress() + "  is currDevice###############");
						CommFac.app.sendBroadcast(intent);
					} else {
						Log.i(TAG, ip.getHostAddress() + "  not currDevice!!!!!!!!!!!!!");
					}
				} else {
					Log.i(TAG, "CommFac.currDevice == null || isn't UDPDevice");
				}
			}
		}
    }

    public void doFindDeviceBroadcast() {

        // The thread is created once and never cleared, so later calls return here.
        // stopFindDeviceBC and startFindDeviceBC only toggle sending inside the running loop.
        if (findThread != null) {
            return;
        }

        findThread = new Thread(new Runnable() {

            @Override
            public void run() {

                isRunFindDeviceBC = true;
                try {
                    findDeviceSocket = new DatagramSocket();
                } catch (SocketException e1) {
                    e1.printStackTrace();
                }

                // Runs for the life of the process. It sends one SearchDevice packet every TIMEOUT
                // ms while the flag is set, and otherwise just sleeps.
                while (true) {
                    if (isRunFindDeviceBC) {
                        sendMulticast();
                    }

                    try {
                        Thread.sleep(TIMEOUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }

        });

        findThread.start();
    }

    /**
     * Resolves findDeviceAddress on each call and sends to FIND_DEVICE_PORT. Send errors are only
     * logged, and the next round tries again.
     */
    private void sendMulticast() {
        try {
            String message = "<message msgid=\"SearchDevice\"></message>";
            byte[] sendBytes = message.getBytes();
            DatagramPacket sendDP = new DatagramPacket(sendBytes, sendBytes.length, InetAddress.getByName(findDeviceAddress),
                    FIND_DEVICE_PORT);
            findDeviceSocket.send(sendDP);
            Log.i(TAG, "send Device BroadCast!");
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopFindDeviceBC() {
        isRunFindDeviceBC = false;
    }

    public void startFindDeviceBC() {
        isRunFindDeviceBC = true;
    }

}
