/*
 * Checks, by reflection on a game started fresh and left at the main menu, that sprite frames and
 * bitmap text come out with the sizes and colours the tests expect. Each test gets its emulator
 * from MenuTest.toMenu and then reads private fields or calls private methods of the loaded game
 * classes.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the data files rest on: frames built by Sprite, text drawn by BitmapFont. */
public class DataTest {

	/**
	 * Reads one pixel into a one-element array and masks off the alpha byte, so colours compare as
	 * plain 24-bit RGB values.
	 */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void spriteFramesAreBuiltFromTheDataAndTheGuardsGetTheSecondPalette() throws Exception {
		Emulator e = MenuTest.toMenu();
		// Index 1 of Sprite.instances is read as the guards' sprite and index 0 as the player's.
		// The swapped copy is sampled at the same point, 6,14, so the two colours differ only by
		// the palette.
		Object guards = ((Object[]) e.get("Sprite", "instances"))[1];
		Image frame = ((Image[]) Emulator.get(guards, "m_aImageFrame"))[0];
		assertEquals(12, frame.getWidth());
		assertEquals(28, frame.getHeight());
		assertEquals(0xb03030, pixel(frame, 6, 14));
		Image swapped = ((Image[]) Emulator.get(guards, "m_aImageFrameAddOnPaletteSwap"))[0];
		assertEquals("entry 5 of m_abPaletteA", 0x3b3a3c, pixel(swapped, 6, 14));
		short[] sequences = (short[]) Emulator.get(((Object[]) e.get("Sprite", "instances"))[0], "sequenceTable");
		// The table holds two shorts per sequence, so 42 sequences give 84 entries.
		assertEquals("the player's 42 sequences", 84, sequences.length);
	}

	@Test
	public void theFontDrawsEachGlyphInThePaletteChosenAndSpacesAdvanceTwoPixels() throws Exception {
		Emulator e = MenuTest.toMenu();
		Object font = e.get("font");
		// Neither method is public, so each is looked up with getDeclaredMethod and opened with
		// setAccessible.
		Method setPalette = font.getClass().getDeclaredMethod("setPalette", int.class);
		Method drawText = font.getClass().getDeclaredMethod("drawText", Graphics.class, String.class, int.class, int.class, int.class);
		setPalette.setAccessible(true);
		drawText.setAccessible(true);
		Image image = Image.createImage(40, 10);
		Graphics g = image.getGraphics();
		// The black background makes gaps and the space read as 0.
		g.setColor(0);
		g.fillRect(0, 0, 40, 10);
		setPalette.invoke(font, 1);
		// Traced from the asserts: the first glyph covers x 0 to 3, x 4 is the gap, '1' starts at
		// 5, the space leaves 10 and 11 blank, and '!' starts at 12.
		drawText.invoke(font, g, "a1 !", 0, 0, 0);
		assertEquals("A in yellow", 0xffff00, pixel(image, 0, 0));
		assertEquals(0xffff00, pixel(image, 3, 5));
		assertEquals("one pixel between glyphs", 0, pixel(image, 4, 0));
		assertEquals("1", 0xffff00, pixel(image, 5, 0));
		assertEquals("the space", 0, pixel(image, 10, 0));
		assertEquals(0, pixel(image, 11, 0));
		assertEquals("! after the space", 0xffff00, pixel(image, 12, 0));
		setPalette.invoke(font, 2);
		drawText.invoke(font, g, "B", 20, 0, 0);
		assertEquals("palette 2 of 2 is palette 0, green", 0x00ff00, pixel(image, 20, 0));
	}
}
