/*
 * Runs an Android service whose static state drives one game-server connection: a worker thread
 * connects, retries, pings and drains a send queue, while a read thread dispatches incoming
 * packets. Every result reaches the bound activity as an android.os.Message posted to its
 * handlerNet. Attribute and attachment caches are filled both by local updates and by server
 * replies, and the queue and caches are guarded by the PolarisNet.class monitor. onCreate must
 * have run, setting self and the wake lock, and setOnEventListener must be called before connect.
 * After systemActivityStopped the worker keeps going only until a timeout, then finalizeConnection
 * stops both threads, closes the socket, clears the queue, releases the wake lock and notifies the
 * activity.
 */
package com.obdelio.engine.polarismultiplayer.polarisnet;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.obdelio.engine.polarismultiplayer.GenericMessage;
import com.obdelio.engine.polarismultiplayer.Message;
import com.obdelio.engine.polarismultiplayer.PolarisMultiplayerActivity;
import com.obdelio.engine.polarismultiplayer.PolarisMultiplayerCallback;
import com.obdelio.engine.polarismultiplayer.ProtocolMessage;
import com.obdelio.engine.polarismultiplayer.TimeMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedList;

public class PolarisNet extends Service {
	
    public static final boolean DEBUG = false; 
	
	/**
	 * Values for the posted message's what field: server packets go as NETWORK_MESSAGE with the
	 * packet in obj, while connection and cache events go as SYSTEM_MESSAGE with the event code in
	 * arg1.
	 */
	public static final int NETWORK_MESSAGE = 0;
	public static final int SYSTEM_MESSAGE = 1;

    /**
     * Set in onCreate; connect needs it to build a WorkerThread and finalizeService needs it to
     * stop the service.
     */
    private static PolarisNet self;
    private final IBinder mBinder = new LocalBinder();
    
    static PowerManager pm;
    /**
     * Partial wake lock acquired when a worker starts and released in finalizeConnection.
     */
    static PowerManager.WakeLock wl;
	
	/**
	 * Resolved with InetAddress.getByName on every connect attempt; connect(host, port) replaces
	 * it and the port.
	 */
	private static String 	SERVER_HOST = "game-server.example";
	private static int 		SERVER_PORT = 9988;
	/**
	 * In milliseconds; used both as the minimum gap between connect attempts and, less 100 ms, as
	 * the socket connect timeout.
	 */
	private static int 		CONNECT_TIMEOUT = 4 * 1000;		
	
	private static PolarisMultiplayerActivity callbackActivity = null;
	
	/**
	 * After the activity stops, the worker keeps running for inactiveTimeout seconds, or for
	 * activeTimeout seconds while polarisNetInActiveState is true, counted from
	 * activityStoppedTimestamp.
	 */
	private static boolean 	activityStopped = false;
	private static long 	activityStoppedTimestamp = 0L;
	private static int 		inactiveTimeout = 60;	// in seconds
	private static int 		activeTimeout = 10 * 60;	// in seconds
	private static boolean 	polarisNetInActiveState = false;
	
	private static Thread 	workerThread = null;	// may also need to synchronize on thread
	private static Thread 	readThread = null;	// may also need to synchronize on thread
	
	/**
	 * Shared by the worker, which connects and writes, and the read thread, which reads.
	 */
	public static NetworkClient connection = new NetworkClient();
	/**
	 * FIFO of packets waiting to be written by the worker; it keeps them while disconnected until
	 * finalizeConnection clears it.
	 */
	private static LinkedList<Message> sendNetworkPacketList = new LinkedList<Message>();
	
	private static HashMap<String, String> attributeCache = new HashMap<String, String>(); 
	private static HashMap<String, String> attachmentCache = new HashMap<String, String>(); 
	
    public class LocalBinder extends Binder {
        public PolarisNet getService() {
            return PolarisNet.this;
        }
    }

    /**
     * Every notification dereferences this activity, and both connect methods refuse to start
     * while it is null.
     */
    public static void setOnEventListener(PolarisMultiplayerActivity e) {
        callbackActivity = e;
    }

