/*
 * Keeps static tables of ten slots each plus a frame counter; start, stop and checkPrint have
 * empty bodies.
 */
package com.obdelio.engine.polaris2d;

public class Profiler {

	static final boolean PROFILER_ACTIVE = false;
	
	static boolean active[] = new boolean[10];
	static String profiled[] = new String[10];
	static long duration[] = new long[10];
	static long startTime[] = new long[10];
	static int numRuns[] = new int[10];
	
	
	static int frames = 0;
	static long lastRender = 0;
	
	/**
	 * Every instance resets the same shared static flags and counters and stamps lastRender with
	 * the current System.nanoTime.
	 */
	public Profiler()
	{
		for(int t = 0; t < 10; t++)
		{
			active[t] = false;
		}
		frames = 0;
		lastRender = System.nanoTime();
	}


	public static void start(String ID)
	{
	}
	
	public static void stop(String ID)
	{
	}
	
	public static void checkPrint()
	{
	}
}
