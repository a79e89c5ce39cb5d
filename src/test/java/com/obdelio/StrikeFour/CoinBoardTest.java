package com.obdelio.StrikeFour;

import static org.junit.Assert.assertEquals;

import device.GlRecorder;
import device.Phone;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The win rule, CoinBoard.findWinningColor: 1 red, 0 blue, -1 none yet, -2 a full board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class CoinBoardTest {

	private static final int R = 1, B = 0;

	@Before
	public void board() throws Exception {
		new Phone(new GlRecorder("Stand-in GPU", ""), new PrintStream(OutputStream.nullOutputStream())).launch();
	}

	/** Drops the coins into column x, bottom first. */
	private static void column(int x, int... coins) {
		for (int coin : coins) CoinBoard.startDrop(x, coin);
	}

	@Test
	public void findsALineInEachDirectionUpToTheEdges() {
		CoinBoard.resetBoard();
		column(3, R); column(4, R); column(5, R);
		assertEquals(-1, CoinBoard.findWinningColor());
		column(6, R);                                     // across, at the right edge
		assertEquals(R, CoinBoard.findWinningColor());

		CoinBoard.resetBoard();
		column(0, R, R, R, B, B, B, B);                   // down, up to the top edge
		assertEquals(B, CoinBoard.findWinningColor());

		CoinBoard.resetBoard();
		column(0, B, B, B, R); column(1, B, B, R); column(2, B, R); column(3, R);
		assertEquals(R, CoinBoard.findWinningColor());    // rising to the left, from the bottom edge

		CoinBoard.resetBoard();
		column(3, R, R, R, B); column(4, B, R, B, R, B); column(5, B, R, R, B, B, B);
		column(6, R, B, R, B, R, B, B);
		assertEquals(B, CoinBoard.findWinningColor());    // rising to the right, to the top corner
	}

	@Test
	public void aFullBoardIsADrawUnlessItsLastCoinMakesALine() {
		// Colour (x/2 + row from the top) % 2 fills the board without a line.
		CoinBoard.resetBoard();
		for (int y = 6; y >= 0; y--) for (int x = 0; x < 7; x++) CoinBoard.startDrop(x, (x / 2 + y) % 2);
		assertEquals(-2, CoinBoard.findWinningColor());

		CoinBoard.resetBoard();
		int[] top = {B, B, B, R, R, R, R};
		for (int y = 6; y >= 0; y--) for (int x = 0; x < 7; x++) CoinBoard.startDrop(x, y == 0 ? top[x] : (x / 2 + y) % 2);
		assertEquals(R, CoinBoard.findWinningColor());
	}
}
