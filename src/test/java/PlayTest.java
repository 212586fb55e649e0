/*
 * Drives whole games through the MIDlet as a user would: menus and forms start a game, and
 * keyPressed on the board canvas moves the cursor and selects squares. The tests then wait for the
 * phone's worker thread to reply. newGame and timingForm fill the setup forms, and waitForTurn
 * polls until the expected ply is reached, the board is awaiting the player and no worker thread
 * runs. The key codes 42, 35 and 48 are the MIDP codes for the star, pound and 0 keys.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** A game against the phone, from the setup form to the board's keys and the game menu. */
public class PlayTest extends Harness {

	/**
	 * level and side are indices into the setup form's choice groups, number is the game-number
	 * field, and handicap ticks the first box of the third group.
	 */
	static BoardCanvas newGame(int level, int side, String number, boolean handicap) throws Exception {
		Object shown = ChessGame.display.getCurrent();
		MenuScreens m = Harness.mainMenu();
		Harness.choose(m, m.mainMenu, "New Game");
		Harness.choose(m, m.playMenu, "Your phone");
		((ChoiceGroup) m.setupForm.get(0)).setSelectedIndex(level, true);
		((ChoiceGroup) m.setupForm.get(1)).setSelectedIndex(side, true);
		((ChoiceGroup) m.setupForm.get(2)).setSelectedIndex(0, handicap);
		((TextField) m.setupForm.get(3)).setString(number);
		m.commandAction(MenuScreens.okCommand, m.setupForm);
		BoardCanvas board = Harness.waitFor(BoardCanvas.class, shown);
		// When the phone plays White it moves first, so the player's turn comes at ply 2.
		waitForTurn(board, side == 0 ? 1 : 2);
		return board;
	}

	static Harness.Condition turn(final BoardCanvas board, final int plies) {
		return new Harness.Condition() {
			public boolean holds() {
				// The mode must have one of the bits in 0x13 set, and no worker thread may be
				// running, so the check neither passes before the phone has finished nor while the
				// board is in another mode.
				return ChessGame.plyCount == plies && (board.mode & 0x13) != 0 && ChessGame.workerThread == null;
			}
		};
	}

	static void waitForTurn(BoardCanvas board, int plies) throws Exception {
		Harness.waitUntil("ply " + plies + " and the player's turn", turn(board, plies));
	}

	static void keys(BoardCanvas board, int... codes) {
		for (int k : codes) board.keyPressed(k);
	}

	@Test
	public void theSetupFormStartsRatedOrNumberedGames() throws Exception {
		newGame(0, 0, "", false);
		assertTrue(ChessGame.rated);
		assertTrue(ChessGame.isHuman[1] && !ChessGame.isHuman[2]);
		newGame(0, 0, "42", false);
		assertFalse(ChessGame.rated);
		assertEquals(42, ChessGame.seed);
		// Level index 0 gives difficulty 0.
		assertEquals(0, ChessGame.difficulty);
	}

	@Test
	public void asBlackThePhoneMovesFirst() throws Exception {
		newGame(1, 1, "7", false);
		assertEquals(2, ChessGame.sideToMove);
		assertTrue(ChessGame.boardRotated);
		// Each history entry takes four ints; the last one's fourth value is 1 after the phone's
		// opening move.
		assertEquals(1, MoveHistoryCanvas.moveData[4 * (MoveHistoryCanvas.moveCount - 1) + 3]);
	}

	@Test
	public void aMoveWithTheKeysGetsTheEnginesReply() throws Exception {
		BoardCanvas board = newGame(0, 0, "3", false);
		int entries = MoveHistoryCanvas.moveCount;
		keys(board, -5);
		// The select key on the starting cursor square picks the piece up, which sets mode 2.
		assertEquals(2, board.mode);
		// Two steps up take the cursor from e2 to e4.
		keys(board, -1, -1);
		Thread.sleep(300);
		keys(board, -5);
		waitForTurn(board, 3);
		// White's clock counts up while White thinks; the pause of 300 ms shows as at least 3.
		assertTrue("White's clock counts up", ChessGame.whiteTime >= 3);
		assertEquals(0x11, ChessGame.board[Harness.square("e4")]);
		MoveRecord2 reply = ChessGame.moveHistory[2].move;
		assertEquals("the reply is on the board", 2, ChessGame.board[reply.toIndex] & 3);
		// White's move and the phone's reply share one history line.
		assertEquals("the move and the reply make one line", entries + 1, MoveHistoryCanvas.moveCount);
	}

