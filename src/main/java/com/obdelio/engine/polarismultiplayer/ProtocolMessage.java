/*
 * Defines opcodes for client requests (0x101 to 0x107) and server replies (0x151 to 0x155), plus
 * login failure codes. Helpers fill a GenericMessage payload with the fields of each client
 * request.
 */
package com.obdelio.engine.polarismultiplayer;

public class ProtocolMessage extends GenericMessage {
	public static final short Cl_LoginQuery = 0x101;
	public static final short Cl_Ping = 0x102;
	public static final short Cl_Logout = 0x103;
	public static final short Cl_GetAttr = 0x104;
	public static final short Cl_SetAttr = 0x105;
	public static final short Cl_GetAttmt = 0x106;
	public static final short Cl_SetAttmt = 0x107;
	
	public static final short Sv_LoginResult = 0x151;
	public static final short Sv_Pong = 0x153;
	public static final short Sv_InternalError = 0x152;
	public static final short Sv_AttrValue = 0x154;
	public static final short Sv_AttmtValue = 0x155;
	
	public static final short OPCODE_LIMIT = 0xFFF;
	
	/**
	 * Login failure codes are all negative.
	 */
	public static final int LOGIN_ERR_VERSION_MISMATCH = -1;
	public static final int LOGIN_ERR_BANNED = -2;
	public static final int LOGIN_ERR_MAINTENANCE = -3;
	public static final int LOGIN_ERR_SERVICE_UNAVAILABLE = -4;
	public static final int LOGIN_ERR_INTERNAL = -5;
	
	public ProtocolMessage(short in_opcode) {
		super(in_opcode);
	}

	public ProtocolMessage(short in_opcode, int in_size) {
		super(in_opcode, in_size);
	}

	/**
	 * The payload is the client version as an int, then the token string, and the receiver must
	 * read them in that order.
	 */
	public void putLoginQuery(int clientVersion, String serviceToken) {
		putInt(clientVersion);
		putString(serviceToken);
	}
	
	public void putGetAttr(String key) {
		putString(key);
	}
	
	/**
	 * The key is written before the value, and putSetAttmt uses the same layout.
	 */
	public void putSetAttr(String key, String value) {
		putString(key);
		putString(value);
	}
	
	public void putGetAttmt(String key) {
		putString(key);
	}
	
	public void putSetAttmt(String key, String value) {
		putString(key);
		putString(value);
	}	
}
