/*
 * Stand-in for AdMob's ad request (com.google.ads): it only collects the keywords it is given.
 */
package com.google.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest
{
	private final List<String> keywords = new ArrayList<String>();
	
	public void addKeyword(String keyword)
	{
		keywords.add(keyword);
	}
	
	@Override
	public String toString()
	{
		return "AdRequest" + keywords;
	}
}
