/*
 * Stand-in for AdMob's ad sizes (com.google.ads): the standard banner only.
 */
package com.google.ads;

public enum AdSize
{
	BANNER
}
