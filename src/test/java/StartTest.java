/*
 * Tests the MIDlet's start. Class setup waits until SplashCanvas is shown. The tests then check
 * the images it loaded, check that settings written by saveSettings are restored by a new
 * SplashCanvas, and check that the About menu entry raises an Alert titled About.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: the splash screen with its images and stored settings, and the main menu's About. */
public class StartTest extends Harness {

	static SplashCanvas splash;

	@BeforeClass
	public static void startMidlet() throws Exception {
		splash = Harness.waitFor(SplashCanvas.class);
	}

	@Test
	public void chessShowsTheSplashWithItsImages() {
		assertNotNull(splash.introImage);
		assertEquals(60, ChessGame.squareSize);
		// Board width divided by six must be 20, so the board image is 120 pixels wide.
		assertEquals(20, ChessGame.boardImage.getWidth() / 6);
		assertNotNull(ChessGame.backgroundImage);
		assertNotNull(ChessGame.fontImage);
		assertNotNull(MenuScreens.saveIcons[0]);
		assertNotNull(MenuScreens.saveIcons[2]);
	}

	@Test
	public void settingsAndScoresAreStoredAndReadBackAtTheStart() {
		ChessGame.difficulty = 4;
		ChessGame.vibrationEnabled = false;
		ChessGame.preferredSide = 1;
		ServerSyncTask.nickname = "zed";
		ServerSyncTask.password = "pw";
		ServerSyncTask.levelScores[2] = 7;
		ChessGame.saveSettings();
		// Each value is reset to something other than what was saved, so the assertions below pass
		// only if the values were read back.
		ChessGame.difficulty = 0;
		ChessGame.vibrationEnabled = true;
		ChessGame.preferredSide = 0;
		ServerSyncTask.nickname = ServerSyncTask.password = "";
		ServerSyncTask.levelScores[2] = 0;
		// Building a SplashCanvas is what reads the stored settings and scores back into the
		// static fields.
		new SplashCanvas();
		assertEquals(4, ChessGame.difficulty);
		assertFalse(ChessGame.vibrationEnabled);
		assertEquals(1, ChessGame.preferredSide);
		assertEquals("zed", ServerSyncTask.nickname);
		assertEquals("pw", ServerSyncTask.password);
		assertEquals(7, ServerSyncTask.levelScores[2]);
	}

	@Test
	public void aboutShowsTheNotice() throws Exception {
		MenuScreens m = Harness.mainMenu();
		Harness.choose(m, m.mainMenu, "About");
		assertEquals("About", Harness.waitFor(Alert.class).getTitle());
	}
}
