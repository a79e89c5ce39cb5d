/*
 * Stand-in for Tapjoy's points callback (com.tapjoy), which no package registry serves.
 */
package com.tapjoy;

public interface TapjoyNotifier
{
	void getUpdatePoints(String currencyName, int pointTotal);
	
	void getUpdatePointsFailed(String error);
}
