/*
 * Wraps one TCP socket as the input and output streams of a ProtocolStream and reports one of
 * three status codes. connect(timeout) first closes any earlier socket; on success it disables
 * Nagle's delay, enables keep-alive, captures both streams and clears the lost flag. When the base
 * stream signals end of input, onInputStreamEnd closes the socket, sets that flag and throws
 * LostConnectionException. The flag keeps getStatus at CONNECTION_LOST until a later successful
 * connect clears it.
 */
package com.obdelio.engine.polarismultiplayer.polarisnet;

import com.obdelio.engine.polarismultiplayer.LostConnectionException;
import com.obdelio.engine.polarismultiplayer.ProtocolStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class NetworkClient extends ProtocolStream {

	public static final int DISCONNECTED = 0;
	public static final int CONNECTED = 1;
	public static final int CONNECTION_LOST = 2;
	
	private InetAddress	host = null;
	private int			port = 0;
	private Socket		socket = null;
	private InputStream	in;
	private OutputStream out;
	private boolean connectionLost = false;
	
	public NetworkClient() {
		super();
	}

	public NetworkClient(InetAddress serverHost, int serverPort) {
		host = serverHost;
		port = serverPort;
	}

	public void connect(int connectTimeout) throws IOException {
		// With no target set, as after the no-argument constructor, this returns without
		// connecting and the status stays as it was.
		if(host == null || port == 0) return;
		
		SocketAddress addr = new InetSocketAddress(host, port);
		
		close(); // a socket still open from an earlier connect
		socket = new Socket();
		try {
			socket.connect(addr, connectTimeout);
		} catch(IOException e) {
			// The field still holds this closed, never-connected socket, so its isConnected is
			// false and getStatus reports DISCONNECTED.
			socket.close();
			throw e;
		}
		
		try {
			if(socket.isConnected()) {
				socket.setTcpNoDelay(true);
				socket.setKeepAlive(true);
				in = socket.getInputStream();
				out = socket.getOutputStream();
				connectionLost = false;
			}
		} catch (Exception e) {
			// ignore -- socket has closed
		}
	}
	
	public void connect(InetAddress serverHost,  int serverPort, int connectTimeout) throws IOException {
		host = serverHost;
		port = serverPort;
		
		this.connect(connectTimeout);
	}
	
	public void close() {
		if(socket != null) {
			try {
				socket.close();
			} catch(IOException e) {
				// ignore
			}
			socket = null;
		}
	}
	
	public int getStatus() {
		if(connectionLost) return CONNECTION_LOST;
		// close() nulls the field, so a closed socket never counts as connected here.
		return (socket != null && socket.isConnected()) ? CONNECTED : DISCONNECTED;
	}
	
    @Override
    protected boolean isConnected() {
    	return getStatus() == CONNECTED;
    }

	@Override
	protected void onInputStreamEnd() throws IOException {
		close();
		// Set after close(), so getStatus reports CONNECTION_LOST rather than DISCONNECTED.
		connectionLost = true;
		throw new LostConnectionException();
	}
	
	@Override
	protected InputStream getInputStream() {
		return in;
	}

	@Override
	protected OutputStream getOutputStream() {
		return out;
	}
}