	// The player's first legal move, played with the cursor and the select key
	static void playAny(BoardCanvas board) throws Exception {
		// The player's move and the phone's reply add two plies.
		playAnyWhile(board, turn(board, ChessGame.plyCount + 2));
	}

	static MenuScreens gameMenu(BoardCanvas board, String entry) {
		MenuScreens m = Harness.gameMenu(board);
		Harness.choose(m, m.gameMenu, entry);
		return m;
	}

	@Test
	public void thePlayerChoosesThePromotionPiece() throws Exception {
		BoardCanvas board = newGame(0, 0, "5", false);
		Harness.setup(1, "Kh1", "Pa7", "kh7");
		board.cursor = Harness.square("a7");
		keys(board, -5);
		board.cursor = Harness.square("a8");
		keys(board, -5);
		List choice = Harness.waitFor(List.class);
		assertEquals("Your choice?", choice.getTitle());
		// Index 3 of the promotion list gives a knight, which shows as 0x21 below.
		choice.setSelectedIndex(3, true);
		Harness.press(List.SELECT_COMMAND);
		waitForTurn(board, 3);
		assertEquals(0x21, ChessGame.board[Harness.square("a8")]);
	}

	@Test
	public void aRatedWinCountsAtTheGamesLevel() throws Exception {
		BoardCanvas board = newGame(3, 0, "", false);
		Harness.setup(1, "Kg1", "Ra1", "kg8", "pf7", "pg7", "ph7");
		int wins = ServerSyncTask.levelScores[3];
		board.cursor = Harness.square("a1");
		keys(board, -5);
		board.cursor = Harness.square("a8");
		keys(board, -5);
		Harness.waitUntil("the game's end", new Harness.Condition() {
			public boolean holds() {
				return ChessGame.workerThread == null && ChessGame.plyCount == 2;
			}
		});
		// Mode 8 follows the mate, and no reply is searched because the game has ended.
		assertEquals(8, board.mode);
		assertEquals("Checkmate", ChessGame.statusText);
		assertEquals(wins + 1, ServerSyncTask.levelScores[3]);
		assertEquals(0, ChessGame.checkSlot(0, false));
	}

	@Test
	public void aHintInARatedGameAsksFirst() throws Exception {
		BoardCanvas board = newGame(0, 0, "", false);
		// Key 0 asks for a hint, which in a rated game first shows a confirmation form.
		keys(board, 48);
		assertEquals("Confirm", Harness.waitFor(Form.class).getTitle());
		Harness.press(MenuScreens.cancelCommand);
		Harness.waitFor(BoardCanvas.class);
		Thread.sleep(300);
		assertTrue(ChessGame.rated);
		assertEquals(-1, ChessGame.hintBlink);

		keys(board, 48);
		Harness.waitFor(Form.class);
		Harness.press(MenuScreens.okCommand);
		Harness.waitUntil("the hint", new Harness.Condition() {
			public boolean holds() {
				return ChessGame.hintFrom != 0;
			}
		});
		// Accepting the hint makes the game unrated.
		assertFalse(ChessGame.rated);
		assertTrue(ChessGame.isLegalMove(ChessGame.hintFrom, ChessGame.hintTo));
	}

	@Test
	public void starMakesThePhoneMoveNowAndUndoStopsItsSearch() throws Exception {
		BoardCanvas board = newGame(5, 0, "21", false);
		OpeningBook.closeBook();
		ChessGame.searchDepth = 30;
		// A deep search with a long time limit keeps the phone searching until a key stops it.
		ChessGame.thinkTime = 1000;
		Harness.Condition searching = new Harness.Condition() {
			public boolean holds() {
				return ChessGame.workerThread != null && ChessGame.searchProgress >= 3;
			}
		};
		playAnyWhile(board, searching);
		// The star key makes the phone play its best move so far, at ply 3.
		keys(board, 42);
		waitForTurn(board, 3);

		playAnyWhile(board, searching);
		// The pound key during the phone's search undoes the player's move, back to ply 3 with
		// White to move.
		keys(board, 35);
		waitForTurn(board, 3);
		assertEquals(1, ChessGame.sideToMove);
	}

