package com.obdelio.StrikeFour;

import static org.junit.Assert.assertEquals;

import device.Services;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The native engine as the game asks it: game boards through StrikeFourAI.computeMove. */
@RunWith(RobolectricTestRunner.class)
public class StrikeFourAITest {

	private static final int RED = 1, BLUE = 0, EMPTY = -1;

	/** A game board (row 0 at the top) with the given coins in the bottom row, columns 0..6. */
	private static int[] bottomRow(int... coins) {
		int[] board = new int[49];
		Arrays.fill(board, EMPTY);
		for (int x = 0; x < coins.length; x++) board[6 * 7 + x] = coins[x];
		return board;
	}

	private static int move(int color, int[] board, int depth) {
		StrikeFourAI.computeMove(color, board, depth);
		return StrikeFourAI.getCachedResult(color, board);
	}

	@Before
	public void newGame() {
		StrikeFourAI.reset();
	}

	@Test
	public void takesItsOwnWinBeforeBlocking() {
		// Red (the computer) has 1,2,3 and blue has 4,5 in the bottom row: red wins in column 0.
		int[] board = bottomRow(EMPTY, RED, RED, RED, BLUE, BLUE, EMPTY);
		board[5 * 7 + 4] = BLUE;
		board[5 * 7 + 5] = BLUE;
		board[5 * 7 + 6] = BLUE;
		assertEquals(0, move(RED, board, 8));
	}

	@Test
	public void blocksTheOpponentsLineForEitherColor() {
		int[] board = bottomRow(BLUE, BLUE, BLUE, EMPTY, RED, RED, EMPTY);
		assertEquals(3, move(RED, board, 8));
		StrikeFourAI.clearCache();
		assertEquals(3, move(BLUE, bottomRow(RED, RED, RED, EMPTY, BLUE, BLUE, EMPTY), 8));
	}

	@Test
	public void answersTheOpeningFromTheDatabase() throws Exception {
		int[] empty = bottomRow();
		// Without the database, a depth-10 search picks column 2 on the empty board.
		assertEquals(2, move(RED, empty, 10));

		Services.install();
		Robolectric.buildActivity(Run.class).setup();
		StrikeFourAI.loadOpeningDatabase();
		StrikeFourAI.awaitOpeningDatabase();
		StrikeFourAI.reset();
		assertEquals(3, move(RED, empty, 10));
	}
}
