/*
 * Takes a fresh install through the boot, the main menu, Options, Help and About, pressing keys
 * and soft keys as a user would and reading GameScreen's fields to see the result. toMenu is the
 * shared starting point for the other test classes: Emulator.start wipes the saved data, then it
 * waits up to 60 s for the menu. The options test ends the MIDlet and starts it again to check
 * that the settings come back from the file record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;

import org.junit.Test;

/** The boot and the menus, as a new user goes through them. */
public class MenuTest {
	/**
	 * Values of GameScreen.screenState.
	 */
	static final int MENU = 4, CREDITS = 6, HELP = 13;

	static Emulator toMenu() throws Exception {
		Emulator e = Emulator.start();
		e.waitForScreen(MENU, 60);
		// Lets the menu run three frames before the caller's first key.
		e.frames(3);
		return e;
	}

	@Test
	public void bootShowsTheSplashTheCopyrightPagesAndTheLoadingBarThenTheMenu() throws Exception {
		Emulator e = Emulator.start();
		// Screen 1 comes early in the boot, and the font already exists by then.
		e.waitForScreen(1, 30);
		assertNotNull("the font is built during the boot", e.get("font"));
		e.waitForScreen(MENU, 60);
		assertEquals(100, e.getInt("loadProgress"));
		assertEquals("New Game is chosen", 1, e.getInt("menuIndex"));
		Object[] sprites = (Object[]) e.get("Sprite", "instances");
		// Once loading reaches 100, each of the first 18 sprites has frame 0 built.
		for (int i = 0; i < 18; i++) {
			Object frames = Emulator.get(sprites[i], "m_aImageFrame");
			assertNotNull("sprite " + i + " frame 0", Array.get(frames, 0));
		}
		assertNotNull(e.get("hudImage"));
		assertNotNull(e.get("tileSheet"));
	}

	@Test
	public void theMainMenuWrapsAroundAndExitSavesAndEndsTheMidlet() throws Exception {
		Emulator e = toMenu();
		e.press(Emulator.UP);
		assertEquals(0, e.getInt("menuIndex"));
		e.press(Emulator.UP);
		// The menu has five items, 0 to 4: UP at 0 wraps to 4, and DOWN at 4 wraps to 0.
		assertEquals("up from the top goes to Exit", 4, e.getInt("menuIndex"));
		e.press(Emulator.DOWN);
		assertEquals("down from the bottom goes to Continue", 0, e.getInt("menuIndex"));
		// UP from Continue (0) selects Exit (4).
		e.press(Emulator.UP);
		e.press(Emulator.FIRE);
		e.waitFor("the MIDlet to end", 10, e::ended);
		// Exit writes the settings to the emulator's file RMS under the user's home folder.
		assertTrue("the settings are saved",
				new File(System.getProperty("user.home"), ".microemulator/suite-Stealth/SC-GX10.rs").exists());
	}

	@Test
	public void optionsSwitchSoundAndHintsAndTheNextStartReadsThemBack() throws Exception {
		Emulator e = toMenu();
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		// Options is subState 1. The tests use its first item for sound, the second for hints and
		// the fourth for Back.
		assertEquals("Options", 1, e.getInt("subState"));
		e.press(Emulator.FIRE);
		assertFalse((Boolean) e.get("soundEnabled"));
		assertEquals("Sound: Off", ((String[]) e.get("settingsItems"))[0]);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertFalse((Boolean) e.get("hintsEnabled"));
		e.press(Emulator.DOWN);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertEquals("Back returns to the main menu", 0, e.getInt("subState"));
		// Back leaves Options selected, and two DOWNs from there reach Exit.
		e.press(Emulator.DOWN);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		e.waitFor("the MIDlet to end", 10, e::ended);

		Emulator again = Emulator.restart();
		again.waitForScreen(MENU, 60);
		// restart loads the jar again, so GameScreen is a different class; the settings it shows
		// can only come from the record store.
		assertNotSame(e.screen, again.screen);
		assertFalse((Boolean) again.get("soundEnabled"));
		assertFalse((Boolean) again.get("hintsEnabled"));
		assertEquals("Hints: Off", ((String[]) again.get("settingsItems"))[1]);
	}

	@Test
	public void helpTurnsItsFourPagesWithPrevNextAndMenu() throws Exception {
		Emulator e = toMenu();
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		e.press(Emulator.DOWN);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		e.waitForScreen(HELP, 5);
		assertEquals(0, e.getInt("helpPage"));
		assertEquals("Menu", label(e, true));
		assertEquals("Next", label(e, false));
		// Next, the right soft key, turns pages 0 to 2 into 1 to 3. On the last page the two keys
		// become Prev and Menu.
		for (int page = 1; page < 4; page++) {
			e.soft(false);
			assertEquals(page, e.getInt("helpPage"));
		}
		assertEquals("Prev", label(e, true));
		assertEquals("Menu", label(e, false));
		// Prev, the left soft key, goes back a page. On page 0 the left key is Menu and returns to
		// the Options menu.
		e.soft(true);
		assertEquals(2, e.getInt("helpPage"));
		e.soft(true);
		e.soft(true);
		assertEquals(0, e.getInt("helpPage"));
		e.soft(true);
		e.waitForScreen(MENU, 5);
		assertEquals("back in Options", 1, e.getInt("subState"));
	}

	@Test
	public void aboutScrollsTheCreditsWithTheJarsVersionAndAKeyReturns() throws Exception {
		Emulator e = toMenu();
		e.press(Emulator.DOWN);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		e.waitForScreen(CREDITS, 5);
		assertEquals("1.0.0", e.get("versionString"));
		int step = e.getInt("stateStep");
		e.frames(10);
		// stateStep grows by more than five in ten frames while the credits scroll.
		assertTrue("the credits scroll", e.getInt("stateStep") > step + 5);
		e.press(Emulator.FIRE);
		e.waitForScreen(MENU, 5);
		assertEquals(0, e.getInt("subState"));
	}

	/**
	 * The label of the command currently on the left or right soft key.
	 */
	static String label(Emulator e, boolean left) throws Exception {
		return ((javax.microedition.lcdui.Command) e.get(left ? "leftCommand" : "rightCommand")).getLabel();
	}
}
