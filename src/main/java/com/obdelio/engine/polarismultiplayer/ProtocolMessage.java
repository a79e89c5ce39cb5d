package com.obdelio.engine.polarismultiplayer;

public class ProtocolMessage extends GenericMessage {
	/**
	 * Cl_ opcodes occupy 0x101-0x107 and Sv_ opcodes occupy 0x151-0x155.
	 */
	public static final short Cl_LoginQuery = (short)0x101;
	public static final short Cl_Ping = (short)0x102;
	public static final short Cl_Logout = (short)0x103;
	public static final short Cl_GetAttr = (short)0x104;
	public static final short Cl_SetAttr = (short)0x105;
	public static final short Cl_GetAttmt = (short)0x106;
	public static final short Cl_SetAttmt = (short)0x107;
	
	public static final short Sv_LoginResult = (short)0x151;
	public static final short Sv_Pong = (short)0x153;
	public static final short Sv_InternalError = (short)0x152;
	public static final short Sv_AttrValue = (short)0x154;
	public static final short Sv_AttmtValue = (short)0x155;
	
	public static final short OPCODE_LIMIT = (short)0xFFF;
	
	/**
	 * Login error codes are all negative.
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
	 * The field order is part of the wire format: first the int version, then the string token.
	 * The receiving side must read them in the same order.
	 */
	public void putLoginQuery(int clientVersion, String serviceToken) {
		putInt(clientVersion);
		putString(serviceToken);
	}
	
	public void putGetAttr(String key) {
		putString(key);
	}
	
	/**
	 * The key is always written before the value, both here and in putSetAttmt.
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