	/**
	 * If no worker is alive there is no timeout to wait for, so the service stops at once.
	 */
	public static void systemActivityStopped() {
		activityStopped = true;
		activityStoppedTimestamp = System.currentTimeMillis();
		
		// If background thread isn't working, halt service
		if( workerThread == null || !workerThread.isAlive()) {
			finalizeService();
		}
	}
	
	public static void systemActivityResumed() {
		activityStopped = false;
	}
	
	/**
	 * Clearing the queue drops anything queued before this call; self.new needs onCreate to have
	 * run.
	 */
	public static void connect() throws Exception {
		if(callbackActivity == null) throw new Exception("Callback not bound in PolarisNet");
		sendNetworkPacketList.clear();
        workerThread = new Thread(self.new WorkerThread());
        workerThread.start();
	}
	
	public static void connect(String host, int port) throws Exception {
		if(callbackActivity == null) throw new Exception("Callback not bound in PolarisNet");
		SERVER_HOST = host;
		SERVER_PORT = port;
		sendNetworkPacketList.clear();
        workerThread = new Thread(self.new WorkerThread());
        workerThread.start();
	}
	
	public static void disconnect() {
        finalizeConnection();
	}
	
	/**
	 * Only queues the packet; the worker writes it on its next pass, which is about every 2 ms
	 * while connected.
	 */
	public static void sendPacket(Message packet) {
		synchronized(PolarisNet.class) {
			sendNetworkPacketList.add(packet);
		}
	}
	
	/**
	 * A synchronized static method locks PolarisNet.class, the same monitor as the synchronized
	 * blocks here.
	 */
	public synchronized static int getWriteQueueLength() {
		return sendNetworkPacketList.size();
	}
	
	public static void doLogin(ProtocolMessage loginMessage) {
		PolarisNet.sendPacket(loginMessage);
	}
	
	/**
	 * Seconds; the worker multiplies by 1000, so the default 60 gives 60000 ms.
	 */
	public static void setInactiveBackgroundTimeout(int seconds) {
		inactiveTimeout = seconds;
	}
	
	public static int getInactiveBackgroundTimeout() {
		return inactiveTimeout;
	}
	
	public static void setActiveBackgroundTimeout(int seconds) {
		activeTimeout = seconds;
	}
	
	public static int getActiveBackgroundTimeout() {
		return activeTimeout;
	}
	
	/**
	 * When true, the worker loop ignores inactiveTimeout and quits only once activeTimeout has
	 * passed since the activity stopped.
	 */
	public static void enableExtendedActiveTimeout(boolean enabled) {
		polarisNetInActiveState = enabled;
	}
	
	public synchronized static void storeAttribute(String attributeName, String attributeValue) {
		attributeCache.put(attributeName, attributeValue);
	}
	
	/**
	 * A cached name gets its update event posted at once with no network traffic; otherwise
	 * Cl_GetAttr is sent and the event follows when the read thread receives Sv_AttrValue.
	 */
	public synchronized static void requestAttribute(String attributeName) {
		if(attributeCache.containsKey(attributeName)) {
			// Already cached, so don't request the same attribute twice
	        android.os.Message msg = callbackActivity.handlerNet.obtainMessage(SYSTEM_MESSAGE);
	        msg.arg1 = PolarisMultiplayerCallback.EVENT_NET_ATTRIBUTE_UPDATE; // DOWNLOAD SUCCEEDED
	        msg.obj = attributeName;
	        callbackActivity.handlerNet.sendMessage(msg); 
		} else {
			ProtocolMessage attrMessage = new ProtocolMessage(ProtocolMessage.Cl_GetAttr);
			attrMessage.putGetAttr(attributeName);
			PolarisNet.sendPacket(attrMessage);			
		}
	}
	
