package com.obdelio.StrikeFour;

import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;
import java.util.Arrays;

public class StrikeFourAI {
	static {
		System.loadLibrary("strikefour");
	}
	
	private static boolean openingDbLoaded = false;
	private static boolean openingDbLoading = false;
	
	/**
	 * Polls every 50 ms. It never returns unless a load has finished, and an interrupt only cuts
	 * one sleep short.
	 */
	public static void awaitOpeningDatabase() {
		while (true) {
			synchronized(StrikeFourAI.class) {
				if (openingDbLoaded) return;
			} 
			try {
				Thread.sleep(50);
			}
			catch (Exception ex) {
				
			}
		}
	}
	
	public static void loadOpeningDatabase() {
		// Starts at most one loader: calls made while loading or after loading do nothing.
		if (!openingDbLoaded && !openingDbLoading) {
			openingDbLoading = true;
			Thread openingDB = new Thread(new Runnable() {
				public void run() {
					AssetFileDescriptor afd = Main.context.getApplicationContext().getResources().openRawResourceFd(R.raw.cnfdb);
					int res = 110;
					if (afd != null) {
						FileDescriptor fd = afd.getFileDescriptor();
						int off = (int) afd.getStartOffset();
						int len = (int) afd.getLength();
						res = initOpeningDatabase(fd, off, len);				
					}
					// The loaded flag is set whatever the native call returns, so waiters are
					// released even after a failed load.
					synchronized(StrikeFourAI.class) {
						openingDbLoaded = true;
						openingDbLoading = false;
					}
				}
			});
			openingDB.start();
		}
	}
	
	public static native void clearCache();
	
	private static native void init();
	   
	private static native int getBestColumn(int[] board, int level);
	
	private static native int initOpeningDatabase(FileDescriptor fd, long startOffset, long size);

	private static int moveCount = 0;
	
	private static int[] lastBoard = new int[49];
	private static int lastColor = -100;
	private static int pendingResult = -1;

	/**
	 * Initializes the native engine and resets the move counter.
	 */
	public static void reset() {
		init();
		moveCount = 0;
	}
	
    /**
     * Returns cached result, if any. Otherwise, returns -1.
	 */
	public static synchronized int getCachedResult(int aiPlayerColor, int[] board) {
		// A result counts only for the same color and an identical 49-cell board. -1 means none,
		// which computeMove also stores while searching.
		if (lastColor == aiPlayerColor && Arrays.equals(lastBoard, board)) {
			return pendingResult;
		}
		return -1;
	}
	
	/**
	 * Computes the column to play for the given player and stores it as the cached result.
	 */
    public static void computeMove(int playerColor, int[] board, int searchDepth) {
    	// translate coins and colors into jni-readable format
		int[] jniBoard = new int[7*7];
		// The board snapshot and the cleared result change together under the lock, so a reader
		// never pairs a new board with the old move.
		synchronized (StrikeFourAI.class) {
			lastColor = playerColor;
		
	    	for (int i=0; i < 49; ++i) {
	    		lastBoard[i] = board[i];
	    	}

	    	pendingResult = -1;
	    	
	    	// Flips rows: game row y becomes native row 6-y. For example, cell x=2, y=0 at index 2
	    	// moves to index 44.
	    	for (int x=0; x < 7; ++x) {
	    		for (int y=0; y < 7; ++y) {
			    	int index = y*7+x;
			    	int newIndex = (6-y)*7+x;
			    	jniBoard[newIndex] = board[index];
	    		}
	    	}
	    	
	    	// Maps 0 to -1 and -1 to 0, and keeps 1.
	    	for (int i=0; i < jniBoard.length; ++i) {
	    		if (jniBoard[i] == 0) jniBoard[i] = -1;
	    		else if (jniBoard[i] == 1) jniBoard[i] = 1;
	    		else if (jniBoard[i] == -1) jniBoard[i] = 0;
	    	}
	    	
	    	// For any color other than 0, the values 1 and -1 are swapped.
	    	if (playerColor != 0) {
	        	for (int i=0; i < jniBoard.length; ++i) {
		    		if (jniBoard[i] == 1) jniBoard[i] = -1;
		    		else if (jniBoard[i] == -1) jniBoard[i] = 1;
	        	}
	    	}
		}
    	
    	// The search runs outside the lock, so getCachedResult can still answer -1 meanwhile.
    	int result = getBestColumn(jniBoard, searchDepth);
    	
    	// Error chance per thousand: 150 for depth 4 or less, 75 for depth 5 or 6, and none
    	// deeper.
    	double clumsyDegree = (searchDepth <= 4) ? 150 : (searchDepth <= 6) ? 75 : 0;
    	
    	// clumsy mode: let computer do random error - the more error the weaker the player
    	double clumsyFactor = Math.random() * 1000;
    	if (clumsyFactor <= clumsyDegree || moveCount < 10 && 2*clumsyFactor <= clumsyDegree) {
    		// let the PC do an error (move on a columns close to best move)
    		int newResult = result;
	    	if (Math.random() < 0.5) newResult -= 1;
	    	else newResult += 1;
	    	
	    	// just do best move if the random move is outside of allowed range
	    	if (newResult >= 0 && newResult <= 6 && CoinBoard.getColumnHeight(newResult) < 7) {
	    		// Reached only when the neighbour lies in columns 0..6 and its height is under 7.
	    		// Otherwise the best move stands.
	    		result = newResult;
	    	}
    	}
    	
    	moveCount++;

    	synchronized (StrikeFourAI.class) {
        	pendingResult = result;
    	}
    } 
}
