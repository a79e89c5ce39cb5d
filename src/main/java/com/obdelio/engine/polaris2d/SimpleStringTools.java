package com.obdelio.engine.polaris2d;

import java.security.MessageDigest;

/**
 * String helpers: hashing and input validation.
 */
public class SimpleStringTools {

	/** Rule 1: a player name, made of letters, digits, '_' and '-' only. */
	public static final int RULE_PLAYER_NAME = 1;
	
	/**
	 * Returns the MD5 hash of the string's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String md5Hash(String s)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * True when every character of s is allowed by the rule.
	 */
	public static boolean validate(String s, int rule)
	{
		for (int t = 0; t < s.length(); t++)
		{
			char c = s.charAt(t);
			boolean allowed = (c < 128 && Character.isLetterOrDigit(c)) || c == '_' || c == '-';
			if (rule == RULE_PLAYER_NAME && !allowed) return false;
		}
		return true;
	}
	
	/**
	 * True when s follows the rule and its length lies between minLength and maxLength.
	 */
	public static boolean validate(String s, int rule, int minLength, int maxLength)
	{
		return s.length() >= minLength && s.length() <= maxLength && validate(s, rule);
	}
}