	/**
	 * The cache and the activity are updated before Cl_SetAttr is even queued, so the event does
	 * not wait for the server.
	 */
	public synchronized static void updateAttribute(String attributeName, String value) {
		attributeCache.put(attributeName, value);
		
		// Notify Activity that the update is completed
        android.os.Message msg = callbackActivity.handlerNet.obtainMessage(SYSTEM_MESSAGE);
        msg.arg1 = PolarisMultiplayerCallback.EVENT_NET_ATTRIBUTE_UPDATE; // DOWNLOAD SUCCEEDED
        msg.obj = attributeName;
        callbackActivity.handlerNet.sendMessage(msg); 
		        
		ProtocolMessage attrMessage = new ProtocolMessage(ProtocolMessage.Cl_SetAttr);
		attrMessage.putSetAttr(attributeName, value);
		PolarisNet.sendPacket(attrMessage);
	}
	
	/**
	 * Stores the decimal text, so 7 becomes "7" and reads back through getAttributeValueInteger.
	 */
	public static void updateAttribute(String attributeName, int value) {
		PolarisNet.updateAttribute(attributeName, Integer.toString(value));
	}
	
	public static void updateAttribute(String attributeName, float value) {
		PolarisNet.updateAttribute(attributeName, Float.toString(value));
	}
	
	public static void updateAttribute(String attributeName, double value) {
		PolarisNet.updateAttribute(attributeName, Double.toString(value));
	}
	
	/**
	 * A missing name yields "" rather than null.
	 */
	public synchronized static String getAttributeValue(String attributeName) {
		if(attributeCache.containsKey(attributeName)) {
			return attributeCache.get(attributeName);
		}
		return "";
	}
	
	/**
	 * An absent name gives "", which fails to parse, so def is returned; "42" gives 42, but "4.2"
	 * also falls back to def.
	 */
	public static int getAttributeValueInteger(String attributeName, int def) {
		String attr = getAttributeValue(attributeName);
		try {
			def = Integer.parseInt(attr);
		} catch(Exception e) { 
			// ignore 
		}
		return def;
	}
	
	public static float getAttributeValueFloat(String attributeName, float def) {
		String attr = getAttributeValue(attributeName);
		try {
			def = Float.parseFloat(attr);
		} catch(Exception e) {
			// ignore
		}
		return def;
	}
	
	public static double getAttributeValueDouble(String attributeName, double def) {
		String attr = getAttributeValue(attributeName);
		try {
			def = Double.parseDouble(attr);
		} catch(Exception e) {
			// ignore
		}
		return def;
	}

	/**
	 * Same cache-or-request rule as requestAttribute, answered by Sv_AttmtValue.
	 */
	public synchronized static void requestAttachment(String attachmentName) {
		if(attachmentCache.containsKey(attachmentName)) {
			
	        android.os.Message msg = callbackActivity.handlerNet.obtainMessage(SYSTEM_MESSAGE);
	        msg.arg1 = PolarisMultiplayerCallback.EVENT_NET_ATTACHMENT_UPDATE; // DOWNLOAD SUCCEEDED
	        msg.obj = attachmentName;
	        callbackActivity.handlerNet.sendMessage(msg);
	        
		} else {	        
            ProtocolMessage attmtMessage = new ProtocolMessage(ProtocolMessage.Cl_GetAttmt);
            attmtMessage.putGetAttmt(attachmentName);
            PolarisNet.sendPacket(attmtMessage);
		}
	}
	
	/**
	 * Same order as updateAttribute: cache, notify, then queue Cl_SetAttmt.
	 */
	public synchronized static void updateAttachment(String attachmentName, String value) {
		attachmentCache.put(attachmentName, value);
		
		// Notify Activity that the update is completed
        android.os.Message msg = callbackActivity.handlerNet.obtainMessage(SYSTEM_MESSAGE);
        msg.arg1 = PolarisMultiplayerCallback.EVENT_NET_ATTACHMENT_UPDATE; // DOWNLOAD SUCCEEDED
        msg.obj = attachmentName;
        callbackActivity.handlerNet.sendMessage(msg); 
        
        ProtocolMessage attmtMessage = new ProtocolMessage(ProtocolMessage.Cl_SetAttmt);
        attmtMessage.putSetAttmt(attachmentName, value);
        PolarisNet.sendPacket(attmtMessage);
	}
	
