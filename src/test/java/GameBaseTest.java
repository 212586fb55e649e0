/*
 * Checks the engine's move rules, material bookkeeping, repetition counting, save and load, and
 * search through ChessGame's static state. Each test builds a position with startNewGame and
 * Harness.play, or with Harness.setup, which also closes the book and clears castling rights. It
 * then reads the board, the move records and the published move list. Before each test the phone
 * plays both sides and any stop request is cleared, so an earlier test's stop cannot interrupt
 * this test's search.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The chess engine's rules and search, through ChessGame as the program calls it. */
public class GameBaseTest extends Harness {

	@Before
	public void phoneOnBothSides() {
		ChessGame.isHuman[1] = ChessGame.isHuman[2] = false;
		ChessGame.stopRequest = 0;
	}

	static int sq(String name) {
		return Harness.square(name);
	}

	@Test
	public void theOpeningHasTwentyMoves() {
		ChessGame.startNewGame(false);
		assertEquals(20, ChessGame.moveListSize);
		assertFalse(ChessGame.isCheck);
		// 8 pawns at 100, 4 minor pieces at 300, 2 rooks at 500 and a queen at 900 make 3900; the
		// king counts 0.
		assertEquals(3900, ChessGame.moveHistory[0].whiteMaterial);
		assertEquals(3900, ChessGame.moveHistory[0].blackMaterial);
	}

	@Test
	public void castlingMovesTheRookAndIsLostOrRefusedAsTheRulesSay() {
		ChessGame.startNewGame(false);
		Harness.play("e2e4 e7e5 g1f3 b8c6 f1c4 f8c5");
		// e1 is 25 and g1 is 27; type 2 is castling.
		assertEquals(2, ChessGame.computeMoveType(25, 27));
		ChessGame.makeMove(25, 27);
		// 0x61 is a White king on g1 and 0x41 a White rook on f1 (26).
		assertEquals(0x61, ChessGame.board[27]);
		assertEquals(0x41, ChessGame.board[26]);
		assertEquals(0, ChessGame.board[28] | ChessGame.board[25]);

		ChessGame.startNewGame(false);
		Harness.play("e2e4 e7e5 g1f3 b8c6 f1c4 f8c5 e1e2 g8f6 e2e1 d7d6");
		assertFalse("the king has moved", ChessGame.isLegalMove(25, 27));
		ChessGame.startNewGame(false);
		Harness.play("e2e4 e7e5 g1f3 b8c6 f1c4 f8c5 h1g1 g8f6 g1h1 d7d6");
		assertFalse("the rook has moved", ChessGame.isLegalMove(25, 27));

		Harness.setup(1, "Ke1", "Ra1", "Rh1", "ke8", "rf8");
		// setup marks all rights as lost (15), so clearing them makes castling possible again.
		ChessGame.moveHistory[0].flags = 0;
		ChessGame.refreshBoard();
		// The rook on f8 attacks f1, which the king passes on the way to g1; the queen side, c1
		// (23), stays open.
		assertFalse("through an attacked square", ChessGame.isLegalMove(25, 27));
		assertTrue(ChessGame.isLegalMove(25, 23));
	}

	@Test
	public void enPassantOnlyRightAfterTheDoubleStep() {
		ChessGame.startNewGame(false);
		Harness.play("e2e4 a7a6 e4e5 d7d5");
		// e5 is 65 and d6 is 74; type 10 is en passant.
		assertEquals(10, ChessGame.computeMoveType(sq("e5"), sq("d6")));
		ChessGame.makeMove(sq("e5"), sq("d6"));
		assertEquals(0, ChessGame.board[sq("d5")]);
		// One pawn fewer for Black: 3900 - 100.
		assertEquals(3800, ChessGame.moveHistory[ChessGame.plyCount - 1].blackMaterial);
		ChessGame.takeBack();
		assertEquals(0x12, ChessGame.board[sq("d5")]);

		ChessGame.refreshBoard();
		// Once another move has followed the double step, the en-passant square has passed.
		Harness.play("g1f3 a6a5");
		assertFalse(ChessGame.isLegalMove(sq("e5"), sq("d6")));
	}

