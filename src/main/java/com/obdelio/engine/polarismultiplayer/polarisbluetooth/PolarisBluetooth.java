package com.obdelio.engine.polarismultiplayer.polarisbluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.obdelio.engine.polarismultiplayer.GenericMessage;
import com.obdelio.engine.polarismultiplayer.LostConnectionException;
import com.obdelio.engine.polarismultiplayer.Message;
import com.obdelio.engine.polarismultiplayer.PolarisMultiplayerActivity;
import com.obdelio.engine.polarismultiplayer.PolarisMultiplayerCallback;
import com.obdelio.engine.polarismultiplayer.ProtocolMessage;
import com.obdelio.engine.polarismultiplayer.TimeMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

public class PolarisBluetooth extends Service {		
	
	private static PolarisBluetooth self;
		
	static PowerManager pm;
	static PowerManager.WakeLock wl;
	private final static boolean DEBUG = false;
	
        /* Callback for the activity */	
	private static PolarisMultiplayerActivity callbackActivity = null;
	
	private static int clientVersion = 0;
		
	/* All the public settings regarding the bluetooth can be found here */
	
	public static final int NETWORK_MESSAGE = 0;
	public static final int SYSTEM_MESSAGE = 1;
		
	public static final int BLUETOOTH_DISCONNECTED	 = 0;
	public static final int BLUETOOTH_CONNECTING	 = 1;
	public static final int BLUETOOTH_CONNECTED	 = 2;
	
	public static final int BLUETOOTH_SERVER = 1;
	public static final int BLUETOOTH_CLIENT = 2;
	
	public static String BLUETOOTH_APPLICATION_NAME = "unknown";
	
	public static UUID BLUETOOTH_APPLICATION_UUID = UUID.fromString("D71EE4AA-E67E-2719-9F6E-B11E5E500675");
		
	public static int bluetoothMode = 0;
	public static int bluetoothStatus = BLUETOOTH_DISCONNECTED;

	private static boolean requestBluetoothScan = false;
	
	/* Status Variables for the current bluetooth state */

	private static boolean activityStopped = false;
	private static long activityStoppedTimestamp = 0;
	
	private static int inactivityTimeout = 30;
	
	private static Thread bluetoothThread = null;
	private static Thread readThread = null;
                    
	private static BluetoothAdapter bluetoothAdapter = null;
	private static BluetoothDevice bluetoothRemoteDevice = null;	
	private static BluetoothAcceptThread bluetoothAcceptThread = null;
	private static BluetoothConnectThread bluetoothConnectThread = null;

	private static BluetoothSocket bluetoothRemoteSocket;
	private static InputStream bluetoothInStream;
	private static OutputStream bluetoothOutStream;
	
	private static LinkedList<Message> sendNetworkPacketList = new LinkedList<Message>();
	
	private static ArrayList<BluetoothDevice> bluetoothDeviceScanList = new ArrayList<BluetoothDevice>();
					
