/*
 * Draws uppercase text from sets of glyph images, one set per palette. loadGlyphs decodes every
 * glyph image for one palette after patching colour and checksum bytes into the supplied glyph
 * data, and setPalette picks which set drawText uses. drawText first measures the whole string so
 * it can align it horizontally, then draws each glyph bottom-aligned to the tallest one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BitmapFont {
    private int paletteCount = 0;
    private int glyphCount = 0;
    /**
     * Indexed [palette][glyph]. Entries stay null until loadGlyphs runs for that palette, and
     * drawText treats a null glyph as a 2-pixel gap.
     */
    private Image[][] glyphImages;
    private int paletteIndex = 0;
    /**
     * Rows are chosen by palette index; loadGlyphs copies a row's three bytes into bytes 44 to 46
     * of every glyph's data.
     */
    private static byte[][] glyphColours = {
        {0,-1,0},{-1,-1,0},{0,0,0},{119,-1,0},{-1,0,0},{-1,119,0},{-1,-1,-1}
    };
    /**
     * Four bytes per palette, copied into bytes 47 to 50 of each glyph's data, right after the
     * colour bytes.
     */
    private static byte[][] paletteCrcs = {
        {12,-126,-23,-128},{-78,26,-35,109},{-97,-90,20,-14},{93,60,-105,85},{33,62,32,31},{65,64,-49,46},{-97,24,50,-32}
    };

    BitmapFont(int glyphCount, int paletteCount) {
        this.glyphImages = new Image[paletteCount][glyphCount];
        this.paletteCount = paletteCount;
        this.glyphCount = glyphCount;
    }

    /**
     * Writes into the caller's glyphData arrays before decoding them, so the same arrays can be
     * reused for another palette because each call overwrites the same bytes. palette must be
     * below both paletteCount and the seven table rows.
     */
    public final void loadGlyphs(byte[][] glyphData, int palette) {
        for (int glyph = 0; glyph < this.glyphCount; glyph++) {
            for (int k = 0; k < 3; k++) {
                glyphData[glyph][44 + k] = glyphColours[palette][k];
            }
            for (int k = 0; k < 4; k++) {
                glyphData[glyph][47 + k] = paletteCrcs[palette][k];
            }
            this.glyphImages[palette][glyph] = Image.createImage(glyphData[glyph], 0, glyphData[glyph].length);
        }
    }

    public final void setPalette(int palette) {
        // Wraps around: with 3 palettes, setPalette(4) selects palette 1.
        this.paletteIndex = palette % this.paletteCount;
    }

    public final void drawText(Graphics graphics, String s, int x, int y, int align) {
        int textX = x;
        int textY = y;
        int width = 0;
        int maxHeight = 0;
        Image[] glyphs = new Image[s.length()];
        String upper = s.toUpperCase();
        int symbolBase = 35;
        for (int idx = 0; idx < upper.length(); idx++) {
            glyphs[idx] = null;
            // Glyph indices: 'A' to 'Z' map to 0 to 25, '0' to '9' map to 26 to 35 ('0' is
            // 25+0+1), and the symbols map to 36 to 40 through symbolBase. Any other character,
            // including space, gets no glyph.
            if (upper.charAt(idx) >= 'A' && upper.charAt(idx) <= 'Z') {
                glyphs[idx] = this.glyphImages[this.paletteIndex][upper.charAt(idx) - 65];
            } else if (upper.charAt(idx) >= '0' && upper.charAt(idx) <= '9') {
                glyphs[idx] = this.glyphImages[this.paletteIndex][25 + upper.charAt(idx) - 48 + 1];
            } else {
                switch (upper.charAt(idx)) {
                case '!':
                    glyphs[idx] = this.glyphImages[this.paletteIndex][symbolBase + 5];
                    break;
                case '(':
                    glyphs[idx] = this.glyphImages[this.paletteIndex][symbolBase + 1];
                    break;
                case ')':
                    glyphs[idx] = this.glyphImages[this.paletteIndex][symbolBase + 2];
                    break;
                case '.':
                    glyphs[idx] = this.glyphImages[this.paletteIndex][symbolBase + 3];
                    break;
                case '/':
                    glyphs[idx] = this.glyphImages[this.paletteIndex][symbolBase + 4];
                    break;
                }
            }
            // Each glyph adds its width plus one pixel of spacing, and each unmapped character
            // adds 2 pixels. For example, "A B" with widths 5 and 6 gives 6+2+7=15.
            if (glyphs[idx] != null) {
                width += glyphs[idx].getWidth() + 1;
                if (maxHeight < glyphs[idx].getHeight()) {
                    maxHeight = glyphs[idx].getHeight();
                }
            } else {
                width += 2;
            }
        }
        // Drops the trailing spacing pixel, so the example above measures 14; an empty string
        // gives -1.
        width--;
        // Only HCENTER and RIGHT shift the start. Other bits, including vertical anchors, are
        // ignored, and y stays the top of the tallest glyph.
        if ((align & Graphics.HCENTER) != 0) {
            textX -= width / 2;
        }
        if ((align & Graphics.RIGHT) != 0) {
            textX -= width;
        }
        for (int idx = 0; idx < upper.length(); idx++) {
            if (glyphs[idx] != null) {
                // Bottom-aligns each glyph to the tallest: a 5-pixel glyph in a line whose tallest
                // glyph is 7 pixels is drawn 2 pixels lower.
                graphics.drawImage(glyphs[idx], textX, textY + maxHeight - glyphs[idx].getHeight(), 0);
                textX += glyphs[idx].getWidth() + 1;
            } else {
                textX += 2;
            }
        }
    }
}
