/*
 * Parses a packed sheet of 4-bit palette-indexed tiles from a byte array and blits single tiles
 * through the Nokia DirectGraphics pixel API. load must run before draw, since it fills the
 * palettes, packed pixel bytes, per-tile size records and byte offsets that draw reads. draw
 * decodes one tile into the shared static pixelBuffer, optionally stretches it vertically, and
 * draws it at the tile's anchor. Sheets are looked up by slot through get from the static
 * registry.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class TileSheet
{

	final boolean load(byte[] data, int offset)
	{
		// Pixel data length is a little-endian 32-bit value, low byte first.
		int pixelDataLength = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);

		paletteCount = data[offset++] & 0xFF;

		int paletteEntries = data[offset++] & 0xFF;

		palettes = new short[4][];
		for (int p = 0; p < paletteCount; ++p)
		{
			palettes[p] = new short[paletteEntries];

			for (int e = 0; e < paletteEntries; ++e)
			{
				palettes[p][e] = (short)(((data[offset + 1] & 0xFF) << 8) + (data[offset + 0] & 0xFF));
				offset += 2;

				// Any colour whose top four bits are not all set marks the whole sheet as needing
				// transparent drawing.
				if ((palettes[p][e] & 61440) != 61440)
					hasTransparency = true;
			}

		}

		pixelData = new byte[pixelDataLength];
		System.arraycopy(data, offset, pixelData, 0, pixelDataLength);
		offset += pixelDataLength; 

		System.gc();

		short tileCount = (short)((data[offset + 0] & 0xFF) + ((data[offset + 1] & 0xFF) * 256));
		offset += 2;

		tileSizes = new byte[tileCount * 4];

		tileOffsets = new int[tileCount];

		System.arraycopy(data, offset, tileSizes, 0, tileSizes.length);
		offset += tileSizes.length;

		int pixelOffset = 0;
		int spare = 0;
		for (short t = 0; t < tileCount; ++t)
		{
			tileOffsets[t] = pixelOffset;
			// Each tile has four size bytes: width, height, then x and y anchor offsets.
			int pixelCount = (int)(tileSizes[t * 4] & 0xFF) * (int)(tileSizes[t * 4 + 1] & 0xFF);

			// Two pixels share a byte, so odd counts round up: a 3x5 tile gives 15, then 16
			// pixels, 8 bytes.
			if ((pixelCount & 1) != 0) 
				++pixelCount;

			pixelOffset += pixelCount >> 1;
		}





		short runCount = (short)((data[offset + 0] & 0xFF) + ((data[offset + 1] & 0xFF) * 256));
		offset += 2;
		runTable = new short[runCount * 2];

		short colorCount = (short)((data[offset + 0] & 0xFF) + ((data[offset + 1] & 0xFF) * 256));
		offset += 2;
		colorEntries = new byte[colorCount * 4];
		int colorIndex = 0;


		for (int r = 0; r < runCount; ++r)
		{
			runTable[r * 2] = (short)(data[offset++] & 0xFF);
			// Each run stores its entry count and the index of its first four-byte entry in
			// colorEntries.
			runTable[r * 2 + 1] = (short)colorIndex;

			for (short k = 0; k < runTable[r * 2]; ++k)
			{
				colorEntries[(colorIndex * 4)] = (byte)(data[offset] & 0xFF);
				colorEntries[(colorIndex * 4) + 1] = (byte)(data[offset + 1] & 0xFF);
				colorEntries[(colorIndex * 4) + 2] = (byte)(data[offset + 2] & 0xFF);
				colorEntries[(colorIndex * 4) + 3] = (byte)(data[offset + 3] & 0xFF);

				offset += 4;
				// The second byte of each entry is replaced by its value divided by six, rounded
				// up, e.g. 12 becomes 2.
				colorEntries[(colorIndex * 4) + 1] = (byte)(((colorEntries[(colorIndex * 4) + 1] & 0xFF) + 5) / 6);
				++colorIndex;
			}
		}
		System.gc();
		return true;
	}




	/**
	 * index is a byte offset into tileSizes (four per tile), so index 8 reads tile 2 via index >>
	 * 2.
	 */
	final void draw(Graphics g, int index, int x, int y, int a) 
	{
		if (pixelData == null)
			return;

		int w = tileSizes[index + 0] & 0xFF;
		int h = tileSizes[index + 1] & 0xFF;

		if (w <= 0 || h <= 0)
		{
			return;
		}

		// When that flag bit is set, the x anchor is mirrored across the tile width.
		x -= ((a & 16777216) != 0) ? (w - tileSizes[index + 2]) : tileSizes[index + 2];
		y -= tileSizes[index + 3];

		if ((!((x + w >= g.getClipX()) && (y + h >= g.getClipY()) && ((x) < g.getClipX() + g.getClipWidth()) && ((y) < g.getClipY() + g.getClipHeight()))))
			return;

		short[] palette = AppController.useLastPalette ? palettes[paletteCount - 1] : palettes[currentPalette];

		if (palette == null)
			return;



		int pixelCount = w * h;
		if ((pixelCount & 1) != 0)
			++pixelCount;
		int byteCount = pixelCount >> 1;

		int start = tileOffsets[index >> 2];
		int end = start + byteCount;
		int j = 0;
		for (int n = start; n < end; ++n)
		{
			// The high nibble is the first pixel of each byte and the low nibble the second.
			pixelBuffer[j++] = (short)((palette[(pixelData[n] & 0xF0) >> 4]));
			pixelBuffer[j++] = (short)(((palette[pixelData[n] & 0x0F])));
		}





		// stretch the tile vertically by 292/256, duplicating rows from the bottom up
		if (stretch == 0)
		{
			// A height of 16 becomes 18; copying from the bottom up keeps each source row, which
			// is never below its target, unread until used, and y moves up by the added 2 rows.
			h = h * 292 / 256;

			for (int row = h - 1; row > 0; --row)
			{
				for (int col = 0; col < w; ++col)
					pixelBuffer[(row * w) + col] = pixelBuffer[(((row * (tileSizes[index + 1] & 0xFF) / h))* w) + col];
			}

			y -= ((h) - (tileSizes[index + 1] & 0xFF));
		}
		DirectUtils.getDirectGraphics(g).drawPixels(pixelBuffer, hasTransparency, 0, w, x, y, w, h, (a & 0x1000000) != 0 ? 8192 : 0, 4444);
	}



	static final TileSheet get(int index)
	{
		index += 0;
		if (index >= 0 && index < 17)
			return registry[index];
		else
			return null;
	}

	byte[] tileSizes;
	short[] runTable;
	byte[] colorEntries;
	int[] tileOffsets;
	byte[] pixelData;
	short[][] palettes;
	int paletteCount, currentPalette;
	boolean hasTransparency;
	int stretch;

	static TileSheet[] registry;

	static short[] pixelBuffer = new short[2048]; TileSheet(int stretch)
	{
		this.stretch = stretch;
	}

}