	// The player's first legal move, then the given condition while the phone replies
	static void playAnyWhile(BoardCanvas board, Harness.Condition c) throws Exception {
		int m = ChessGame.moveList[0];
		board.cursor = m >> 16;
		keys(board, -5);
		board.cursor = m & 0xffff;
		keys(board, -5);
		Harness.waitUntil("the phone's search", c);
	}

	@Test
	public void undoByTheKeyAndByTheGameMenu() throws Exception {
		final BoardCanvas board = newGame(0, 0, "11", false);
		playAny(board);
		// Pound undoes both the reply and the player's move, back to ply 1.
		keys(board, 35);
		waitForTurn(board, 1);
		for (int i = 0; i < 3; i++) playAny(board);
		gameMenu(board, "Undo  move");
		// After three moves the game is at ply 7; undoing from the menu takes it back two plies,
		// to 5.
		waitForTurn(board, 5);
		assertSame(board, ChessGame.display.getCurrent());
	}

	@Test
	public void aSavedPositionComesBackFromLoadGameAndContinue() throws Exception {
		BoardCanvas board = newGame(0, 0, "12", false);
		playAny(board);
		int[] position = ChessGame.board.clone();
		MenuScreens m = gameMenu(board, "Save position");
		// The new save is expected to appear as "Game n", where n is the number of save-menu
		// entries before it.
		int slot = m.saveMenu.size();
		Harness.choose(m, m.saveMenu, "(empty)");
		assertSame(board, Harness.waitFor(BoardCanvas.class));
		playAny(board);

		m = Harness.mainMenu();
		Harness.choose(m, m.mainMenu, "Load Game");
		Harness.choose(m, m.loadMenu, "Game " + slot);
		BoardCanvas loaded = Harness.waitFor(BoardCanvas.class, board);
		assertArrayEquals(position, ChessGame.board);

		playAny(loaded);
		position = ChessGame.board.clone();
		m = Harness.mainMenu();
		Harness.choose(m, m.mainMenu, "Continue");
		// Continue returns to the game that is in progress, not to the one that was saved.
		Harness.waitFor(BoardCanvas.class, loaded);
		assertArrayEquals(position, ChessGame.board);
	}

	@Test
	public void theHistoryScreenScrollsPagesAndGoesBack() throws Exception {
		BoardCanvas board = newGame(0, 0, "13", false);
		// Eight exchanges give more history lines than fit on the screen, so scrolling can be
		// tested.
		for (int i = 0; i < 8; i++) playAny(board);
		gameMenu(board, "View History");
		final MoveHistoryCanvas history = Harness.waitFor(MoveHistoryCanvas.class);
		Harness.waitUntil("the history drawn", new Harness.Condition() {
			public boolean holds() {
				return history.visibleLines > 0;
			}
		});
		assertTrue(MoveHistoryCanvas.moveCount > history.visibleLines + 1);
		// One line down and one line up; the keys that follow page forward, page back, jump to the
		// last page and leave.
		history.keyPressed(-2);
		assertEquals(1, history.scrollPos);
		history.keyPressed(-1);
		assertEquals(0, history.scrollPos);
		history.keyPressed(-4);
		assertTrue(history.scrollPos > 1);
		history.keyPressed(-3);
		assertTrue(history.scrollPos <= 1);
		history.keyPressed(-6);
		assertEquals(MoveHistoryCanvas.moveCount - history.visibleLines, history.scrollPos);
		history.keyPressed(-7);
		assertSame(board, Harness.waitFor(BoardCanvas.class));
	}

	@Test
	public void optionsChangeTheLevelSideAndFeatures() throws Exception {
		BoardCanvas board = newGame(0, 0, "14", false);
		gameMenu(board, "Options");
		Form options = Harness.waitFor(Form.class);
		((ChoiceGroup) options.get(0)).setSelectedIndex(2, true);
		((ChoiceGroup) options.get(1)).setSelectedIndex(1, true);
		((ChoiceGroup) options.get(2)).setSelectedFlags(new boolean[] { false, true });
		Harness.press(MenuScreens.okCommand);
		assertFalse(ChessGame.vibrationEnabled);
		assertTrue(ChessGame.boardRotated);
		// The phone, now playing White, moves at once, bringing the game to ply 2.
		waitForTurn(board, 2);
		assertEquals("the phone took White and moved", 2, ChessGame.sideToMove);
		assertEquals(2, ChessGame.difficulty);
	}

