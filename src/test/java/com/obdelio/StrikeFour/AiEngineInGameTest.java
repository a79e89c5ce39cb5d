package com.obdelio.StrikeFour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import device.GlRecorder;
import device.Phone;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The computer's moves as the game joins them: GameScreen, AiPlayer, StrikeFourService, the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class AiEngineInGameTest {

	private Phone launch() throws Exception {
		return new Phone(new GlRecorder("Stand-in GPU", ""), new PrintStream(OutputStream.nullOutputStream())).launch();
	}

	/** Blue drops into column c (two taps), then the computer answers. */
	private static void blueDrops(Phone phone, int c) throws Exception {
		phone.act("tap " + (c + 1) * 60 + " 400");
		phone.act("tap " + (c + 1) * 60 + " 400");
		phone.act("wait 3000");
	}

	@Test
	public void theComputerBlocksTheHumansLineThenTakesItsOwn() throws Exception {
		Phone phone = launch();
		phone.act("tap 150 135");  // Play local
		phone.act("wait 1500");
		phone.act("tap 150 430");  // AI 3: depth 8, no deliberate errors
		phone.act("wait 3000");
		phone.act("tap 25 25");    // fast animations
		// Red (the computer) in column 0 and blue in 1 and 2 of the bottom row; blue adds 3.
		CoinBoard.startDrop(0, 1);
		CoinBoard.startDrop(1, 0);
		CoinBoard.startDrop(2, 0);
		blueDrops(phone, 3);
		assertEquals(4, GameScreen.players[1].selectedColumn);

		// Red now has three in column 6; blue plays elsewhere and red completes the column.
		CoinBoard.startDrop(6, 1);
		CoinBoard.startDrop(6, 1);
		CoinBoard.startDrop(6, 1);
		blueDrops(phone, 1);
		assertEquals(6, GameScreen.players[1].selectedColumn);
		assertTrue(phone.gl.texts().toString(), phone.gl.texts().toString().contains("\"Computer wins!\""));
	}

	@Test
	public void theServiceAnswersFromItsCacheOnlyForTheSameBoard() throws Exception {
		launch();
		StrikeFourAI.awaitOpeningDatabase();
		int[] board = new int[49];
		Arrays.fill(board, -1);
		board[45] = 0;             // blue in column 3 of the bottom row
		assertEquals(-1, Run.strikeFourService.getMove(1, board, 4));  // starts the search
		int move = -1;
		for (int i = 0; i < 100 && move < 0; i++) {
			Thread.sleep(50);
			move = Run.strikeFourService.getMove(1, board, 4);
		}
		assertTrue(move >= 0 && move <= 6);
		StrikeFourService.aiThread.join();
		assertEquals(move, Run.strikeFourService.getMove(1, board.clone(), 4));

		int[] other = board.clone();
		other[44] = 1;
		assertEquals(-1, Run.strikeFourService.getMove(1, other, 4));  // a new search
		assertTrue(StrikeFourService.aiThread.isAlive());
	}
}
