/*
 * Keeps one XMPP (Smack) connection for the smart-home app, logs a user in, mirrors the roster
 * into a map of XmppDevice objects and reports changes to the rest of the app as Android
 * broadcasts sent through CommFac.app. connect builds the connection and registers the listeners.
 * login then authenticates, starts a ping watchdog, attaches a roster listener and fills
 * devicesMap. The connection is held in a static field, so every instance reads and replaces the
 * same one. When the connection closes, the watchdog times out or a login fails, the connection is
 * dropped and reLogin schedules another login five seconds later.
 */
package com.ralsadex.smart_home.communication_lib.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Suppresses the lint warning about toLowerCase without an explicit locale, as used in
 * removeDevice.
 */
@SuppressLint("DefaultLocale")
public class XmppComm {

	private final String TAG = "xmppComm";
	/**
	 * Lazily created by getInstance() and returned on every later call.
	 */
	private static XmppComm comm;
	private String serverName;
	private String uname;
	private String pwd;
	private boolean isAutoReconnect = true;
	public static final String DEFAULT_XMPP_SERVER = "im.smarthome.example";
	public static final String DEFAULT_WEB1 = "203.0.113.10";
	public static final String DEFAULT_WEB = "www.smarthome.example";
	public static final int XMPP_SERVER_PORT = 5222;
	public String serverURL ;
    public int serverPort ;
	/**
	 * Static and volatile, so every instance and the timer threads see the same connection;
	 * clearXMPP sets it to null and the next connect creates a new one.
	 */
	private volatile static XMPPConnection xmpp;
	private Roster roster;
	private Collection<RosterEntry> collection;
	/**
	 * Keyed by the roster entry's JID; a ConcurrentHashMap because listener threads, timer threads
	 * and callers all change it, and its key-set iterator supports removal while iterating.
	 */
	private volatile Map<String, XmppDevice> devicesMap;
	private boolean isConnected = false;
	/**
	 * While true, getDevicesFromServer keeps entries whose presence is not available instead of
	 * removing them.
	 */
	private boolean isShowOffLine = true; // 是否显示不在线设备。

	/**
	 * Non-null exactly while a reLogin attempt is waiting; the ping watchdog checks it so it does
	 * not schedule a second attempt.
	 */
	private Timer reConnectTimer;
	private TimerTask reConnectTimerTask;
	/**
	 * Set by allListener on every incoming packet and zero until the first one; the watchdog
	 * measures silence from this time.
	 */
	private long lastRcvTime;
	private Timer pingTimer;
	/**
	 * The watchdog runs every half interval (12.5 s), so about two pings go out per window, and
	 * the link counts as dead after more than 25 s with nothing received.
	 */
	private final long PING_INTERVAL = 25000;

    /**
     * Registered in setReceiverListener; both close callbacks lead to doClear.
     */
    private ConnectionListener connectionListener = new ConnectionListener() {
		public void connectionClosed() {
			Log.i(TAG, "connectionClosed id : " + xmpp.getConnectionID());
			doClear();
		}

		public void connectionClosedOnError(Exception e) {
			Log.i(TAG,
					"connectionClosedOnError  : "
							+ e.getMessage());
			sendBroadcast( "com.ralsadex.xmpp.XMPP_ERROR_CLOSED" );
			doClear();
		}

		// Empties the device list and broadcasts before the connection is dropped. It then retries
		// with the last successful credentials; if uname is null because no login has succeeded or
		// the last one failed, the scheduled login returns 2 at once and no further retry follows.
		private void doClear(){
			clearPingTimer();
			devicesMap.clear();
			sendBroadcast( "com.ralsadex.xmpp.XMPP_DEVICE_CHANGED" );
			clearXMPP("connectionClosed");
			if (isAutoReconnect) {
			    reLogin(null,uname,pwd);
		    }
		}
		public void reconnectingIn(int seconds) {
			Log.i(TAG, "reconnectingIn");
		}

		public void reconnectionFailed(Exception e) {
			Log.i(TAG, "reconnectionFailed");
		}

		public void reconnectionSuccessful() {
			Log.i(TAG, "reconnectionSuccessful");
			getDevicesFromServer(null, true, "reconnectionSuccessful");
			Intent i = new Intent("reconnectionSuccessful");
            i.putExtra("UNAME", uname);
            sendBroadcast(i);
		}
	};