	private static final BroadcastReceiver bluetoothDeviceScanReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            // Get the BluetoothDevice object from the Intent
	        	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        	bluetoothDeviceScanList.add(device);
	        }
	        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {  // When discovery has finished, send the result back to the internal handler
	        	
	        	android.os.Message msg= callbackActivity.handlerBluetooth.obtainMessage(SYSTEM_MESSAGE);
				msg.arg1 = PolarisMultiplayerCallback.EVENT_BLUETOOTH_SCAN_RESULT;
				// The same list object is reused; the next scanForDevices clears it.
				msg.obj = bluetoothDeviceScanList;
				callbackActivity.handlerBluetooth.sendMessage(msg);	        	
	        }
	        else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
		        // Starts the discovery that scanForDevices deferred while the adapter was not yet
		        // on.
		        if (requestBluetoothScan) {
		        	int i = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);			        	
		        	if (i==BluetoothAdapter.STATE_ON) {				        	
			        	requestBluetoothScan = false;
			        	bluetoothAdapter.startDiscovery();				        
		        	}
		        } 					    	        	
	        }	        
   	    }
	};		
	
	public PolarisBluetooth() {
		self = this;
	}
	
	/* Binds the activity that receives the bluetooth events */
	
	public static void setOnEventListener(PolarisMultiplayerActivity callbackActivity) {
		PolarisBluetooth.callbackActivity = callbackActivity;
	}
	
	/* Check whether the system supports bluetooth */
	
	public static boolean hasBluetoothAdapter() {
		// The default adapter is looked up once and cached.
		if (bluetoothAdapter==null) bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return bluetoothAdapter != null;
	}
	
	/* Check whether the bluetooth is activated in the system */
	
	public static boolean isBluetoothAdapterEnabled() {
		if (hasBluetoothAdapter()) return bluetoothAdapter.isEnabled();
		else return false;
	}
	
	public static int getScanMode() {
		// Returns SCAN_MODE_NONE until the adapter has been looked up.
		if (bluetoothAdapter==null) return BluetoothAdapter.SCAN_MODE_NONE;
		else return bluetoothAdapter.getScanMode();
	}
	
	/* Gets the name of the remote device */
	
	public static String getRemoteDeviceName() {
		if (bluetoothRemoteDevice!=null && bluetoothRemoteDevice.getName()!=null) return bluetoothRemoteDevice.getName(); 
		else return "";
	}
	
	/* Utility internal functions */
	
	public static boolean isClientMode() {
		return (bluetoothMode == BLUETOOTH_CLIENT);
	}
	
	public static boolean isServerMode() {
		return (bluetoothMode == BLUETOOTH_SERVER);
	}
	
	public static void setClientVersion(int newClientVersion) {	// Client version, sent by the client as its first message
		clientVersion = newClientVersion;
	}
	
	public static int getClientVersion() {
		return clientVersion;
	}
	
	/**
	 * Without a live connection thread the service stops at once. Otherwise the connection loop
	 * ends it after the inactivity timeout.
	 */
	public static void systemActivityStopped() {
		activityStopped = true;
		activityStoppedTimestamp = System.currentTimeMillis();
		
		if (bluetoothThread==null || !bluetoothThread.isAlive()) finalizeService();
	}
	
	public static void systemActivityResumed() {
		activityStopped = false;
	}
	
	/* Start the server mode, that advertise itself and waits for connections */
	
	public static void startServer() throws Exception {	
		if (callbackActivity==null) throw new Exception("Callback not bound in PolarisBluetooth");
		
		bluetoothMode = BLUETOOTH_SERVER;
		requestBluetoothScan = false;
		sendNetworkPacketList.clear();
		
		if (!isBluetoothAdapterEnabled()) callbackActivity.internalBluetoothEnablePopup();
		else callbackActivity.internalBluetoothMakeDiscoverable();			
	}
	
	/* Attempts to connect to remote servers */
	
	public static void startClient() throws Exception {	
		if (callbackActivity==null) throw new Exception("Callback not bound in PolarisBluetooth");
		
		bluetoothMode = BLUETOOTH_CLIENT;
		requestBluetoothScan = false;
		sendNetworkPacketList.clear();
		
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	    // The same receiver is registered for device found, discovery finished and adapter state
	    // changes, once: an earlier Join's registration is dropped first. self must already be set
	    // by the service.
	    try {self.unregisterReceiver(bluetoothDeviceScanReceiver);} catch (IllegalArgumentException e) {}
	    self.registerReceiver(bluetoothDeviceScanReceiver, filter); 
	    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);	
	    self.registerReceiver(bluetoothDeviceScanReceiver, filter);
	    filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);	
	    self.registerReceiver(bluetoothDeviceScanReceiver, filter);
					
		if (!isBluetoothAdapterEnabled()) callbackActivity.internalBluetoothEnablePopup();			
		else callbackActivity.onPolarisBluetoothEvent(PolarisMultiplayerCallback.EVENT_BLUETOOTH_SEARCH_FOR_OPPONENT_STATE, null, null);		
	}
	
	/* Advertise itself and waits for connections */
	
	public static synchronized void internalWaitForDevice() {
		// Any current connection or attempt is torn down before listening again.
		if (bluetoothThread!=null || readThread!=null || bluetoothConnectThread != null || bluetoothAcceptThread != null) finalizeConnection(); // Disconnect whatever you are doing
		
		bluetoothAcceptThread = self.new BluetoothAcceptThread();
		bluetoothAcceptThread.start();
	}
	
	/* Scan for remote devices */
	
	public static void scanForDevices() {
		// bluetoothAdapter must already be set, for example by hasBluetoothAdapter or
		// isBluetoothAdapterEnabled.
		if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery(); 
		bluetoothDeviceScanList.clear();

		// If the adapter is off, the scan starts from the ACTION_STATE_CHANGED broadcast.
		if (bluetoothAdapter.getState()==BluetoothAdapter.STATE_ON) bluetoothAdapter.startDiscovery(); 
		else requestBluetoothScan = true;
	}
	
	/* Attempts to connect to a specific remote device */
	
	public static void connectAsClient(String address) {
		if (bluetoothThread!=null || readThread!=null || bluetoothConnectThread != null || bluetoothAcceptThread != null) finalizeConnection(); // Disconnect whatever you are doing
		
		bluetoothStatus = BLUETOOTH_DISCONNECTED;

		bluetoothConnectThread = self.new BluetoothConnectThread(address); // Start a new thread that opens the remote connection	
		bluetoothConnectThread.start();
	}	
	
	public static void disconnect() {
		finalizeConnection();
	}
	
	
	
	/* Send an object to the remote device */
	
	public static void sendPacket(Message packet) {		
		// Packets sent while not connected are dropped silently.
		if (bluetoothStatus==BLUETOOTH_CONNECTED) { 		
			synchronized (self) { 
				sendNetworkPacketList.add(packet);
			}
		}
	}
	
	public static void setInactivityTimeout(int newTimeout) {	// Seconds the connection is kept while the activity is stopped
		inactivityTimeout = newTimeout;
	}
	
	public static int getInactivityTimeout() {
		return inactivityTimeout;
	}
	
	
	
	
	
	@Override
	public void onCreate() {
		self = this;
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PolarisBluetooth");		
	}
	
	@Override
	public void onStart(Intent intent, int startId) {}
	
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent comes from a sticky restart, so the service stops itself instead of
		// staying up.
		if (intent == null) {
		    stopSelf();
		}
			
        return START_STICKY;
    }
	
    @Override
	public void onLowMemory() {
    	super.onLowMemory();
    }

	@Override
	public void onDestroy() {
		try {unregisterReceiver(bluetoothDeviceScanReceiver);} catch (IllegalArgumentException e) {}	// registered by startClient
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	
	private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
    	public PolarisBluetooth getService() {
            return PolarisBluetooth.this;
        }
    }
	
    private class BluetoothAcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket;
     
        public BluetoothAcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(BLUETOOTH_APPLICATION_NAME, BLUETOOTH_APPLICATION_UUID);
            } catch (Exception e) {
            }
            serverSocket = tmp;
        }     
        public void run() {		
            synchronized (PolarisBluetooth.this) {    
            	bluetoothStatus = BLUETOOTH_CONNECTING;				
            }
        
            try {
                // Accepts a single connection; the thread ends afterwards. If listening failed,
                // serverSocket is null and the resulting exception also ends up in the catch.
                BluetoothSocket socket = serverSocket.accept();          
                bluetoothConnected(socket, socket.getRemoteDevice()); // If a connection was accepted			
            } catch (Exception e) {
            	synchronized (self) { bluetoothStatus = BLUETOOTH_DISCONNECTED; } // If the accept fails, most likely the bluetooth is off
            }
        }     
        public void cancel() {
            try {
                serverSocket.close();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any existing connection with the new socket. The accept thread's cancel closes only
     * the listening socket, so no further connections are accepted.
     */
    public synchronized void bluetoothConnected(BluetoothSocket socket, BluetoothDevice device) {
    	bluetoothRemoteDevice = device;
    	
        if (bluetoothThread!=null && bluetoothThread.isAlive()) { // Cancel any thread currently running a connection
        	final Thread moribund = bluetoothThread;
        	bluetoothThread = null;
            moribund.interrupt();	        	// Interrupt the thread so that it stops at its next blocking call
        }
        if (bluetoothRemoteSocket!=null) try {bluetoothRemoteSocket.close();} catch (Exception e) {}
        if (bluetoothInStream!=null) try {bluetoothInStream.close();} catch (Exception e) {}
        if (bluetoothOutStream!=null) try {bluetoothOutStream.close();} catch (Exception e) {}
        if (bluetoothConnectThread != null) {bluetoothConnectThread.cancel(); bluetoothConnectThread = null;}
        if (bluetoothAcceptThread != null) {bluetoothAcceptThread.cancel(); bluetoothAcceptThread = null;}
        
        bluetoothThread = new BluetoothThread(socket); // Start the thread to manage the connection and perform transmissions
        bluetoothThread.start();
	    
        // Must be set before the client version is queued, because sendPacket drops packets unless
        // connected.
        bluetoothStatus = BLUETOOTH_CONNECTED;
        	        
        android.os.Message msg = callbackActivity.handlerBluetooth.obtainMessage(SYSTEM_MESSAGE);			// If successful, send the result to the internal handler
		msg.arg1 = PolarisMultiplayerCallback.EVENT_BLUETOOTH_CONNECTED;
		callbackActivity.handlerBluetooth.sendMessage(msg);
		
		// Only the client sends its version, as opcode 257.
		if (bluetoothMode==BLUETOOTH_CLIENT) {	// For the client, send its version as the first message
			ProtocolMessage outPack = new ProtocolMessage(ProtocolMessage.Cl_LoginQuery);
			outPack.putInt(clientVersion);
			sendPacket(outPack);
		}
    }
    
    private class BluetoothConnectThread extends Thread {
        private final BluetoothSocket remoteSocket;
        private final BluetoothDevice remoteDevice;
     
        public BluetoothConnectThread(String address) {
        	remoteDevice = bluetoothAdapter.getRemoteDevice(address);
            
            BluetoothSocket tmp = null;
            
            try {
                tmp = remoteDevice.createRfcommSocketToServiceRecord(BLUETOOTH_APPLICATION_UUID);
            } catch (IOException e) {}
            
            remoteSocket = tmp;
        }
     
        public void run() {			// Since discovery is heavyweight, make sure it's not doing that anymore
            synchronized (PolarisBluetooth.this) {    
            	bluetoothStatus = BLUETOOTH_CONNECTING;				
            }
        	
            // Discovery slows down connecting, so it is stopped before connect().
            bluetoothAdapter.cancelDiscovery();	
            
            try {
                remoteSocket.connect();       	
            } catch (IOException connectException) { 							// Unable to connect; close the socket and get out
            	// Both failure paths post code 103 and close the socket.
            	synchronized (PolarisBluetooth.this) { bluetoothStatus = BLUETOOTH_DISCONNECTED; } // If the connection fails, the device is no longer reachable, so inform the internal handler			
	        	
	        	android.os.Message msg = callbackActivity.handlerBluetooth.obtainMessage(SYSTEM_MESSAGE);
				msg.arg1 = PolarisMultiplayerCallback.EVENT_BLUETOOTH_CONNECTION_FAILED;
				callbackActivity.handlerBluetooth.sendMessage(msg);
				
             	try {remoteSocket.close();} catch (IOException closeException) {}
                return;
            } catch (Exception e) {
            	synchronized (PolarisBluetooth.this) { bluetoothStatus = BLUETOOTH_DISCONNECTED; } // If the connection fails, the device is no longer reachable, so inform the internal handler	
	        	
	        	android.os.Message msg = callbackActivity.handlerBluetooth.obtainMessage(SYSTEM_MESSAGE);			
				msg.arg1 = PolarisMultiplayerCallback.EVENT_BLUETOOTH_CONNECTION_FAILED;
				callbackActivity.handlerBluetooth.sendMessage(msg);
				
             	try { remoteSocket.close(); } catch (Exception closeException) {}	// null when the socket could not be created
                return;
            }
 
            // Do work to manage the connection (in a separate thread)
            
            synchronized (PolarisBluetooth.this) {
                // Cleared before bluetoothConnected so that it does not cancel this thread, whose
                // cancel() would close the socket just being handed over.
                bluetoothConnectThread = null;
            }
            
            bluetoothConnected(remoteSocket, remoteDevice);	// Explicitly start the connected thread
        }
     
        public void cancel() {
            try {
                remoteSocket.close();
            } catch (Exception e) {
            	
            }
        }
    }
    
    private class BluetoothThread extends Thread {
        
    	private ByteBuffer readBuffer;
    	private LinkedList<GenericMessage> readQueue;
    	
    	private ByteBuffer writeBuffer;
    	
    	long lastPingTimestamp = 0;
    	
        public BluetoothThread(BluetoothSocket inSocket) {
            
        	bluetoothRemoteSocket = inSocket;	// Save references to the input and output streams
     
        	// 8192 bytes hold more than one largest message, 4096 plus a 4-byte header.
        	readBuffer = ByteBuffer.allocate(8192); 
        	readQueue = new LinkedList<GenericMessage>();	        

        	writeBuffer = ByteBuffer.allocate(4 + GenericMessage.MAX_MESSAGE_LENGTH);
        	
			InputStream tmpIn = null;			// Get the input and output streams, using temp objects    
			OutputStream tmpOut = null;						    			
			try {				
				tmpIn = inSocket.getInputStream();
				tmpOut = inSocket.getOutputStream();				
			} catch (IOException e) {}
			
			bluetoothInStream = tmpIn;	
			bluetoothOutStream = tmpOut;				        	
        }
     
        public void run() {
        	// Released in finalizeConnection.
        	wl.acquire();	// Acquire the wake lock
        	
        	final TimeMessage pingMsg = new TimeMessage(ProtocolMessage.Cl_Ping);
        	
        	// Delivers each decoded packet to the activity handler as NETWORK_MESSAGE. Returning
        	// on null, on an exception or on interrupt ends the outer loop.
        	readThread = new Thread(new Runnable() {
                public void run() {        	        	         	
        	        while (true) {        	    
        	        	try {
							GenericMessage packet = read(); 

							if (packet == null) {
								return;
							}
							else {						
								synchronized (self) {
	            					android.os.Message msg= callbackActivity.handlerBluetooth.obtainMessage(NETWORK_MESSAGE);
	            					msg.obj = packet;
	            					callbackActivity.handlerBluetooth.sendMessage(msg);	
								}        	   								
							}
						} catch (Exception e1) { e1.printStackTrace(); return;} 

        	    		try { Thread.sleep(1); } catch (InterruptedException e) {e.printStackTrace(); return;} 
        	        }  							        	
                }
            });
        	
        	readThread.start();
        	
        	// The stop time restarts with the connection: the activity is stopped while the app's own
        	// wait or device list screen is in front, however long that was.
        	activityStoppedTimestamp = System.currentTimeMillis();
        	
            // The loop ends when the reader thread dies, for example on a lost connection or an
            // exception. finalizeConnection then tears everything down.
            while (readThread!=null && readThread.isAlive()) {	// Keep listening to the InputStream while connected
            	
            	// The timeout is in seconds. With the default 30, the link is dropped 30000 ms
            	// after the activity stopped.
            	if (activityStopped && (System.currentTimeMillis() - activityStoppedTimestamp) > inactivityTimeout*1000) {
            		finalizeConnection();
            		return;
            	}
	            
	            // lastPingTimestamp starts at 0, so the first ping is sent at once, then one every
	            // 20000 ms.
	            if ((System.currentTimeMillis() - lastPingTimestamp) > 20000) {
            		lastPingTimestamp = System.currentTimeMillis();
	            	pingMsg.time = lastPingTimestamp;
	            	
		        	synchronized (self) {
			            try {
							write(pingMsg);
						} catch (IOException e) {
							e.printStackTrace();
						}
		        	}
	            }
	            
                Message packet;
                
                // Drains the queue without sleeping while packets are waiting. A packet is removed
                // only after it was written, so a failed write leaves it at the head to be retried
                // after the 5 ms sleep. It is removed by identity, since a disconnect may have
                // cleared the queue meanwhile.
                while (true) {
                	synchronized (self) {
                		packet = sendNetworkPacketList.peek();
	                }
	            	
                	if (packet != null) {
                		try { write(packet); synchronized (self) { sendNetworkPacketList.remove(packet); } continue;} catch (IOException e) {e.printStackTrace();} 
                	}
                	try { Thread.sleep(5);} catch (InterruptedException e) {e.printStackTrace(); return;} 
                	break;
                }
            }
            
            finalizeConnection();
        }
     
        /**
         * Blocks until at least one message is decoded, calling readAndDecode as often as needed.
         * Returns null only when there is no input stream. A closed stream throws
         * LostConnectionException.
         */
        public GenericMessage read() throws Exception {	
 	        GenericMessage packet = readQueue.poll();
 	       
 	       if (packet == null) {
 	    	   if (bluetoothInStream != null) {
 	 	 	        while (packet == null) {
 	 	 	        	readAndDecode();
 	 	 	        	packet = readQueue.poll();   		
 	 	 	        }
 	    	   }
 	    	   else {
 	    		   return null;
 	    	   }
 	       }
 	       
 	        return packet;
        }
        
        /**
         * Each message is encoded with its header into the 4100-byte buffer and sent with one
         * stream write. Writing does nothing when there is no output stream.
         */
        public void write(Message out) throws IOException {	
     		if (bluetoothOutStream != null) {
	     		writeBuffer.clear();	     	
	     		
	     		out.prepare();
	     		out.putHeader(writeBuffer);
	    		out.encode(writeBuffer);
	    		
	     		writeBuffer.flip();
	     		
	     		bluetoothOutStream.write(writeBuffer.array(), 0, writeBuffer.limit());
     		}
        }
            	     	
     	/**
     	 * Reads once from the stream and splits everything buffered into messages. Each message is
     	 * a 4-byte header, a short size then a short opcode (big-endian, the ByteBuffer default),
     	 * followed by size payload bytes. A trailing partial message is kept at the front of the
     	 * buffer for the next call.
     	 */
     	private void readAndDecode() throws Exception {
     		int startPosition = readBuffer.position();
     		// Appends after any leftover bytes from the previous call. This blocks until data
     		// arrives.
     		int readBytes = bluetoothInStream.read(readBuffer.array(), startPosition, readBuffer.capacity()-startPosition);
     		
     		System.out.println("got "+readBytes+" bytes");
     		     		
     		if (readBytes == -1)
     		    throw new LostConnectionException();
     		
     		// Rewinding to 0 makes the loop parse the leftover bytes together with the new ones.
     		readBuffer.limit(startPosition + readBytes);
     		readBuffer.rewind();
     		
     		int remainingBytes = readBuffer.remaining();
     		int nextMsgStart = 0;
     		
     		// More than 3 bytes are needed for a complete header.
     		while (remainingBytes>3) 
     		{	    
     		    short size = readBuffer.getShort();
     		    short opcode = readBuffer.getShort();
     		    
     		    // Sizes above 4096 end the connection. With the 4-byte header, a message then
     		    // always fits in the 8192-byte read buffer.
     		    if (size > GenericMessage.MAX_MESSAGE_LENGTH)
     		        throw new IOException("Message size overflow");
     		    
     		    GenericMessage message;	
     		    if (size > 0)
     		    {	
     		        // If the payload is not fully buffered, stop. nextMsgStart still points at
     		        // this header, so the header is parsed again next time. Example: 10 bytes
     		        // buffered, the first message has size 2 and takes 6 bytes, so nextMsgStart
     		        // becomes 6. The next header says size 100, but only 4 bytes remain, so the
     		        // loop breaks and those 4 bytes move to the front.
     		        if (remainingBytes < size+4)
                         break;
     		    
     		        ByteBuffer buf = ByteBuffer.allocate(size);
     		        readBuffer.get(buf.array(), 0, size);
     		        message = new GenericMessage(opcode, buf);
     		    }
     			else
     			{
     			    message = new GenericMessage(opcode, null);
     			}
     			
     			readQueue.add(message);
     				
     			nextMsgStart = readBuffer.position();
                remainingBytes = readBuffer.remaining();
     		}
     		
     		if (remainingBytes == 0)
     		{
     		    readBuffer.clear();
     		}
     		else
     		{
     		    // Undoes the header read of an incomplete message before compacting. compact()
     		    // leaves the position after the kept bytes, where the next read appends.
     		    readBuffer.position(nextMsgStart);
     		    readBuffer.compact();
     		}
        }
    }
    
    /**
     * Stops all threads and streams and drops queued packets. Code 101 is posted if a connection
     * thread was running, and 102 if only a connect or accept attempt was in progress; otherwise
     * nothing is posted. If the activity is stopped, the service is stopped too.
     */
    private static void finalizeConnection() {
    	boolean bluetoothThreadWasRunning = false;
    	boolean connectOrAcceptThreadWasRunning = false;
    	
        if (bluetoothThread!=null && bluetoothThread.isAlive()) { // Cancel any thread currently running a connection
        	final Thread moribund = bluetoothThread;
        	// The field is cleared before the interrupt. This also applies when BluetoothThread
        	// calls this method on itself, since it is still alive then.
        	bluetoothThread = null;
        	bluetoothThreadWasRunning = true;
            moribund.interrupt();	        	// Interrupt the thread so that it stops at its next blocking call

        }
        
        if (readThread!=null && readThread.isAlive()) { // Cancel any thread currently running a connection
        	final Thread moribund = readThread;
        	readThread = null;
            moribund.interrupt();	        	// Interrupt the thread so that it stops at its next blocking call
        }
        
        if (bluetoothConnectThread != null) {connectOrAcceptThreadWasRunning = true; bluetoothConnectThread.cancel(); bluetoothConnectThread = null;}
        if (bluetoothAcceptThread != null) {connectOrAcceptThreadWasRunning = true; bluetoothAcceptThread.cancel(); bluetoothAcceptThread = null;}
        
        if (bluetoothRemoteSocket!=null) try {bluetoothRemoteSocket.close();} catch (Exception e) {}
        if (bluetoothInStream!=null) try {bluetoothInStream.close();} catch (Exception e) {}
        if (bluetoothOutStream!=null) try {bluetoothOutStream.close();} catch (Exception e) {}
        
        synchronized (self) { sendNetworkPacketList.clear(); }
        
        if (wl != null && wl.isHeld()) wl.release();	// Release the wake lock        
        
        if (bluetoothThreadWasRunning) {		// Send the result back to the internal handler
        	android.os.Message msg = callbackActivity.handlerBluetooth.obtainMessage(SYSTEM_MESSAGE);
        	msg.arg1 = PolarisMultiplayerCallback.EVENT_BLUETOOTH_DISCONNECTED;
        	callbackActivity.handlerBluetooth.sendMessage(msg);
        }
        else {                                // Send disconnection signals for the engine                                
            if (connectOrAcceptThreadWasRunning) {        // Send disconnection signals only if there was a connection being attempted
                android.os.Message msg= callbackActivity.handlerBluetooth.obtainMessage(SYSTEM_MESSAGE);
                msg.arg1 = PolarisMultiplayerCallback.EVENT_BLUETOOTH_ABORTED;
                callbackActivity.handlerBluetooth.sendMessage(msg);
            }
        }
        
        if (activityStopped) finalizeService();
    }
    
    private static void finalizeService() {
    	self.stopSelf();
    }
    
}