	public static void updateAttachment(String attachmentName, int value) {
		updateAttachment(attachmentName, Integer.toString(value));
	}
	
	public static void updateAttachment(String attachmentName, float value) {
		updateAttachment(attachmentName, Float.toString(value));
	}
	
	public static void updateAttachment(String attachmentName, double value) {
		updateAttachment(attachmentName, Double.toString(value));
	}

	public synchronized static String getAttachmentValue(String attachmentName) {
		if(attachmentCache.containsKey(attachmentName)) {			
			return attachmentCache.get(attachmentName);
		}
		return "";
	}
	
	/**
	 * Parsing follows getAttributeValueInteger: any missing or unparsable value returns def.
	 */
	public static int getAttachmentValueInteger(String attachmentName, int def) {
		String attr = getAttachmentValue(attachmentName);
		try {
			def = Integer.parseInt(attr);
		} catch(Exception e) { 
			// ignore
		}
		return def;
	}
	
	public static float getAttachmentValueFloat(String attachmentName, float def) {
		String attr = getAttachmentValue(attachmentName);
		try {
			def = Float.parseFloat(attr);
		} catch(Exception e) { 
			// ignore
		}
		return def;
	}
	
	public static double getAttachmentValueDouble(String attachmentName, double def) {
		String attr = getAttachmentValue(attachmentName);
		try {
			def = Double.parseDouble(attr);
		} catch(Exception e) { 
			// ignore
		}
		return def;
	}
	
    /**
     * The partial wake lock keeps the CPU running with the screen off while a worker holds it.
     */
    @Override
    public void onCreate() {
        self = this;
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PolarisNet");
    }

    @Override
    public void onStart(Intent intent, int startid ) {
    }