	@Test
	public void aPawnPromotesToEachPiece() {
		Harness.setup(1, "Kh1", "Pa7", "kh7");
		for (int moveType = 4; moveType <= 7; moveType++) {
			ChessGame.applyMove(sq("a7"), sq("a8"), moveType);
			// Move types 4 to 7 give piece types 5 to 2, so 4 gives 0x51, a White queen.
			assertEquals((9 - moveType) << 4 | 1, ChessGame.board[sq("a8")]);
			// The pawn's 100 is removed and the king counts 0, so White's material is the promoted
			// piece's value alone.
			assertEquals(ChessGame.pieceValues[9 - moveType], ChessGame.moveHistory[ChessGame.plyCount - 1].whiteMaterial);
			ChessGame.takeBack();
			assertEquals(0x11, ChessGame.board[sq("a7")]);
		}
		assertEquals("the engine takes a queen", 4, ChessGame.computeMoveType(sq("a7"), sq("a8")));
	}

	@Test
	public void checkCheckmateAndStalemate() {
		ChessGame.startNewGame(false);
		Harness.play("f2f3 e7e6");
		// f3, e6, g4 and then Qh4 is mate, with no legal move left for White.
		ChessGame.makeMove(sq("g2"), sq("g4"));
		assertFalse(ChessGame.isCheck);
		ChessGame.makeMove(sq("d8"), sq("h4"));
		assertTrue(ChessGame.isCheck);
		assertEquals(0, ChessGame.moveListSize);
		assertTrue(ChessGame.isInCheck(1));

		// Black's king on a8 is not attacked, but every square it could reach is covered:
		// stalemate.
		Harness.setup(2, "Kb6", "Qc7", "ka8");
		assertEquals(0, ChessGame.moveListSize);
		assertFalse(ChessGame.isCheck);
		assertFalse(ChessGame.isInCheck(2));

		Harness.setup(1, "Ke1", "Rh1", "ke8");
		ChessGame.makeMove(sq("h1"), sq("h8"));
		assertTrue(ChessGame.isCheck);
		// Only d7, e7 and f7 remain, since the rook on h8 covers the rest of rank 8.
		assertEquals(3, ChessGame.moveListSize);
	}

	@Test
	public void repetitionCountAndBareKings() {
		ChessGame.startNewGame(false);
		Harness.play("g1f3 g8f6 f3g1 f6g8");
		// After the knights return, the position at ply index 4 matches the start at index 0.
		assertEquals(1, ChessGame.moveHistory[ChessGame.plyCount - 1].repetitionCount);
		Harness.play("g1f3 g8f6 f3g1");
		assertEquals(1, ChessGame.moveHistory[ChessGame.plyCount - 1].repetitionCount);
		Harness.play("f6g8");
		// The position at index 8 matches those at 4 and 0.
		assertEquals(2, ChessGame.moveHistory[ChessGame.plyCount - 1].repetitionCount);

		Harness.setup(1, "Ke1", "ke8", "pd2");
		ChessGame.makeMove(sq("e1"), sq("d2"));
		MoveRecord last = ChessGame.moveHistory[ChessGame.plyCount - 1];
		// With only the two kings left, whose value is 0, both materials total 0.
		assertEquals(0, last.whiteMaterial + last.blackMaterial);
	}

