/*
 * Starts the MIDlet, waits for a current displayable and checks that its class is named
 * GameScreen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletShowsTheGameScreen() throws Exception {
		Emulator e = Emulator.start();
		e.waitFor("the game screen", 20, () -> e.display().getCurrent() != null);
		assertEquals("GameScreen", e.display().getCurrent().getClass().getName());
	}
}
