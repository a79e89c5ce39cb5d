/*
 * Stand-in for an item of the Heyzap SDK's feed (com.heyzap.sdk).
 */
package com.heyzap.sdk;

public class h
{
}