	@Test
	public void takeBackRestoresThePositionExactly() {
		ChessGame.startNewGame(false);
		Harness.play("e2e4 d7d5 e4d5 e7e5 d5d6 g8f6 g1f3 f8d6 f1c4 b8c6 b1c3 c8e6");
		int[] board = ChessGame.board.clone(), moves = Arrays.copyOf(ChessGame.moveList, ChessGame.moveListSize);
		int plies = ChessGame.plyCount, fullMoves = ChessGame.moveCount;
		for (int m : moves) {
			// A published move is from<<16 | to, so the mask gives the target square.
			ChessGame.makeMove(m >> 16, m & 0xffff);
			ChessGame.takeBack();
			ChessGame.refreshBoard();
			assertArrayEquals(board, ChessGame.board);
			assertArrayEquals(moves, Arrays.copyOf(ChessGame.moveList, ChessGame.moveListSize));
			assertEquals(plies, ChessGame.plyCount);
			assertEquals(fullMoves, ChessGame.moveCount);
			assertEquals(1, ChessGame.sideToMove);
		}
	}

	@Test
	public void aSavedPositionLoadsBack() throws Exception {
		ChessGame.startNewGame(false);
		Harness.play("e2e4 e7e5 e1e2 d7d5");
		int[] board = ChessGame.board.clone();
		ChessGame.saveGame(4);
		ChessGame.startNewGame(false);
		ChessGame.loadGame(4);
		Harness.waitFor(BoardCanvas.class);
		assertArrayEquals(board, ChessGame.board);
		assertEquals(1, ChessGame.sideToMove);
		assertEquals(2, ChessGame.moveCount);
		// White's king moved off e1, so castleMask[25] set both of White's bits: 3.
		assertEquals(3, ChessGame.moveHistory[0].flags);
		assertTrue(ChessGame.isLegalMove(sq("e4"), sq("d5")));
		ChessGame.deleteSlot(4);
	}

	@Test
	public void theEngineTakesAHangingQueenAndMatesInOne() throws Exception {
		ChessGame.setGameMode(2, 2);
		Harness.setup(1, "Kg1", "Rd1", "Pa2", "kg8", "qd5", "pa7");
		MoveRecord2 m = ChessGame.findBestMove();
		// The rook on d1 reaches the undefended queen on d5 along an open file.
		assertEquals(sq("d1") + "-" + sq("d5"), m.fromIndex + "-" + m.toIndex);

		Harness.setup(1, "Kg1", "Ra1", "kg8", "pf7", "pg7", "ph7");
		m = ChessGame.findBestMove();
		// The rook's move to a8 is back-rank mate, and type 1 is an ordinary move.
		assertEquals(sq("a1") + "-" + sq("a8"), m.fromIndex + "-" + m.toIndex);
		assertEquals(1, m.moveType);
	}

	@Test
	public void theStopFlagThrowsOrReturnsTheLastIteration() throws Exception {
		ChessGame.setGameMode(5, 2);
		ChessGame.startNewGame(false);
		OpeningBook.closeBook();
		Harness.play("e2e4 e7e5 g1f3 b8c6");
		int[] board = ChessGame.board.clone();
		ChessGame.stopRequest = 1;
		try {
			ChessGame.findBestMove();
			fail("no InterruptedException");
		} catch (InterruptedException e) {
		}
		assertArrayEquals(board, ChessGame.board);
		// Four plies played from 1 leave plyCount at 5, so the interrupted search unwound every
		// ply it played.
		assertEquals(5, ChessGame.plyCount);

		ChessGame.searchDepth = 20;
		ChessGame.stopRequest = 0;
		new Thread() {
			public void run() {
				while (ChessGame.searchProgress < 3) Thread.yield();
				// By the time searchProgress reaches 3, iterations 1 and 2 are done, so stop
				// request 2 returns a finished iteration's move instead of throwing.
				ChessGame.stopRequest = 2;
			}
		}.start();
		MoveRecord2 m = ChessGame.findBestMove();
		assertTrue(ChessGame.isLegalMove(m.fromIndex, m.toIndex));
		assertArrayEquals(board, ChessGame.board);
		assertEquals(5, ChessGame.plyCount);
	}
}
