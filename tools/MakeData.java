import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Makes the game's data files (the jar resources i, s, d and l) in their plainest working form:
 * the art is missing, so every image, sprite frame and glyph is a flat fill of one colour. The
 * layouts are those that GameScreen, Sprite and Actor read.
 * Run: java tools/MakeData.java src/main/resources
 */
public class MakeData {

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();
		write(new File(dir, "i"), images());
		write(new File(dir, "s"), table(sprites()));
		List<byte[]> tiles = new ArrayList<>();
		tiles.add(tileTable());
		write(new File(dir, "d"), table(tiles));
		write(new File(dir, "l"), table(missions()));
	}

	static void write(File f, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	// u16 LE count, u32 LE offsets counted from the end of the header, a sentinel offset, the data.
	static byte[] table(List<byte[]> items) {
		Bytes out = new Bytes();
		out.le16(items.size() + 1);
		int offset = 0;
		for (byte[] item : items) {
			out.le32(offset);
			offset += item.length;
		}
		out.le32(offset);
		for (byte[] item : items) {
			out.add(item);
		}
		return out.toByteArray();
	}

	// ---- images (/i): each PNG at the offset and within the slot that GameScreen names ----

	static final int[] IMAGE_OFFSETS = { 0, 229, 1887, 2372, 2636, 3212, 13684, 13813, 13944 };
	static final int[] IMAGE_SIZES = { 229, 1658, 485, 264, 576, 10472, 129, 131, 297 };

	static byte[] images() {
		byte[][] pngs = {
			flatPng(69, 19, 0x406040),     // key hint
			flatPng(64, 108, 0x102030),    // backdrop
			flatPng(128, 40, 0x806020),    // mission-complete banner
			flatPng(94, 22, 0x304050),     // boot splash
			flatPng(126, 30, 0x205030),    // title
			tileSheet(),
			flatPng(19, 19, 0x808080),     // sticky-camera corners
			flatPng(19, 19, 0x808080),
			hud()
		};
		byte[] out = new byte[IMAGE_OFFSETS[8] + IMAGE_SIZES[8]];
		for (int i = 0; i < pngs.length; i++) {
			if (pngs[i].length > IMAGE_SIZES[i]) {
				throw new IllegalStateException("image " + i + " is " + pngs[i].length + " bytes, its slot " + IMAGE_SIZES[i]);
			}
			System.arraycopy(pngs[i], 0, out, IMAGE_OFFSETS[i], pngs[i].length);
		}
		return out;
	}

	static byte[] flatPng(int w, int h, int rgb) {
		return png(w, h, new int[] { rgb }, -1, new byte[w * h]);
	}

	// Tile id t is drawn from (t % 15, t / 15): one flat colour per id, by its collision kind.
	static byte[] tileSheet() {
		int w = 300, h = 180;
		byte[] pixels = new byte[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int t = x / 20 + y / 20 * 15;
				pixels[y * w + x] = (byte) (t < TILE_KINDS.length ? t : 0);
			}
		}
		int[] palette = new int[TILE_KINDS.length];
		for (int t = 0; t < palette.length; t++) {
			palette[t] = TILE_COLOURS[t];
		}
		return png(w, h, palette, -1, pixels);
	}

	// The HUD is transparent on its rows 10 and 11, where the game draws its bars.
	static byte[] hud() {
		int w = 120, h = 15;
		byte[] pixels = new byte[w * h];
		for (int x = 0; x < w; x++) {
			pixels[10 * w + x] = 1;
			pixels[11 * w + x] = 1;
		}
		return png(w, h, new int[] { 0x304030, 0 }, 1, pixels);
	}

	// An 8-bit indexed PNG; palette index 'clear' is transparent (-1 for none).
	static byte[] png(int w, int h, int[] palette, int clear, byte[] pixels) {
		Bytes out = new Bytes();
		out.add(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
		Bytes ihdr = new Bytes();
		ihdr.be32(w);
		ihdr.be32(h);
		ihdr.add(new byte[] { 8, 3, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		Bytes plte = new Bytes();
		for (int rgb : palette) {
			plte.rgb(rgb);
		}
		chunk(out, "PLTE", plte.toByteArray());
		if (clear >= 0) {
			byte[] trns = new byte[clear + 1];
			for (int i = 0; i < clear; i++) {
				trns[i] = -1;
			}
			chunk(out, "tRNS", trns);
		}
		byte[] raw = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++) {
			System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
		}
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw);
		deflater.finish();
		byte[] buf = new byte[raw.length + 64];
		int n = deflater.deflate(buf);
		byte[] idat = new byte[n];
		System.arraycopy(buf, 0, idat, 0, n);
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(Bytes out, String type, byte[] data) {
		out.be32(data.length);
		byte[] body = new byte[4 + data.length];
		System.arraycopy(type.getBytes(), 0, body, 0, 4);
		System.arraycopy(data, 0, body, 4, data.length);
		out.add(body);
		out.be32(crc(body, body.length));
	}

	static int crc(byte[] data, int len) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, len);
		return (int) crc.getValue();
	}

	// ---- tiles (/d): the 30-column table of collision codes, 2x2 per tile id ----

	// Collision codes: 0 empty, 8 solid, 10 / 12 ledge corners grabbed facing right / left,
	// 11 bar, 14 ladder, 15 hatch, 6 hiding niche. Each row: top-left, top-right, bottom-left,
	// bottom-right.
	static final int[][] TILE_KINDS = {
		{ 0, 0, 0, 0 },       // 0 empty
		{ 8, 8, 8, 8 },       // 1 wall or floor
		{ 10, 8, 8, 8 },      // 2 block whose top-left corner is a ledge (grabbed facing right)
		{ 8, 12, 8, 8 },      // 3 block whose top-right corner is a ledge (grabbed facing left)
		{ 11, 11, 0, 0 },     // 4 bar
		{ 14, 14, 14, 14 },   // 5 ladder
		{ 15, 15, 14, 14 },   // 6 hatch over a ladder
		{ 0, 0, 6, 6 },       // 7 hiding niche
		{ 10, 12, 8, 8 },     // 8 pillar with a ledge on both corners
	};
	static final int[] TILE_COLOURS = {
		0x101820, 0x707070, 0x8a7050, 0x8a7050, 0xc0c040, 0x50a0a0, 0xa05050, 0x303060, 0x8a7050
	};

	static byte[] tileTable() {
		byte[] table = new byte[30 * 18];
		for (int t = 0; t < TILE_KINDS.length; t++) {
			for (int k = 0; k < 4; k++) {
				table[(t % 15) * 2 + (k & 1) + ((t / 15) * 2 + (k >> 1)) * 30] = (byte) TILE_KINDS[t][k];
			}
		}
		return table;
	}

	// ---- sprites (/s): a frame table and a PNG header with nibble-packed frames each ----

	/** One sprite: its frames (w, h, xoff, yoff) and sequences of cells (frame, ticks, tagTick, tag). */
	static class SpriteData {
		final List<int[]> frames = new ArrayList<>();
		final List<List<int[]>> sequences = new ArrayList<>();
		int[] palette;
		int ink;

		SpriteData(int[] palette, int ink) {
			this.palette = palette;
			this.ink = ink;
		}

		int frame(int w, int h, int xoff, int yoff) {
			frames.add(new int[] { w, h, xoff, yoff });
			return frames.size() - 1;
		}

		/** Sequence number 'index' gets 'count' cells of frame 'frame', each shown 'ticks' ticks. */
		SpriteData seq(int index, int frame, int count, int ticks) {
			List<int[]> cells = sequence(index);
			for (int i = 0; i < count; i++) {
				cells.add(new int[] { frame, ticks, 0, 255 });
			}
			return this;
		}

		/** Tags cell 'cell' of sequence 'index' with 'tag' on its first tick. */
		SpriteData tag(int index, int cell, int tag) {
			sequence(index).get(cell)[3] = tag;
			return this;
		}

		/** The last cell of sequence 'index' holds its frame for good. */
		SpriteData hold(int index) {
			List<int[]> cells = sequence(index);
			cells.get(cells.size() - 1)[1] = 0;
			return this;
		}

		List<int[]> sequence(int index) {
			while (sequences.size() <= index) {
				sequences.add(new ArrayList<>());
			}
			return sequences.get(index);
		}

		byte[] frameTable() {
			Bytes out = new Bytes();
			out.le16(frames.size());
			for (int[] f : frames) {
				out.add(new byte[] { (byte) f[0], (byte) f[1], (byte) f[2], (byte) f[3] });
			}
			int cells = 0;
			for (List<int[]> s : sequences) {
				if (s.isEmpty()) {
					s.add(new int[] { 0, 0, 0, 255 });
				}
				cells += s.size();
			}
			if (cells > 255) {
				throw new IllegalStateException("more than 255 cells");
			}
			out.add(new byte[] { (byte) sequences.size(), (byte) cells });
			for (List<int[]> s : sequences) {
				out.add(new byte[] { (byte) s.size() });
				for (int[] c : s) {
					out.add(new byte[] { (byte) c[0], 0, (byte) (c[1] * 6), (byte) c[2], (byte) c[3] });
				}
			}
			return out.toByteArray();
		}

		// PNG signature, IHDR (size and CRC replaced per frame), PLTE, tRNS, then a record a frame.
		byte[] frameImages() {
			Bytes out = new Bytes();
			out.add(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
			chunk(out, "IHDR", ihdr(1, 1));
			Bytes plte = new Bytes();
			for (int rgb : palette) {
				plte.rgb(rgb);
			}
			chunk(out, "PLTE", plte.toByteArray());
			chunk(out, "tRNS", new byte[] { 0 });
			for (int[] f : frames) {
				int w = f[0], h = f[1];
				byte[] raw = new byte[(w + 1) * h];
				for (int y = 0; y < h; y++) {
					for (int x = 1; x <= w; x++) {
						raw[y * (w + 1) + x] = (byte) ink;
					}
				}
				byte[] head = ihdr(w, h);
				byte[] ihdrBody = new byte[17];
				System.arraycopy("IHDR".getBytes(), 0, ihdrBody, 0, 4);
				System.arraycopy(head, 0, ihdrBody, 4, 13);
				out.be32(crc(ihdrBody, 17));
				Adler32 adler = new Adler32();
				adler.update(raw);
				out.be32((int) adler.getValue());
				Bytes idat = new Bytes();
				idat.add("IDAT".getBytes());
				idat.add(new byte[] { 120, -100, 1 });
				idat.le16(raw.length);
				idat.le16(~raw.length & 0xffff);
				idat.add(raw);
				idat.be32((int) adler.getValue());
				byte[] body = idat.toByteArray();
				out.be32(crc(body, body.length));
				byte[] packed = new byte[(raw.length + 1) / 2];
				for (int i = 0; i < raw.length; i++) {
					packed[i / 2] |= (byte) ((i & 1) == 0 ? raw[i] << 4 : raw[i]);
				}
				out.add(packed);
			}
			return out.toByteArray();
		}
	}

	static byte[] ihdr(int w, int h) {
		Bytes b = new Bytes();
		b.be32(w);
		b.be32(h);
		b.add(new byte[] { 8, 3, 0, 0, 0 });
		return b.toByteArray();
	}

	static int[] palette(int ink) {
		return new int[] { 0xff00ff, ink };
	}

	static List<byte[]> sprites() {
		List<SpriteData> list = new ArrayList<>();
		list.add(player());
		list.add(guards());
		// 2 lift: its rider stands from x to x + 28 px.
		SpriteData lift = new SpriteData(palette(0x909090), 1);
		lift.frame(35, 6, 0, 0);
		list.add(lift.seq(0, 0, 1, 0));
		// 3 explosion: as many frames as the grenade's sequence 0, then more.
		SpriteData blast = new SpriteData(palette(0xffffa0), 1);
		blast.frame(16, 16, 8, 16);
		list.add(blast.seq(0, 0, 4, 1).hold(0));
		list.add(turret());
		// 5 mine: 0 dormant, 1 arming, 2 armed.
		SpriteData mine = new SpriteData(palette(0xc04040), 1);
		mine.frame(8, 4, 4, 4);
		list.add(mine.seq(0, 0, 1, 0).seq(1, 0, 3, 1).hold(1).seq(2, 0, 3, 1));
		// 6 speech bubbles: 0 idle, 1 alert, 2 suspicious, 3 lost, 4 alarm, 5 stunned, 6 target.
		SpriteData bubble = new SpriteData(palette(0xffffff), 1);
		bubble.frame(8, 8, 4, 8);
		for (int s = 0; s < 7; s++) {
			bubble.seq(s, 0, 8, 1).hold(s);
		}
		list.add(bubble);
		// 7 shot impact: as many frames as the bubbles' sequence 0.
		SpriteData impact = new SpriteData(palette(0xffe080), 1);
		impact.frame(4, 4, 2, 4);
		list.add(impact.seq(0, 0, 8, 1).hold(0));
		// 8 pusher: two 8-frame sequences resting on their first and last frames.
		SpriteData pusher = new SpriteData(palette(0x6080a0), 1);
		pusher.frame(20, 20, 10, 20);
		pusher.seq(0, 0, 8, 1).seq(1, 0, 8, 1);
		pusher.sequence(0).get(0)[1] = 0;
		pusher.hold(0).hold(1);
		list.add(pusher);
		// 9 laser emitter: 0 left, 1 right, 2 down, 3 up.
		SpriteData laser = new SpriteData(palette(0xff2020), 1);
		laser.frame(4, 4, 2, 4);
		for (int s = 0; s < 4; s++) {
			laser.seq(s, 0, 1, 0);
		}
		list.add(laser);
		// 10 camera: four frames that the code steps itself.
		SpriteData camera = new SpriteData(palette(0xa0a0ff), 1);
		camera.frame(8, 6, 4, 0);
		list.add(camera.seq(0, 0, 4, 0));
		// 11 grenade.
		SpriteData grenade = new SpriteData(palette(0x40c040), 1);
		grenade.frame(4, 4, 2, 4);
		list.add(grenade.seq(0, 0, 1, 0));
		// 12 retinal switch and decoration 23; 13 plain switch.
		SpriteData retinal = new SpriteData(palette(0x40e0e0), 1);
		retinal.frame(8, 12, 4, 12);
		list.add(retinal.seq(0, 0, 1, 0).seq(1, 0, 1, 0));
		SpriteData plain = new SpriteData(palette(0xe0e040), 1);
		plain.frame(8, 12, 4, 12);
		list.add(plain.seq(0, 0, 1, 0));
		// 14 to 16 decorations.
		int[] decoColours = { 0x806040, 0x608060, 0x605080 };
		for (int d = 0; d < 3; d++) {
			SpriteData deco = new SpriteData(palette(decoColours[d]), 1);
			deco.frame(12, 12, 6, 12);
			list.add(deco.seq(0, 0, 1, 0).seq(1, 0, 2, 2));
		}
		// 17 door: 0 opening (sends out a guard on a tagged frame), 1 closed.
		SpriteData door = new SpriteData(palette(0x604020), 1);
		door.frame(16, 28, 8, 28);
		list.add(door.seq(0, 0, 4, 2).tag(0, 2, 1).hold(0).seq(1, 0, 1, 0));

		List<byte[]> out = new ArrayList<>();
		for (SpriteData s : list) {
			out.add(s.frameTable());
			out.add(s.frameImages());
		}
		out.add(font().frameTable());
		out.add(font().frameImages());
		return out;
	}

	// Sprite 0, the player: standing frames 24 px tall with the feet at the anchor, crouched 14.
	static SpriteData player() {
		SpriteData p = new SpriteData(palette(0x30c030), 1);
		int stand = p.frame(12, 24, 6, 24);
		int crouch = p.frame(14, 14, 7, 14);
		for (int s = 0; s < 42; s++) {
			p.seq(s, stand, 3, 1);
		}
		for (int s : new int[] { 0, 41, 13, 22, 23, 25, 36 }) {
			p.sequence(s).clear();
			p.seq(s, stand, 1, 0);
		}
		for (int s : new int[] { 3, 4, 8, 17, 19 }) {
			p.sequence(s).clear();
			p.seq(s, crouch, 3, 1);
		}
		p.sequence(4).clear();
		p.seq(4, crouch, 1, 0);
		// Walking (31) switches to the run on tag 1; running (2, 40), crawling (3) and shimmying
		// (21) stop on a tagged cell when no direction is held.
		p.sequence(31).clear();
		p.seq(31, stand, 4, 1).tag(31, 2, 1);
		p.tag(2, 1, 0).tag(40, 1, 0).tag(3, 1, 0).tag(21, 1, 0);
		p.sequence(15).clear();
		p.seq(15, stand, 5, 1);
		p.sequence(28).clear();
		p.seq(28, stand, 4, 1);
		// The jump: tags 0 and 1 rise, 2 and 3 fall and test for landing, 10 jumps over.
		p.sequence(11).clear();
		int[] jump = { 0, 0, 1, 1, 2, 2, 3, 3, 10 };
		for (int i = 0; i < jump.length; i++) {
			p.seq(11, stand, 1, 1).tag(11, i, jump[i]);
		}
		return p;
	}

	// Sprite 1, the guards: 16 colours, since type 7171 is drawn with GameScreen's other palette.
	static SpriteData guards() {
		int[] pal = new int[16];
		pal[0] = 0xff00ff;
		for (int i = 1; i < 16; i++) {
			pal[i] = 0xb03030;
		}
		SpriteData g = new SpriteData(pal, 5);
		int stand = g.frame(12, 28, 6, 28);
		for (int s = 0; s < 18; s++) {
			g.seq(s, stand, 3, 1);
		}
		for (int s : new int[] { 1, 2, 16, 17 }) {
			g.sequence(s).clear();
			g.seq(s, stand, 40, 1).tag(s, 1, 1);
		}
		for (int s : new int[] { 0, 15, 12 }) {
			g.sequence(s).clear();
			g.seq(s, stand, 4, 2);
		}
		for (int s : new int[] { 3, 10, 11, 14 }) {
			g.sequence(s).clear();
			g.seq(s, stand, 1, 0);
		}
		// Aiming lasts longer than the six sightings that end it.
		g.sequence(4).clear();
		g.seq(4, stand, 8, 1);
		g.hold(7).hold(13).hold(5);
		return g;
	}

	// Sprite 4, the turret: 0 scans (resting right on frame 0 and left on frame 4), 1 and 3 fire,
	// 2 destroyed.
	static SpriteData turret() {
		SpriteData t = new SpriteData(palette(0xc0c0c0), 1);
		t.frame(10, 8, 5, 0);
		t.seq(0, 0, 8, 1).seq(1, 0, 4, 1).seq(2, 0, 1, 0).seq(3, 0, 4, 1);
		return t;
	}

	// The font: 41 glyphs, A-Z, 0-9, ( ) . / !, ink 1 on a 2-entry palette.
	static SpriteData font() {
		SpriteData f = new SpriteData(palette(0x00ff00), 1);
		for (int i = 0; i < 41; i++) {
			f.frame(i >= 36 ? 2 : 4, 6, 0, 0);
		}
		return f;
	}

	// ---- missions (/l): maps 0-5, entity lists 6-11, texts 12-17 ----

	/** One mission: its map of tile ids, its entity records and its text blocks. */
	static class Mission {
		final int width, height;
		final byte[] map;
		final Bytes entities = new Bytes();
		final StringBuilder text = new StringBuilder();

		Mission(String... rows) {
			width = rows[0].length();
			height = rows.length;
			map = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					map[y * width + x] = (byte) ".#LJ=H_n^".indexOf(rows[y].charAt(x));
				}
			}
		}

		/** Puts the tile of map character c at cell (x, y). */
		Mission cell(int x, int y, char c) {
			map[y * width + x] = (byte) ".#LJ=H_n^".indexOf(c);
			return this;
		}

		/** One record: type, x, y (world px), then its values c0, c1, ... */
		Mission entity(int type, int x, int y, int... values) {
			entities.write(3 + values.length);
			entities.be16(type);
			entities.be16(x);
			entities.be16(y);
			for (int v : values) {
				entities.be16(v);
			}
			return this;
		}

		/** One text block; lines end CR LF and a blank line ends the block. */
		Mission block(String... lines) {
			for (String line : lines) {
				text.append(line).append("\r\n");
			}
			text.append("\r\n");
			return this;
		}

		byte[] mapBytes() {
			byte[] out = new byte[2 + map.length];
			out[0] = (byte) width;
			out[1] = (byte) height;
			System.arraycopy(map, 0, out, 2, map.length);
			return out;
		}
	}

	static List<byte[]> missions() {
		List<Mission> list = new ArrayList<>();
		for (int m = 1; m <= 6; m++) {
			list.add(mission(m));
		}
		List<byte[]> out = new ArrayList<>();
		for (Mission m : list) {
			out.add(m.mapBytes());
		}
		for (Mission m : list) {
			out.add(m.entities.toByteArray());
		}
		for (Mission m : list) {
			out.add(m.text.toString().getBytes());
		}
		return out;
	}

	// Map characters: . empty, # wall or floor, L / J ledge corners, = bar, H ladder, _ hatch,
	// n hiding niche, ^ pillar with two ledges.
	static Mission mission(int number) {
		Mission m;
		switch (number) {
		case 2:
			m = start(number, 28);
			// A movement course: a low ceiling to crawl under, a block 32 px high with ledge
			// corners to hang from and climb, a hatch over a ladder down to a room, and a bar
			// over a drop of 64 px before the exit.
			for (int y = 1; y < 3; y++) {
				m.cell(10, y, '#').cell(11, y, '#');
			}
			m.cell(13, 2, 'L').cell(14, 2, 'J').cell(13, 3, '#').cell(14, 3, '#');
			for (int x = 16; x < 20; x++) {
				m.cell(x, 5, '.').cell(x, 6, '.');
			}
			m.cell(17, 4, '_').cell(17, 5, 'H').cell(17, 6, 'H');
			for (int x = 20; x < 26; x++) {
				m.cell(x, 2, '=');
			}
			for (int x = 22; x < 27; x++) {
				for (int y = 4; y < 8; y++) {
					m.cell(x, y, '.');
				}
			}
			break;
		case 3:
			m = start(number, 26);
			// An idle guard to hold; a retinal scanner that moves the pusher barring the way; a
			// second idle guard by a ledge 32 px high, to be thrown off it.
			for (int x = 16; x < 25; x++) {
				m.cell(x, 4, '.').cell(x, 5, '.');
			}
			m.entity(11, 168, 63, 160, 176, 30, 30, 1);
			m.entity(4, 200, 63, 3, 1, 0);
			m.entity(20, 224, 63, 0, 3);
			m.entity(11, 248, 63, 240, 256, 30, 30, 1);
			break;
		case 4:
			m = start(number, 32);
			// A guard patrols past the checkpoint and a hiding niche; a door sends out another
			// guard once the alarm runs.
			m.cell(10, 3, 'n');
			m.entity(1, 216, 63, 200, 248, 30, 30, 0);
			m.entity(60, 192, 63, 200, 248, 20);
			// Past an alarm zone the other guard type patrols before a second niche and the exit.
			m.cell(26, 3, 'n');
			m.entity(10, 336, 16, 351, 63, 400, 0, 0);
			m.entity(11, 388, 63, 376, 400, 20, 20, 0);
			break;
		case 5:
			m = start(number, 30);
			// A mine left of the start; past the checkpoint a laser and a camera over hiding
			// niches, a second laser, a guard standing idle and a turret close enough together
			// for one flash grenade, and a second turret before the exit.
			m.entity(6, 52, 63);
			m.cell(14, 3, 'n').cell(16, 3, 'n');
			m.entity(50, 230, 17, 230, 63, 30, 30);
			m.entity(21, 280, 17, 20, 10, 20);
			m.entity(50, 296, 17, 296, 63, 30, 30);
			m.entity(1, 312, 63, 300, 324, 30, 30, 1);
			m.entity(2, 336, 63, 20, 20);
			m.entity(2, 400, 63, 20, 20);
			break;
		case 6:
			m = start(number, 18);
			// A pusher blocks the way left to the lift in the shaft until its switch moves it;
			// another switch sends the lift down and up; decorations hang on the wall, most
			// drawn into the map.
			m.entity(3, 20, 63, 4, 11, 1);
			m.entity(20, 56, 63, 1, 2);
			m.entity(4, 68, 63, 2, 0, 0);
			m.entity(4, 84, 63, 1, 0, 0);
			m.entity(23, 160, 40, 0, 0, 0);
			m.entity(24, 176, 40, 0, 0, 0);
			m.entity(25, 192, 40, 1, 0, 1);
			m.entity(26, 208, 40, 0, 0, 0);
			m.entity(28, 224, 40, 1, 0, 0);
			break;
		default:
			m = start(number, 16);
			// An alarm zone left of the start.
			m.entity(10, 52, 16, 60, 63, 400, 0, 0);
		}
		// The player's record comes after the others, so that switches act on a key before the
		// player does.
		m.entity(0, 72, 40, 0);
		m.entity(10, m.width * 16 - 32, 16, m.width * 16 - 1, m.height * 16 - 1, 500, 0, 1);
		return m;
	}

	/**
	 * The way every mission starts: the start at x 72 with a shaft to its left deep enough to kill
	 * (112 px), a hint zone, a checkpoint; then a corridor to the exit at the right end. Rows are
	 * 16 px, so the floor's top is at y 64.
	 */
	static Mission start(int number, int width) {
		String wall = "#".repeat(width);
		String corridor = "#" + ".".repeat(width - 2) + "#";
		String shaft = "#..#" + "#".repeat(width - 4);
		Mission m = new Mission(wall, corridor, corridor, corridor, shaft, shaft, shaft, shaft, shaft, shaft, shaft, wall);
		m.entity(100, 1, 2);
		m.block("\u0001Mission " + number, "Reach the exit", "on the right.");
		m.block("\u0002Stay out of sight.");
		m.entity(10, 96, 16, 111, 63, 0, 3, 1);
		m.block("THE EXIT IS ON", "THE RIGHT.");
		m.entity(13, 128, 16, 143, 63, 136, 40, 0);
		return m;
	}

	/** A growing byte buffer with the byte orders the data files use. */
	static class Bytes extends ByteArrayOutputStream {
		void add(byte[] b) {
			write(b, 0, b.length);
		}

		void le16(int v) {
			write(v);
			write(v >> 8);
		}

		void le32(int v) {
			le16(v);
			le16(v >> 16);
		}

		void be16(int v) {
			write(v >> 8);
			write(v);
		}

		void be32(int v) {
			be16(v >> 16);
			be16(v);
		}

		void rgb(int v) {
			write(v >> 16);
			write(v >> 8);
			write(v);
		}
	}
}
