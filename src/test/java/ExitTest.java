import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, in a JVM of its own because it ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		// ExitTest does not extend Harness, so the @BeforeClass start never runs here.
		Harness.start();
		assertSame(ChessGame.chess, MIDletBridge.getCurrentMIDlet());
		MenuScreens m = Harness.mainMenu();
		Harness.choose(m, m.mainMenu, "Exit");
		assertNotSame(ChessGame.chess, MIDletBridge.getCurrentMIDlet());
	}
}
