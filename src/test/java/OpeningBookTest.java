/*
 * Checks how the opening book joins play: startNewGame opens it, findBestMove takes its move while
 * it is open, and a move off its lines closes it so the search decides instead. Each test starts a
 * game with the phone on both sides at a fixed mode.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** The opening book as the program joins it: startNewGame opens it, findBestMove asks it, applyMove follows it. */
public class OpeningBookTest extends Harness {

	@Before
	public void phoneOnBothSides() {
		ChessGame.isHuman[1] = ChessGame.isHuman[2] = false;
		ChessGame.setGameMode(1, 2);
	}

	static String name(MoveRecord2 m) {
		// Turns square indices back into names such as "e2e4": the file is index % 10 and the rank
		// is index / 10 - 1.
		return "" + (char) ('a' + m.fromIndex % 10 - 1) + (m.fromIndex / 10 - 1) + (char) ('a' + m.toIndex % 10 - 1) + (m.toIndex / 10 - 1);
	}

	@Test
	public void theEnginesFirstMoveIsOneOfTheBooks() throws Exception {
		Set<String> seen = new HashSet<String>();
		for (int seed = 0; seed < 20; seed++) {
			// Each seed gives a different game number, which drives the random choice among book
			// moves.
			ChessGame.seed = seed;
			ChessGame.startNewGame(false);
			assertTrue(OpeningBook.open);
			seen.add(name(ChessGame.findBestMove()));
		}
		assertTrue(seen.toString(), new HashSet<String>(java.util.Arrays.asList("e2e4", "d2d4", "c2c4", "g1f3")).containsAll(seen));
		assertTrue("the game number changes the choice: " + seen, seen.size() > 1);
	}

	@Test
	public void aBookReplyKeepsToItsLine() throws Exception {
		ChessGame.startNewGame(true);
		Harness.play("d2d4");
		MoveRecord2 reply = ChessGame.findBestMove();
		ChessGame.makeMove(reply.fromIndex, reply.toIndex);
		assertTrue(OpeningBook.open);
		assertTrue(name(reply), name(reply).equals("d7d5") || name(reply).equals("g8f6"));
		// The book's line after d4 and the chosen reply continues with c2c4.
		assertEquals("c2c4", name(ChessGame.findBestMove()));
	}

	@Test
	public void aMoveOutsideTheBookClosesIt() throws Exception {
		ChessGame.startNewGame(true);
		Harness.play("a2a3");
		assertFalse(OpeningBook.open);
		ChessGame.searchProgress = 0;
		MoveRecord2 m = ChessGame.findBestMove();
		assertTrue(ChessGame.isLegalMove(m.fromIndex, m.toIndex));
		// The deepening loop ends one past the last finished depth, so a value other than the 0
		// set above shows the search ran instead of the book.
		assertEquals("the search ran", 2, ChessGame.searchProgress);
	}
}