	@Test
	public void theHandicapEditorRemovesAndRestoresPieces() throws Exception {
		BoardCanvas editor = newGame(0, 0, "", true);
		assertEquals(2, editor.gameType);
		editor.cursor = Harness.square("d1");
		keys(editor, -5);
		assertEquals(0, ChessGame.board[Harness.square("d1")]);
		// Selecting an emptied square restores the piece that stood there: 0x51 is White's queen.
		keys(editor, -5);
		assertEquals(0x51, ChessGame.board[Harness.square("d1")]);
		keys(editor, -5);
		editor.cursor = Harness.square("h1");
		keys(editor, -5);

		keys(editor, -6);
		// Entry 1 of the editor's list restores the removed pieces and returns to the editor.
		Harness.waitFor(List.class).setSelectedIndex(1, true);
		Harness.press(List.SELECT_COMMAND);
		assertSame(editor, Harness.waitFor(BoardCanvas.class));
		assertEquals(0x41, ChessGame.board[Harness.square("h1")]);
		editor.cursor = Harness.square("d1");
		keys(editor, -5);

		keys(editor, -6);
		// Entry 0 starts the game from the edited position.
		Harness.waitFor(List.class).setSelectedIndex(0, true);
		Harness.press(List.SELECT_COMMAND);
		Harness.waitUntil("the game board", new Harness.Condition() {
			public boolean holds() {
				return ChessGame.display.getCurrent() instanceof BoardCanvas
						&& ((BoardCanvas) ChessGame.display.getCurrent()).gameType == 1;
			}
		});
		assertEquals(0, ChessGame.board[Harness.square("d1")]);
		// Without the queen White has 3900 - 900 = 3000.
		assertEquals(3000, ChessGame.moveHistory[0].whiteMaterial);
		assertEquals(0, ChessGame.moveHistory[0].flags);
		assertFalse(ChessGame.rated);
		// The queen's square is now empty, so the king may step there.
		assertTrue("the king may step to d1", ChessGame.isLegalMove(Harness.square("e1"), Harness.square("d1")));
	}

	// A game between two people, on the timing form
	private static MenuScreens timingForm() {
		MenuScreens m = Harness.mainMenu();
		Harness.choose(m, m.mainMenu, "New Game");
		Harness.choose(m, m.playMenu, "Your friend");
		((ChoiceGroup) m.gameOptionsForm.get(0)).setSelectedIndex(0, true);
		m.commandAction(MenuScreens.okCommand, m.gameOptionsForm);
		return m;
	}

	@Test
	public void twoPlayersWithTimingCountDownAndGainTheIncrementOnce() throws Exception {
		Object shown = ChessGame.display.getCurrent();
		MenuScreens m = timingForm();
		((TextField) m.timingForm.get(0)).setString("1");
		((TextField) m.timingForm.get(1)).setString("2");
		((TextField) m.timingForm.get(2)).setString("5");
		m.commandAction(MenuScreens.okCommand, m.timingForm);
		BoardCanvas board = Harness.waitFor(BoardCanvas.class, shown);
		assertTrue(ChessGame.isHuman[1] && ChessGame.isHuman[2]);
		Thread.sleep(1000);
		keys(board, -5, -1, -1, -5);
		Harness.waitUntil("White's move", new Harness.Condition() {
			public boolean holds() {
				return ChessGame.plyCount == 2 && ChessGame.workerThread == null;
			}
		});
		// The bounds read the clocks in tenths of a second: White's 1 minute is 600, the 5-second
		// increment adds 50 once, and the second spent before moving takes 10 to 20.
		assertTrue("" + ChessGame.whiteTime, ChessGame.whiteTime > 600 + 50 - 20 && ChessGame.whiteTime <= 600 + 50 - 10);
		// Black's 2 minutes are 1200, and Black's clock has lost at most half a second.
		assertTrue("" + ChessGame.blackTime, ChessGame.blackTime > 1200 - 5 && ChessGame.blackTime <= 1200);
	}

	@Test
	public void anEmptyTimingFieldCountsAsZero() throws Exception {
		Object shown = ChessGame.display.getCurrent();
		MenuScreens m = timingForm();
		for (int i = 0; i < 3; i++) ((TextField) m.timingForm.get(i)).setString("");
		m.commandAction(MenuScreens.okCommand, m.timingForm);
		Harness.waitFor(BoardCanvas.class, shown);
		assertEquals(0, ChessGame.whiteTime + ChessGame.blackTime + ChessGame.timeBonus);
	}
}
