import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Runs the MIDlet jar in MicroEmulator with no window, as the emulator's Headless start does,
 * presses keys as the device sends them and reads the game's own state back.
 */
class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	final MIDlet midlet;
	final Class<?> screen;

	private Emulator(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		this.screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
	}

	private static MIDlet last;

	/** Starts the jar named by the midlet.jar property, with no saved progress. */
	static Emulator start() throws Exception {
		stopLast();
		deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
		return restart();
	}

	/** Starts the jar again, with the file record store that earlier runs left. */
	static Emulator restart() throws Exception {
		stopLast();
		String jar = System.getProperty("midlet.jar");
		Headless.main(new String[] { "--rms", "file", jar });
		long end = System.currentTimeMillis() + 20000;
		while (!started()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(20);
		}
		last = MIDletBridge.getCurrentMIDlet();
		return new Emulator(last);
	}

	private static void stopLast() throws Exception {
		if (last != null && MIDletBridge.getMIDletContext(last) != null) {
			new Emulator(last).stop();
		}
	}

	private static boolean started() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		return m != null && m != last && m.getClass().getName().equals("cMIDlet") && MIDletBridge.getMIDletContext(m) != null
				&& MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null;
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	/** Ends the game as its Exit does, so that its thread stops before the next test starts one. */
	void stop() throws Exception {
		Field f = screen.getDeclaredField("screenState");
		f.setAccessible(true);
		f.setInt(null, -1);
		waitFor("the MIDlet to end", 10, this::ended);
	}

	Object get(String field) {
		return get("GameScreen", field);
	}

	/** Sets a static field of GameScreen, to set up a game as a saved one would. */
	static void setStatic(Emulator e, String field, int value) throws Exception {
		Field f = e.screen.getDeclaredField(field);
		f.setAccessible(true);
		f.setInt(null, value);
	}

	/** A static field of a class of the game. */
	Object get(String className, String field) {
		try {
			Field f = screen.getClassLoader().loadClass(className).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	int getInt(String field) {
		return ((Number) get(field)).intValue();
	}

	/** A field of an object of the game, such as the player's state. */
	static Object get(Object object, String field) {
		try {
			Field f = object.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(Object object, String field) {
		return ((Number) get(object, field)).intValue();
	}

	/** Sets a field of an object of the game; the value's type is the field's (short for a short). */
	static void set(Object object, String field, Object value) throws Exception {
		Field f = object.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(object, value);
	}

	/** The display of the MIDlet, or null once it has ended. */
	DisplayAccess display() {
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		return context == null ? null : context.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until the condition holds, failing after the given seconds. */
	void waitFor(String what, int seconds, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	boolean ended() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** Waits for the game loop to run the given number of frames, or for the MIDlet to end. */
	void frames(int count) throws Exception {
		int start = getInt("frameCounter");
		waitFor(count + " frames", 30, () -> ended() || getInt("frameCounter") - start >= count);
	}

	/** Presses a key and holds it for the given frames. */
	void hold(int keyCode, int frames) throws Exception {
		waitForInput();
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		frames(frames);
		if (!ended()) {
			display.keyReleased(keyCode);
			frames(2);
		}
	}

	void waitForInput() throws Exception {
		waitFor("the input lock", 10, () -> getInt("inputLockTimer") == 0);
	}

	void press(int keyCode) throws Exception {
		hold(keyCode, 2);
	}

	/** Presses the soft key that shows the given command, left or right, on the event thread. */
	void soft(boolean left) throws Exception {
		waitForInput();
		Command c = (Command) get(left ? "leftCommand" : "rightCommand");
		Displayable d = (Displayable) get("instance");
		Field f = Display.class.getDeclaredField("eventDispatcher");
		f.setAccessible(true);
		((EventDispatcher) f.get(display().getDisplay())).put(() -> display().commandAction(c, d));
		frames(3);
	}

	/** Waits until GameScreen.screenState is the given screen. */
	void waitForScreen(int state, int seconds) throws Exception {
		waitFor("screen " + state, seconds, () -> getInt("screenState") == state);
	}
}
