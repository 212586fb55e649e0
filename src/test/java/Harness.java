import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's Headless mode, once per JVM, and drives it as a user does. */
public class Harness {

	public interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static synchronized void start() throws Exception {
		// ChessGame.chess stays null until the MIDlet starts, so it is started once per JVM.
		if (ChessGame.chess == null) Headless.main(new String[] { "--usesystemclassloader", "Chess" });
		waitFor(SplashCanvas.class);
	}

	public static void waitUntil(String what, Condition c) throws InterruptedException {
		// 600 tries of 50 ms make a 30 second limit.
		for (int i = 0; i < 600 && !c.holds(); i++) Thread.sleep(50);
		if (!c.holds()) throw new AssertionError("timed out: " + what + "; on screen: " + ChessGame.display.getCurrent());
	}

	public static <T> T waitFor(Class<T> screen) throws InterruptedException {
		return waitFor(screen, null);
	}

	// A screen of that class other than the one given, as setCurrent reaches the display later
	public static <T> T waitFor(final Class<T> screen, final Object notThis) throws InterruptedException {
		waitUntil(screen.getSimpleName() + " on screen", new Condition() {
			public boolean holds() {
				return screen.isInstance(ChessGame.display.getCurrent()) && ChessGame.display.getCurrent() != notThis;
			}
		});
		return screen.cast(ChessGame.display.getCurrent());
	}

	// The main menu and the game menu, behind their ticker checks (shared/NOTES.md)
	public static MenuScreens mainMenu() {
		MenuScreens m = new MenuScreens();
		try {
			m.showMainMenu();
		} catch (ArithmeticException e) {
		}
		return m;
	}

	public static MenuScreens gameMenu(BoardCanvas board) {
		MenuScreens m = new MenuScreens();
		try {
			m.showGameMenu(board);
		} catch (ArithmeticException e) {
		}
		return m;
	}

	public static void choose(MenuScreens m, List list, String entry) {
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				m.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		throw new AssertionError(entry + " is not in " + list.getTitle());
	}

	// A command on the screen shown now, as its soft key gives it
	public static void press(Command c) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, ChessGame.display.getCurrent());
	}

	public static int square(String name) {
		// e4 is (4 - 1 + 2) * 10 + 5 = 55; a1 is 21.
		return (name.charAt(1) - '1' + 2) * 10 + name.charAt(0) - 'a' + 1;
	}

	// Plays moves such as "e2e4" as the board's select key does (ChessGame.makeMove)
	public static void play(String moves) {
		for (String m : moves.split(" ")) {
			// Legality is checked first so a wrong move fails with its name.
			if (!ChessGame.isLegalMove(square(m.substring(0, 2)), square(m.substring(2)))) throw new AssertionError(m + " is not legal");
			ChessGame.makeMove(square(m.substring(0, 2)), square(m.substring(2)));
		}
	}

	// A position of the given pieces ("Ke1" White, "ke8" Black) with no castling and no book
	public static void setup(int side, String... pieces) {
		ChessGame.startNewGame(false);
		OpeningBook.closeBook();
		for (int sq = 21; sq < 99; sq++)
			if (sq % 10 > 0 && sq % 10 < 9) ChessGame.board[sq] = 0;
		for (String p : pieces) {
			// "PNBRQK" gives types 1 to 6; upper case is White.
			int type = "PNBRQK".indexOf(Character.toUpperCase(p.charAt(0))) + 1;
			ChessGame.board[square(p.substring(1))] = type << 4 | (Character.isUpperCase(p.charAt(0)) ? 1 : 2);
		}
		ChessGame.sideToMove = side;
		// Piece lists and materials must match the new board before refreshBoard generates moves.
		// flags is set after setupPieces and before the move list and the key read it.
		ChessGame.setupPieces();
		ChessGame.moveHistory[0].flags = 15;
		ChessGame.refreshBoard();
	}
}