	private XmppComm() {
		this(DEFAULT_XMPP_SERVER, XMPP_SERVER_PORT);
	}

	/**
	 * Runs on its own Timer thread, first 12.5 s after start and then every 12.5 s. Example: the
	 * last packet arrives at t=0. The checks at 12.5 s and 25 s find 12.5 s and 25 s elapsed,
	 * which is not more than 25 s, so each sends a ping. The check at 37.5 s times out. It then
	 * broadcasts a timeout for the current device, drops the connection, empties the device list
	 * and schedules a reLogin unless one is already pending.
	 */
	private void startPingTimer() {
		// Cancels any earlier watchdog so only one runs; a cancelled java.util.Timer cannot be
		// scheduled again, so a new Timer is always created here.
		clearPingTimer();
		if (pingTimer == null) {
			pingTimer = new Timer();
		}
		Log.i(TAG, "startPingTimer");
		pingTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				boolean isTimeOut = System.currentTimeMillis() - lastRcvTime > PING_INTERVAL;
                Log.i(TAG,"PingTimer isTimeOut : " + isTimeOut);
				if (isTimeOut) {
					if (CommFac.currDevice != null) {
						sendTimeOutBroadcast(CommFac.currDevice.getDeviceId());
					}
					
					clearPingTimer();
					clearXMPP("pingTimer");
					devicesMap.clear();
					sendBroadcast( "com.ralsadex.xmpp.XMPP_DEVICE_CHANGED" );
					// reLogin replaces a waiting attempt, so this check keeps a retry that is
					// already pending.
					if (reConnectTimer == null) {
					    reLogin(null, uname, pwd);
				    }
				} else {
					// 每半个间隔发一次ping，服务器的回复使空闲的连接也有收到的包
					xmpp.sendPacket(new IQ() {
						public String getChildElementXML() {
							return "<ping xmlns=\"urn:xmpp:ping\"/>";
						}
					});
				}
			}
		}, PING_INTERVAL / 2, PING_INTERVAL / 2);
	}
	
	private void clearPingTimer() {
		Log.i(TAG, "clearPingTimer");
		if (pingTimer != null) {
			pingTimer.cancel();
			pingTimer = null;
		}
	}

	/**
	 * Does not connect; connect later builds the connection from serverURL and serverPort.
	 */
	private XmppComm(String serverURL, int serverPort) {
		this.serverURL = serverURL;
		this.serverPort = serverPort;
		devicesMap = new ConcurrentHashMap<String, XmppDevice>();
    }

	/**
	 * Builds the connection but does not open it. It enables the TLS security mode and SASL with
	 * PLAIN, and turns off Smack's own reconnection, so recovery is left to reLogin and the ping
	 * watchdog. The 10 s reply timeout and the keep-alive value are global Smack settings, so they
	 * affect every connection, including the one regist uses. It also overwrites serverURL and
	 * serverPort with the arguments.
	 */
	private XMPPConnection createXMPP(String serverURL, int serverPort,
			String tag) {
        this.serverURL = serverURL;
        this.serverPort = serverPort;
        ConnectionConfiguration config = new ConnectionConfiguration(serverURL, serverPort);
        config.setDebuggerEnabled(false);
        config.setReconnectionAllowed(false);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        config.setSASLAuthenticationEnabled(true);
        // 设置超时时间
        SmackConfiguration.setPacketReplyTimeout(1000 * 10);

        SmackConfiguration.setKeepAliveInterval(-1);
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        
        XMPPConnection xmpp = new XMPPConnection(config);
        
		if (tag != null) {
			String server = serverURL + serverPort;
			Log.i(TAG, "createXMPP : tag " + tag + " , " + xmpp + " , server : " + server);
		}
		return xmpp;
	}

	public static XmppComm getInstance() {
		if (comm == null) {
			comm = new XmppComm();
		}
		return comm;
	}

	/**
	 * Returns a new instance on every call, not the singleton. Because the connection is static,
	 * this instance's connect reuses any existing connection rather than opening one to the given
	 * server.
	 */
	public static XmppComm getInstance(String serverURL, int serverPort) {
		return new XmppComm(serverURL, serverPort);
	}

	// 建立XMPP连接
	public boolean connect(Context context) {

		if (xmpp == null) {
			xmpp = createXMPP(serverURL, serverPort, "connect");
		}
		
	    	
        if (xmpp.isConnected()) {
            Log.i(TAG,"connect xmpp isConnected : true " +xmpp);
            return true;
        }
        Log.i(TAG,"connect xmpp isConnected : false " +xmpp);
		try {
			xmpp.connect();
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (xmpp != null) {
			try {
			    isConnected = xmpp.isConnected();
			   Log.i(TAG, "xmpp isConnected : " + isConnected );
			    }catch
			    (Exception e)
			    {
			    isConnected = false;
			    Log.e(TAG,"add by dev:"+e.getMessage());  
			    }
			if (isConnected) {
				serverName = xmpp.getServiceName();				
				Log.i(TAG, "XMPP ServiceName : "+ serverName+" , user : " + xmpp.getUser());
				setReceiverListener(context);
			}
			return isConnected;
		} else {
			Log.i(TAG, "connect xmpp is null!!!!");
		}
		return false;
	}
	
	/**
	 * 设置消息接收监听器及连接监听器（不接收群聊和headline消息）
	 */
	private  void setReceiverListener(Context context) {
		PacketFilter filter = new PacketFilter() {
			public boolean accept( final Packet packet ) {
				if (!(packet instanceof Message)) {
					return false;
				}
				final Message.Type messageType = ( (Message) packet ).getType();
				if (messageType == Message.Type.groupchat ||
				        messageType == Message.Type.headline) {
				      return false;
				}
				return true;
			}
		};

		PacketFilter filterAll = new PacketFilter() {
			public boolean accept(final Packet packet) {
				return true;
			}
		};
		xmpp.removePacketListener(packetListener);
		xmpp.addPacketListener(packetListener, filter);    
		
        xmpp.removeConnectionListener(connectionListener);
        xmpp.addConnectionListener(connectionListener);

        xmpp.removePacketListener(allListener);
        xmpp.addPacketListener(allListener, filterAll);
    }
	
	/**
	 * Every incoming packet, ping replies included, counts as proof that the link is alive.
	 */
	private PacketListener allListener = new PacketListener() {

		@Override
		public void processPacket(Packet packet) {
			lastRcvTime = System.currentTimeMillis();
		}
	};

	/**
	 * The cast to Message holds because packetListener's filter admits only Message packets. A
	 * message is forwarded only while both CommFac.app and a current device are set; otherwise it
	 * is dropped after logging.
	 */
	private PacketListener packetListener = new PacketListener() {

		public void processPacket(Packet packet) {
			String message = ( (Message) packet ).getBody();
			String from = packet.getFrom();
			Log.i(TAG, "packetListener1 from : " + from + " , packetID : "
					+ packet.getPacketID());
		 Log.e(TAG, "1111111111111111111111111111111111111111111111111111");
			// 不在主线程，不可直接更新UI
			if (CommFac.app != null) {
				if (CommFac.currDevice != null) {
					Log.i(TAG, "receiverListener : from : " + from + " , Message : " + message);
					Intent intent = new Intent("com.ralsadex.xmpp.XMPP_NOTIFY_RECEIVER");
					intent.putExtra("Message", message);
					intent.putExtra("DEVICE_ID", from);
					sendBroadcast(intent);
					Log.e(TAG, "222222222222222222222222222222222222222222222");
				} else {
				    Log.e(TAG, "CommFac.currDevice == null");
				}
			} else {
			    Log.e(TAG, "CommFac.app == null");
            }
		}
	};
	
	/***
	 * 登录；返回 0 未连接，1 成功，2 失败或参数错误，3 已登录
	 */
	public synchronized int login(Context context, String username, String password) {
		clearReConnectTimer();
		if (username == null || username.trim().equals("")) {
			Log.i(TAG, "username == null || username.trim().equals( )");
			return 2;
		}
		// uname holds the last user whose login succeeded; a different name, or none, forces a
		// fresh connection so the new user never reuses another session.
		if (uname == null || !uname.equals(username) ) {
		    clearXMPP("login");
		}
		connect(context);
		if (!isConnected) {
			reLogin(context, username, password);
			return 0;
		}
		
		try {
		    Log.i(TAG, "login xmpp : " + xmpp + " , log in : " + username);
        } catch (Exception e) {
            Log.e(TAG, "add by dev: xmpp is NULL! or: " +e.getMessage());
        }

		
		String user = null;
		try {
			user = xmpp.getUser();
		} catch (Exception e) {
			Log.e(TAG, "add by dev:" +e.getMessage());
		}
		String currUser = null;
		Log.i(TAG, "xmpp getUser : " + user);
		int result = 0;
		if (user != null) {
			Log.i(TAG, "current login user is : " + user);
		    // The JID has the form user@domain/resource; only the part before @ is compared,
		    // ignoring case, so "Dev" matches "dev@host/res" and returns 3.
		    currUser = user.split("@")[0];
			if (currUser.equalsIgnoreCase(username)) {
				result = 3;
				Log.i(TAG, username + " had login !");
				return result;
			} else {
				Log.i(TAG, "login : " + username + " & currUser : " + currUser);
				// Another user is authenticated on this connection, so it is dropped and a new
				// connection is opened before logging in.
				clearXMPP("login"); // 确保只有一个XMPP连接
				Log.i(TAG, "clear after xmpp : " + xmpp);
				connect(context);
				Log.i(TAG, "login xmpp : " + xmpp.isConnected());
			}
		}
		
		try {
			xmpp.login(username, password);
			result = 1;
			// Credentials are stored only after the server accepts them, because doClear and the
			// watchdog reuse them for automatic retries.
			uname = username;
			pwd = password;
			Log.i(TAG, username + " log in success !");
		} catch (XMPPException e) {
			e.printStackTrace();
			result = 2;
		} catch (Exception e){
			e.printStackTrace();
			result = 2;
		}
		
		// Stored credentials are cleared, but the retry uses the arguments, so a rejected login is
		// retried every 5 s until one succeeds or another call cancels the pending retry.
		if (result == 2) {
			uname = null;
			pwd = null;
			reLogin(context, username, password);
		} else {
			clearReConnectTimer();
			startPingTimer();
			try {
				roster = xmpp.getRoster();
			} catch (Exception e) {
				Log.e(TAG, "add by dev:"+e.getMessage());
			}
			
			if (roster != null) {
				try {
					roster.addRosterListener(rosterListener);
				} catch (Exception e) {
					Log.e(TAG, "add by dev:"+e.getMessage());
				}
			}
			
			getDevicesFromServer(context, false, "login");
		}
		return result;
	}

	/**
	 * reConnectTimer and reConnectTimerTask are always set and cleared together, so checking one
	 * is enough.
	 */
	private void clearReConnectTimer() {
		if (reConnectTimer != null) {
	        reConnectTimerTask.cancel();
	        reConnectTimer.cancel();
	        reConnectTimerTask = null;
	        reConnectTimer = null;
        }
    }

	/**
	 * Does nothing while authenticated. Otherwise it replaces any pending attempt with a single
	 * login 5 s later on a new Timer thread. A failing login calls reLogin again, which keeps the
	 * retry chain going.
	 */
	private synchronized void reLogin(final Context context, final String username, final String password) {
		Log.i(TAG, "reLogin username : " + username);
		if (isLogin("reLogin")) {
		    return;
		}
		clearReConnectTimer();
		reConnectTimer = new Timer();
		reConnectTimerTask = new TimerTask() {

            @Override
            public void run() {
                int r = login(context, username, password);
                Log.i(TAG, "reLogin task ! username : " + username + " , result : " + r);
            }
        };
        reConnectTimer.schedule(reConnectTimerTask, 5000);
    }

	// 获取设备列表
	public Map<String, XmppDevice> getDevices(Context context) {
		return devicesMap;
	}

	public synchronized Map<String, XmppDevice> getDevicesFromServer(
			Context context, boolean isReload) {
		return getDevicesFromServer(context, isReload, null);
	}

	/**
	 * When not logged in, it only broadcasts and returns the current map. Otherwise it merges the
	 * roster into devicesMap: a known JID keeps its XmppDevice object, which gets the fresh
	 * RosterEntry, and a new JID gets a new XmppDevice bound to the current connection. Entries
	 * that left the roster are not removed here; checkDevicesMap handles that.
	 */
	public synchronized Map<String, XmppDevice> getDevicesFromServer( Context context, boolean isReload, String tag) {

		if (!isLogin(null)) {
			Log.i(TAG, "xmpp isn't connect! ");
			sendBroadcast( "com.ralsadex.xmpp.XMPP_DEVICE_CHANGED" );
			return devicesMap;
		}

		roster = xmpp.getRoster();
		collection = roster.getEntries();
		Iterator<RosterEntry> iterator = collection.iterator();
		// The key set is a live view, so devices added earlier in the loop are seen by contains.
		Set<String> devicesMapkeySet = devicesMap.keySet();
		while (iterator.hasNext()) {
			RosterEntry re = iterator.next();

			Presence presence = roster.getPresence(re.getUser());
			if (!isShowOffLine && presence.getType() != Presence.Type.available ) {
				devicesMap.remove(re.getUser());
				continue;
			}

			if (devicesMapkeySet.contains(re.getUser())) {
				devicesMap.get(re.getUser()).setRosterEntry(re);
			} else {
				XmppDevice temp = new XmppDevice(xmpp, re);
				devicesMap.put(re.getUser(), temp);
			}
		}
		Log.i(TAG, "getDevices  map size = " + devicesMap.size() + " " + tag + " " + devicesMap.keySet());
		sendBroadcast( "com.ralsadex.xmpp.XMPP_DEVICE_CHANGED" );
		return devicesMap;
	}
	/**
	 * Removing through the key-set iterator removes the entry from devicesMap. roster must already
	 * be set, which login does.
	 */
	private void checkDevicesMap() {
		Set<String> set = devicesMap.keySet();
		Iterator<String> iterator = set.iterator();
		while (iterator.hasNext()) {
			String user = iterator.next();
			if (!roster.contains(user)) {
				iterator.remove();
			} else {
				Log.i(TAG, "roster contains : " + user);
			}
		}
	}

	/**
	 * Every roster change triggers a full resync through getDevicesFromServer, which is
	 * synchronized with login.
	 */
	private RosterListener rosterListener = new RosterListener() {
		
		@Override
		public void entriesAdded(Collection<String> addresses) {
			Log.i(TAG, "entriesAdded");		
			getDevicesFromServer(null, false, "entriesAdded");
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
			Log.i(TAG, "entriesDeleted");
			// checkDevicesMap runs first because the resync only adds or updates entries.
			checkDevicesMap();
			getDevicesFromServer(null, false, "entriesDeleted");
		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
			Log.i(TAG, "entriesUpdated");
			getDevicesFromServer(null, false, "entriesUpdated");
		}
		
        private void showCollection( Collection<String> items, String tag) {
			Iterator<String> it = items.iterator();
			while (it.hasNext()) {
				String s = it.next();
				Log.i(TAG, tag + " : " + s);
			}
        }

		@Override
		public void presenceChanged(Presence presence) {
			Log.i(TAG, "Roster presenceChanged : type = " + presence.getType().name() + " , " + presence.getFrom() + " , " );
			String type = presence.getType().name();
			if (type.equals("unavailable") || type.equals("available")) {
				xmpp.getRoster().reload();
				getDevicesFromServer(null, false, "presenceChanged");
			} 
			
			if (type.equals("unavailable")) {
			    sendTimeOutBroadcast(presence.getFrom());
			}
		}
	};

    private void sendTimeOutBroadcast(String id) {
        Intent intent = new Intent( "com.ralsadex.xmpp.XMPP_DEVICE_TIMEOUT" );
    	intent.putExtra( "DEVICE_ID", id );
    	sendBroadcast( intent );
    }

	// 发送消息并等待同一包ID的回复
    public String sendMessageForResult( String message, XmppDevice device) {

		if (!isLogin("sendMessageForResult")) {
			Log.i(TAG, "xmpp isn't Log in ");
			return null;
		}
		
		String to = null;
		if (device != null) {
            Log.i(TAG, "xmpp = "+ xmpp + ",device = "+ device.getDeviceId());
		    to = device.getDeviceId();
		} else {
			to = "";
		}
		
        Message packet = new Message();
		packet.setTo(to);
		packet.setBody(message);
		packet.setType(Message.Type.chat);
	    String pID = packet.getPacketID();

		PacketFilter filter = new AndFilter(new PacketFilter[] {
				new PacketIDFilter(pID), new PacketTypeFilter(Message.class) });
		PacketCollector collector = xmpp.createPacketCollector(filter);
		try {
		xmpp.sendPacket(packet);
		}
		catch(Exception e)
		{
			Log.e(TAG, "add by dev:"+e.getMessage());
			collector.cancel();
			return null;
		}
		Message resMsg = ( Message ) collector.nextResult( SmackConfiguration.getPacketReplyTimeout() );
		collector.cancel();
		if (resMsg != null) {
		    Log.i(TAG, "sendMessageForResultFilter res : " + resMsg.getBody());
		    return resMsg.getBody();
		}
		return null;
	}
    
	/**
	 * 注册XMPP服务器用户
	 */
	public int regist(Context context, String uName, String pwd, String email, String phoneNumber, String isAuto ) {
	    final int SUCCESS = 1;
	    final int FAIL = 0;
	    int result = SUCCESS;
	    XMPPConnection xmpp = createXMPP(serverURL, serverPort, "regist");
		try {
			xmpp.connect();
		} catch (XMPPException e) {
			e.printStackTrace();
			return FAIL;
		} catch (Exception e) {
			e.printStackTrace();
			return FAIL;
		}
		AccountManager am = xmpp.getAccountManager();  
		Map<String,String> attributes = new HashMap<String, String>();  
		attributes.put("username", uName);  
		attributes.put("password", pwd);  
		attributes.put("email",email);  
		// The phone number is sent under the name attribute.
		attributes.put("name", phoneNumber);  
		attributes.put( "isAutoRegister", isAuto );
		try {
			if (xmpp.isConnected()) {
				am.createAccount(uName, pwd, attributes); 
			} else {
				return FAIL;
			}
		} catch (XMPPException e) {
		    Log.i(TAG, "regist code : "+ e.getMessage());
		    String errStr = e.getMessage().substring(e.getMessage().length() -4 , e.getMessage().length() - 1);
		    try {
                result = Integer.valueOf( errStr  );
            } catch (Exception e1) {
                result = FAIL;
            }
		}
		
		xmpp.disconnect();
		return result;
	}

	PacketFilter filterNormal = new PacketFilter() {
		public boolean accept(final Packet packet) {
			if (!(packet instanceof Message)) {
				return false;
			}
			final Message.Type messageType = ((Message)packet).getType();
			if (messageType == Message.Type.normal || messageType == Message.Type.chat) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Returns at once without a connection, so repeated calls do nothing. The connection and
	 * packet listeners are removed before disconnect, so this deliberate close never reaches
	 * connectionListener's reconnect logic.
	 */
	private void clearXMPP(String tag) {

		if (xmpp == null) {
			return;
		}

		if (tag != null) {
			Log.i(TAG,  " clear xmpp  : "+ tag + " " + xmpp);
		}
		clearPingTimer();
		xmpp.removeConnectionListener(connectionListener);
		xmpp.removePacketListener(packetListener);
		xmpp.disconnect();
		xmpp = null;
		devicesMap.clear();
		sendBroadcast( "com.ralsadex.xmpp.XMPP_DEVICE_CHANGED" );
	}

    /**
     * Broadcasts are dropped without notice while CommFac.app is null.
     */
    private void sendBroadcast(Intent intent) {
        if (CommFac.app != null) {
        	CommFac.app.sendBroadcast(intent);
		}
	}

    private void sendBroadcast(String action){
        sendBroadcast(new Intent(action));
    }
    /**
     * Logged in means a connection exists and reports a user; the tag only controls logging.
     */
    public boolean isLogin(String tag) {

    	boolean isLogin = false;
        if (xmpp != null) {
            isLogin = xmpp.getUser() != null;
		}

        if (tag != null) {
        	Log.i(TAG,  " isLogin : " + isLogin + " " + tag);
		}
		return isLogin;

	}

    public boolean isLogin() {
		return isLogin(null);
	}

	/**
	 * 测试多个线程登录一个账号
	 */
	public void testLoginByThead() {
		// Each login locks its own instance, so the two calls run concurrently against the one
		// static connection.
		final XmppComm comm01 = new XmppComm();
		final XmppComm comm02 = new XmppComm();
		new Thread(new Runnable() {
			public void run() {
				comm01.login(null, "devtest", "TEST_PASSWORD");
			}
		}).start();
		new Thread(new Runnable() {
			public void run() {
				comm02.login(null, "devtest", "TEST_PASSWORD");
			}
		}).start();

	}

	/**
	 * Matching is a case-insensitive substring test, so "abc" removes a key such as "ABC@host".
	 * Only the first match is removed and broadcast, and blank IDs are ignored.
	 */
	public void removeDevice(String deviceID) {
		Log.i(TAG, "removeDevice : " + deviceID);
		if (deviceID == null || deviceID.trim().equals("")) {
		    return;
		}
        Set<String> keySet = devicesMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            if (key.toLowerCase().contains(deviceID.toLowerCase())) {
                devicesMap.remove(key);
                sendBroadcast("com.ralsadex.xmpp.XMPP_DEVICE_CHANGED");
                return;
            }
        }
	}

	private void initServerInfo(){
    }
	
	/**
	 * 设置断开连接，是否自动重连
	 */
	public void setAutoReconnet(boolean isAutoReconnect) {
        this.isAutoReconnect = isAutoReconnect;
    }

	/**
	 * 注销功能
	 */
    public void logout() {
    	if (isLogin()) {
    		clearXMPP(null);
    	}
	}
    
    
    /**
     * Needs an authenticated connection. On success pwd is updated so later automatic relogins use
     * the new password.
     */
    public boolean changePWD(String newPassword) {
    	boolean result = false;
    	if (!checkPWD(newPassword)) {
			return result;
		}
    	try {
			xmpp.getAccountManager().changePassword(newPassword);
			pwd = newPassword;
			result = true;
		} catch (XMPPException e) {
			e.printStackTrace();
		}
    	return result;
	}
    

	private boolean checkPWD(String pwd) {
		boolean result = true;
		return result;
	}

}
