/*
 * Tests the online-score flow from start to finish against a local HTTP server. The server is
 * started once on a free port, and the JVM's HTTP proxy properties point at it, so requests routed
 * through those settings reach ScoreServer. Each test opens "Online scores" from the main menu,
 * fills the form, presses the login command, and then polls the display until the score table or a
 * status line appears. The server's accounts persist across the tests in this class, so each test
 * uses its own nicknames.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Online scores through ServerSyncTask as the main menu starts it, against the stand-in server. */
public class ScoreServerTest extends Harness {

	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = freePort();
		ScoreServer.start(port);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + port);
	}

	/**
	 * Binding to port 0 makes the system pick an unused port. The socket is closed again, so the
	 * port is left with no listener; getLocalPort still reports the number after close.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	@Before
	public void loggedOut() {
		// Empty credentials make "Online scores" show the registration form, which
		// openOnlineScores waits for. With a stored nickname the form is skipped, as
		// aWrongPasswordClearsTheStoredNickname relies on.
		ServerSyncTask.nickname = ServerSyncTask.password = "";
		// Resets the proxy port because the no-server test points it at a dead port, and a failure
		// there would otherwise leave it that way.
		System.setProperty("http.proxyPort", "" + port);
	}

	static Form openOnlineScores() throws Exception {
		MenuScreens m = Harness.mainMenu();
		Harness.choose(m, m.mainMenu, "Online scores");
		return Harness.waitFor(Form.class);
	}

	/**
	 * Assumes the form's first two items are the nickname and password fields, in that order.
	 */
	static void logIn(Form form, String nickname, String password) {
		((TextField) form.get(0)).setString(nickname);
		((TextField) form.get(1)).setString(password);
		Harness.press(ServerSyncTask.loginCommand);
	}

	static MoveHistoryCanvas waitForEntry(final String text) throws Exception {
		Harness.waitUntil(text, new Harness.Condition() {
			public boolean holds() {
				return MoveHistoryCanvas.historyStrings.contains(text);
			}
		});
		// The condition only checks the history strings, so this cast relies on the canvas being
		// the current screen by then.
		return (MoveHistoryCanvas) ChessGame.display.getCurrent();
	}

	static MoveHistoryCanvas waitForTable() throws Exception {
		Harness.waitUntil("the score table", new Harness.Condition() {
			public boolean holds() {
				// Status messages use the same canvas class, so the "Stats:" title is what tells
				// the score table apart.
				return ChessGame.display.getCurrent() instanceof MoveHistoryCanvas
						&& ((MoveHistoryCanvas) ChessGame.display.getCurrent()).title.equals("Stats:");
			}
		});
		return (MoveHistoryCanvas) ChessGame.display.getCurrent();
	}

	@Test
	public void aNewNicknameRegistersUploadsItsScoreAndSeesTheTable() throws Exception {
		ServerSyncTask.levelScores[1] = 2;
		ServerSyncTask.levelScores[4] = 3;
		// The uploaded score is the sum of levelScores, 2 + 3 = 5, so the first table entry reads
		// "1. ann 5".
		logIn(openOnlineScores(), "ann", "secret");
		waitForTable();
		assertTrue(MoveHistoryCanvas.historyStrings.toString(), MoveHistoryCanvas.historyStrings.elementAt(0).toString().contains("ann 5"));
		assertEquals("ann", ServerSyncTask.nickname);
	}

	@Test
	public void theFormRefusesAnEmptyNicknameOrPassword() throws Exception {
		Form form = openOnlineScores();
		logIn(form, "", "secret");
		assertEquals("Please enter both Nickname and Password", Harness.waitFor(Alert.class).getString());
		logIn(Harness.waitFor(Form.class), "bea", "");
		assertEquals("Please enter both Nickname and Password", Harness.waitFor(Alert.class).getString());
	}

	@Test
	public void aWrongPasswordClearsTheStoredNickname() throws Exception {
		logIn(openOnlineScores(), "cid", "right");
		waitForTable();
		// The nickname stays "cid", so reopening skips the form and authenticates with the wrong
		// password, which the server answers with JBAUTH|1.
		ServerSyncTask.password = "wrong";
		MenuScreens m = Harness.mainMenu();
		Harness.choose(m, m.mainMenu, "Online scores");
		waitForEntry("Password incorrect.");
		assertEquals("", ServerSyncTask.nickname);
	}

	@Test
	public void aTakenNicknameIsRefusedAndChangeBringsTheFormBack() throws Exception {
		logIn(openOnlineScores(), "dan", "one");
		waitForTable();
		// Clearing the credentials brings the form back, and a second registration of "dan" fails
		// because the server still holds that name.
		loggedOut();
		logIn(openOnlineScores(), "dan", "two");
		MoveHistoryCanvas status = waitForEntry("Nickname already taken.");
		status.keyPressed(-6);
		assertEquals("Please Register", Harness.waitFor(Form.class).getTitle());
	}

	@Test
	public void withNoServerTheConnectionIsLostAndRetryTriesAgain() throws Exception {
		// A fresh port from freePort has no listener, so the request cannot connect.
		System.setProperty("http.proxyPort", "" + freePort());
		logIn(openOnlineScores(), "eve", "pw");
		MoveHistoryCanvas status = waitForEntry("Connection lost.");
		assertSame(ServerSyncTask.retryCommand, status.leftSoftCommand);
		System.setProperty("http.proxyPort", "" + port);
		// After the check that leftSoftCommand is retryCommand, this key press starts the retry,
		// which now reaches the live server again.
		status.keyPressed(-6);
		waitForTable();
	}
}
