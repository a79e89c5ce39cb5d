/*
 * Declares the listener contract through which network and Bluetooth events and whole messages
 * reach an implementer. Events arrive as an integer code with two untyped arguments, and messages
 * arrive as GenericMessage objects, with separate methods for each transport.
 */
package com.obdelio.engine.polarismultiplayer;

public interface PolarisMultiplayerCallback {
	public final int EVENT_NET_CONNECTED = 0;
	public final int EVENT_NET_CONNECTION_LOST = 1;
	public final int EVENT_NET_DISCONNECTED = 2;
	public final int EVENT_NET_RECONNECTED = 3;
	public final int EVENT_NET_CONNECTION_FAILED = 4;
	public final int EVENT_NET_PONG = 5;
	public final int EVENT_NET_LOGINRESULT = 6;
	public final int EVENT_NET_QUEUED = 7;
	public final int EVENT_NET_OPPONENT_FOUND = 8;
	
	/**
	 * Codes fall in separate ranges: network connection events start at 0, network data updates at
	 * 50, and Bluetooth events at 100.
	 */
	public final int EVENT_NET_ATTRIBUTE_UPDATE = 50;
	public final int EVENT_NET_ATTACHMENT_UPDATE = 51;
	
	public final int EVENT_BLUETOOTH_CONNECTED = 100;
	public final int EVENT_BLUETOOTH_DISCONNECTED = 101;	
	public final int EVENT_BLUETOOTH_ABORTED = 102;
	public final int EVENT_BLUETOOTH_CONNECTION_FAILED = 103;
	public final int EVENT_BLUETOOTH_WAIT_FOR_OPPONENT_STATE = 104;
	public final int EVENT_BLUETOOTH_SCAN_RESULT = 105;
	public final int EVENT_BLUETOOTH_PONG = 106;
	public final int EVENT_BLUETOOTH_LOGINRESULT = 107;
	public final int EVENT_BLUETOOTH_SEARCH_FOR_OPPONENT_STATE = 108;
	
	/**
	 * Both arguments are plain Objects, so the callee must cast them according to eventCode.
	 */
	public boolean onPolarisNetEvent(int eventCode, Object arg1, Object arg2);
	public boolean onPolarisBluetoothEvent(int eventCode, Object arg1, Object arg2);
	public boolean onPolarisNetMessage(GenericMessage message);
	public boolean onPolarisBluetoothMessage(GenericMessage message);
}
