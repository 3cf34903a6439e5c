import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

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

	/** Starts the jar named by the midlet.jar property, with the file record store. */
	static Emulator start() throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", System.getProperty("midlet.jar") });
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(20);
		}
		return new Emulator(MIDletBridge.getCurrentMIDlet());
	}

	Object get(String field) throws Exception {
		Field f = screen.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	int getInt(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	/** A field of an object of the game, such as the player's state. */
	static Object get(Object object, String field) throws Exception {
		Field f = object.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(object);
	}

	static int getInt(Object object, String field) throws Exception {
		return ((Number) get(object, field)).intValue();
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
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

	/** Waits for the game loop to run the given number of frames. */
	void frames(int count) throws Exception {
		int start = getInt("frameCounter");
		waitFor(count + " frames", 30, () -> {
			try {
				return getInt("frameCounter") - start >= count;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Presses a key and holds it for the given frames. */
	void hold(int keyCode, int frames) throws Exception {
		waitFor("the input lock", 10, () -> {
			try {
				return getInt("inputLockTimer") == 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		display().keyPressed(keyCode);
		frames(frames);
		display().keyReleased(keyCode);
		frames(2);
	}

	void press(int keyCode) throws Exception {
		hold(keyCode, 2);
	}

	/** Presses the soft key that shows the given command, left or right. */
	void soft(boolean left) throws Exception {
		Command c = (Command) get(left ? "leftCommand" : "rightCommand");
		display().commandAction(c, (Displayable) get("instance"));
		frames(3);
	}

	/** Waits until GameScreen.screenState is the given screen. */
	void waitForScreen(int state, int seconds) throws Exception {
		waitFor("screen " + state, seconds, () -> {
			try {
				return getInt("screenState") == state;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Saves what the display shows now as a PNG. */
	void screenshot(File file) throws Exception {
		Field f = Common.class.getDeclaredField("emulatorContext");
		f.setAccessible(true);
		EmulatorContext context = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
		java.awt.Image awt = ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
		BufferedImage out = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(awt, 0, 0, null);
		ImageIO.write(out, "png", file);
	}
}