	/**
	 * Android passes a null intent when it restarts a sticky service after its process was killed;
	 * the service then stops itself.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {    	
        // We want this service to continue running until it is explicitly stopped, so return sticky.
    	if(intent == null)
    		stopSelf();
		return START_STICKY;
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Each thread field is nulled before its thread is interrupted, so later isAlive checks here
     * skip it. Once the socket is closed the read thread sees a status other than CONNECTED, and
     * its next 30 ms sleep throws on the pending interrupt, ending that loop.
     */
    private static void finalizeConnection() {
    	Thread moribund;
    	
    	if( workerThread != null && workerThread.isAlive()) {
        	moribund = workerThread;
        	workerThread = null;
        	moribund.interrupt();
    	}
    	
    	if( readThread != null && readThread.isAlive()) {
	    	moribund = readThread;
	    	readThread = null;
	    	moribund.interrupt();
    	}
    	
    	try {
			connection.close();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
    	synchronized(PolarisNet.class) {
    		sendNetworkPacketList.clear();
    	}
    	
    	if( wl != null && wl.isHeld()) {
    		wl.release();
    	}
    	
        // Posted on every call, including when the worker ends after failing to connect.
        android.os.Message msg = callbackActivity.handlerNet.obtainMessage(SYSTEM_MESSAGE);
        msg.arg1 = PolarisMultiplayerCallback.EVENT_NET_DISCONNECTED;
        callbackActivity.handlerNet.sendMessage(msg); 
        
		// With the activity stopped, nothing will restart the connection, so the whole service
		// stops.
		if( activityStopped == true)
			finalizeService();
    }
    
    private static void finalizeService() {
    	self.stopSelf();
    }
    
    /**
     * Owns the connection's lifetime: it starts the read thread, then loops on reconnect, ping and
     * queue writes until a timeout, a failure or an interrupt.
     */
    class WorkerThread implements Runnable {
        public void run() {
        	long lastConnectAttempt = 0;
        	long lastPingTimestamp = 0;
			
			// Held until finalizeConnection releases it.
			wl.acquire();
			
			// One ping object is reused; only its time field changes per send.
			TimeMessage pingMsg = new TimeMessage(ProtocolMessage.Cl_Ping);
			int connectRetries = 0;
			
			boolean initialConnect = true;
			
			// Polls every 30 ms while not connected, reads packets while connected, and sleeps 1
			// ms between reads.
			readThread = new Thread( new Runnable() {
				public void run() {
					while( true) {
						if( connection.getStatus() != NetworkClient.CONNECTED) {
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
							continue;
						}
						
						GenericMessage packet = null;
						try {
							// A failed read is printed and leaves packet null, so the loop simply
							// goes round again.
							packet = connection.read();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
		
						if( packet  != null) {
							// Lock so cache updates don't interleave with other users of the caches
							synchronized(PolarisNet.class) {
								android.os.Message msg;
								// Sv_AttrValue carries two strings read in order, name then value.
								if(packet.getOpcode() == ProtocolMessage.Sv_AttrValue) {
									String attributeName = packet.getString();
									String attributeValue = packet.getString();
									attributeCache.put(attributeName, attributeValue);
									
									msg = callbackActivity.handlerNet.obtainMessage(SYSTEM_MESSAGE);
									msg.arg1 = PolarisMultiplayerCallback.EVENT_NET_ATTRIBUTE_UPDATE; // DOWNLOAD SUCCEEDED
									msg.obj = attributeName;
									callbackActivity.handlerNet.sendMessage(msg); 							
								} else if(packet.getOpcode() == ProtocolMessage.Sv_AttmtValue)	{
									String attachmentName = packet.getString();
									attachmentCache.put(attachmentName, packet.getString());
						
			                        msg = callbackActivity.handlerNet.obtainMessage(SYSTEM_MESSAGE);
			                        msg.arg1 = PolarisMultiplayerCallback.EVENT_NET_ATTACHMENT_UPDATE; // download succeeded
			                        msg.obj = attachmentName;
			                        callbackActivity.handlerNet.sendMessage(msg); 	

								} else {
									// Every other opcode goes to the activity whole, with the
									// packet in obj.
									msg = callbackActivity.handlerNet.obtainMessage(NETWORK_MESSAGE);
									msg.obj = packet;
									callbackActivity.handlerNet.sendMessage(msg); 
			                    }
							}
						}
						
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			});
			readThread.start();
			
        	try {

				// While the activity is in the foreground, the background timeout starts from now
				if( activityStopped == false)
					activityStoppedTimestamp = System.currentTimeMillis();
				
        		// Example: inactiveTimeout 60, extended state off, activity stopped 61 s ago; the
        		// condition is false, the loop ends and finalizeConnection runs below.
        		while(		polarisNetInActiveState || activityStopped == false 
        				||	System.currentTimeMillis() - activityStoppedTimestamp <= inactiveTimeout * 1000 ) {
        			
        			// Even the extended state ends after activeTimeout seconds of being stopped,
        			// 600 by default.
        			if( polarisNetInActiveState == true && activityStopped == true && System.currentTimeMillis() - activityStoppedTimestamp > activeTimeout * 1000) {
        				finalizeConnection();
        				return;
        			}
        			
        			int status = connection.getStatus();
        			if( status == NetworkClient.DISCONNECTED || status == NetworkClient.CONNECTION_LOST) {
        				// Fires once per outage: only after a real connection existed and before
        				// any retry has been counted.
        				if( !initialConnect && connectRetries == 0) {
        					// Connection lost
        			        android.os.Message msg = callbackActivity.handlerNet.obtainMessage(SYSTEM_MESSAGE);
        			        msg.arg1 = PolarisMultiplayerCallback.EVENT_NET_CONNECTION_LOST;
        			        callbackActivity.handlerNet.sendMessage(msg); 					
        				}
        				
        				// After three failed attempts the worker gives up;
        				// EVENT_NET_CONNECTION_FAILED is sent only if it never connected, while
        				// finalizeConnection always sends EVENT_NET_DISCONNECTED.
        				if( connectRetries > 2) {
        					if( initialConnect) {
        						// Connection failed
        						android.os.Message msg = callbackActivity.handlerNet.obtainMessage(SYSTEM_MESSAGE);
        						msg.arg1 = PolarisMultiplayerCallback.EVENT_NET_CONNECTION_FAILED;
        						callbackActivity.handlerNet.sendMessage(msg); 	
        					}
        					
        					finalizeConnection();
        					return;
        				}
        				
        				// Spaces attempts CONNECT_TIMEOUT apart: a last attempt 1500 ms ago gives
        				// a 2500 ms sleep. With lastConnectAttempt still 0 the first attempt
        				// starts at once, and Math.min caps the sleep at 4000 ms if the clock
        				// moved backwards.
        				if( System.currentTimeMillis() - lastConnectAttempt < CONNECT_TIMEOUT) {
        					try {
        						Thread.sleep( Math.min(CONNECT_TIMEOUT, CONNECT_TIMEOUT - (System.currentTimeMillis() - lastConnectAttempt)));
        					} catch(InterruptedException e) {
        						// Only finalizeConnection interrupts this thread in this code, and
        						// it has already cleaned up.
        						return;		// thread may have been interrupted
        					}
        				}
        				
        				if( connection.getStatus() != NetworkClient.CONNECTED) {
        					try {
        						lastConnectAttempt = System.currentTimeMillis();
								// 3900 ms lets the attempt time out before the next one is due; a
								// failed name lookup or connect still counts as a retry below.
								connection.connect(InetAddress.getByName(SERVER_HOST), SERVER_PORT, CONNECT_TIMEOUT - 100);
							} catch (Exception e) {
								e.printStackTrace();
							}
        					++connectRetries;
        				}
        			} else {
        				// Reconnection is reported only when at least one retry came before it.
        				if( !initialConnect && connectRetries > 0) {
        					// If connection restored, send normal connected message indicating this
        			        android.os.Message msg = callbackActivity.handlerNet.obtainMessage(SYSTEM_MESSAGE);
        			        msg.arg1 = PolarisMultiplayerCallback.EVENT_NET_RECONNECTED;
        			        callbackActivity.handlerNet.sendMessage(msg); 					
        				}
        				
        				if( initialConnect) {
        					android.os.Message msg = callbackActivity.handlerNet.obtainMessage(SYSTEM_MESSAGE);
        					msg.arg1 = PolarisMultiplayerCallback.EVENT_NET_CONNECTED;
        					callbackActivity.handlerNet.sendMessage(msg); 	
        					
        					initialConnect = false;
        				}
        				connectRetries = 0;
	        			// Write data to network until no more data to send or link error occurs
	        			if( System.currentTimeMillis() - lastPingTimestamp > 20000) {
	        				lastPingTimestamp = System.currentTimeMillis();
	        				pingMsg.time = lastPingTimestamp;
	        				
	        				// Lock around the write so attributes aren't updated while writing to the out stream
	        				synchronized(PolarisNet.class) {
			        			connection.write(pingMsg);
	        				}
	        			}

	        			// Drains the whole queue on each pass before sleeping.
	        			while(true) {
	        				// Lock around reading the next entry of the send queue
	        				Message packet = null;
		        			synchronized(PolarisNet.class) {
		        				// peek leaves the packet queued until it was written. A write that
		        				// throws ends the connection, as a failed ping does.
		        				packet = sendNetworkPacketList.peek();
		        			}
		        			
		        			if( packet !=  null) {
		        				try {
		        					connection.write(packet);
		        					
		        					// Only remove the front element from queue if we successfully sent
		        					// (by identity: a disconnect may have cleared the queue meanwhile)
		        					synchronized(PolarisNet.class) {
		        						sendNetworkPacketList.remove(packet);
		        					}
			            			
								} catch (IOException e) {
									e.printStackTrace();
									// A write failure ends this worker after a full cleanup, which
									// discards the packet still at the head of the queue.
									finalizeConnection();
									return;
								}
		        			} else {
		        				break;
		        			}
	        			}

	        			
        				// spinlock for 2ms
				        try {
							Thread.sleep(2);	               
				        } catch (InterruptedException e){
							return;	// thread may have been interrupted
				        }
            		}
        		}
        		
				// Reached only when a timeout ends the loop.
				finalizeConnection();
			} catch (Exception e) {
				e.printStackTrace();
				finalizeConnection();
			}
        }
    }
}
