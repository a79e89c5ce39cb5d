/*
 * Stand-in for an item of the Heyzap SDK's feed (com.heyzap.sdk): one line of text.
 */
package com.heyzap.sdk;

public class h
{
	private final String text;
	
	public h(String text)
	{
		this.text = text;
	}
	
	@Override
	public String toString()
	{
		return text;
	}
}
