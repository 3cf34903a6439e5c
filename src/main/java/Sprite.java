/*
 * Loads an animated sprite from a packed binary block and draws its frames. load parses a frame
 * table and grouped cell records and copies the raw image block. It then rebuilds one complete
 * image per frame in getFrameBuffer, pairing a shared header with each frame's packed 4-bit
 * pixels. For object type 1 it also builds a second image set from the m_abPaletteA bytes, which
 * drawFrame picks through paletteMode. drawFrame takes a byte offset into frameInfo rather than a
 * frame number, and it can mirror the frame horizontally.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {

    /**
     * Six bytes per frame: width, height, signed x and y anchor offsets, then a big-endian running
     * total of the widths of earlier frames.
     */
    byte[] frameInfo;
    short[] sequenceTable;
    /**
     * Four bytes per cell record, filled by load.
     */
    byte[] cellData;
    /**
     * Start offsets of each frame record in spriteData; set only while load runs.
     */
    int[] frameBuffers;
    byte[] spriteData;
    int paletteMode;
    int m_iObjectType;
    int m_nFrames;
    Image[] m_aImageFrame;
    /**
     * Allocated only for object type 1.
     */
    Image[] m_aImageFrameAddOnPaletteSwap = null;

    static final byte[] m_abPaletteA = {
        -1,0,-1,0,0,0,18,17,
        20,73,85,89,56,70,40,59,
        58,60,31,32,33,39,38,41,
        49,57,70,5,57,-127,84,83,
        86,-113,103,80,-22,-58,-120,50,
        49,47,-1,72,44,-14,28,4,
        120,-36,102,-42
    };
    /**
     * load overwrites this with the palette bytes of a type 1 sprite, so the contents are shared
     * by all instances.
     */
    static final byte[] m_abPaletteB = {
        -1,0,-1,0,0,0,26,29,
        11,-94,-74,122,56,70,41,117,
        127,76,36,98,42,75,75,76,
        -116,-102,96,-69,19,0,-95,95,
        58,-52,-124,92,-22,-58,-120,-92,
        -94,92,-1,72,44,-14,28,4,
        10,-23,-45,-34
    };

    static Sprite[] instances;
    static byte[] idatChunk = {73, 68, 65, 84, 120, -100, 1};
    static byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    Sprite(int objectType) {
        m_iObjectType = objectType;
    }

    final byte[][] load(byte[] buf, int off, int baseOff, int len) {
        int idx = off;

        int objCount;
        // The frame count is a little-endian 16-bit value. objCount is then reused as the running
        // width total; for example, widths 10 and 20 store 0 and 10 in bytes 4 and 5 of the first
        // two frames.
        for (objCount = (buf[idx++] & 255) + ((buf[idx++] & 255) << 8), m_nFrames = objCount, frameInfo = new byte[objCount * 6], objCount = 0, off = 0; off < m_nFrames * 6; off += 6) {
            frameInfo[off + 0] = (byte) (buf[idx++] & 255);
            frameInfo[off + 1] = (byte) (buf[idx++] & 255);
            frameInfo[off + 2] = buf[idx++];
            frameInfo[off + 3] = buf[idx++];
            frameInfo[off + 4] = (byte) ((objCount & '\uff00') >> 8);
            frameInfo[off + 5] = (byte) (objCount & 255);
            objCount += frameInfo[off + 0] & 255;
        }
        int sequenceCount = buf[idx++] & 255;
        sequenceTable = new short[sequenceCount * 2];
        cellData = new byte[(buf[idx++] & 255) * 4];
        int i = 0;
        // sequenceTable holds pairs of (item count, index of the group's first item in cellData).
        for (objCount = 0; objCount < sequenceCount; ++objCount) {
            sequenceTable[objCount * 2 + 0] = (short) (buf[idx++] & 255);
            sequenceTable[objCount * 2 + 1] = (short) i;

            short itemCount;
            // i is not reset per group, so cell indices run on across all groups and match the
            // start index saved above.
            for (itemCount = 0; itemCount < sequenceTable[objCount * 2]; ++i) {
                // Each record is five bytes, but byte 1 is skipped. The second stored value is
                // byte 2 divided by 6 rounding up, so 13 becomes 3.
                cellData[i * 4 + 0] = (byte) (buf[idx + 0] & 255);
                cellData[i * 4 + 1] = (byte) (buf[idx + 2] & 255);
                cellData[i * 4 + 2] = (byte) (buf[idx + 3] & 255);
                cellData[i * 4 + 3] = (byte) (buf[idx + 4] & 255);
                idx += 5;
                cellData[i * 4 + 1] = (byte) (((cellData[i * 4 + 1] & 255) + 5) / 6);
                ++itemCount;
            }
        }
        spriteData = new byte[len];
        System.arraycopy(buf, baseOff, spriteData, 0, len);
        // The palette length is a big-endian 32-bit value at byte 33 of the copied block.
        int paletteLenFromFile = ((spriteData[33] & 255) << 24) | ((spriteData[34] & 255) << 16) | ((spriteData[35] & 255) << 8) | (spriteData[36] & 255);
        if (m_iObjectType == 1) {
            // A size mismatch is only logged; the copy below still uses the length read from the
            // data.
            if (paletteLenFromFile != m_abPaletteA.length - 4) {
                GameScreen.logDebug("Error...cSprite.Load()   different palette size");
            }
            // Keeps the sprite's own palette bytes in m_abPaletteB so they can be restored after
            // the swapped images are built.
            for (int k = 0; k < paletteLenFromFile + 4; ++k) {
                m_abPaletteB[k] = spriteData[41 + k];
            }
        }
        // The first frame record starts 58 bytes past the palette length. Everything before it is
        // the shared header that getFrameBuffer copies into each frame image.
        off = paletteLenFromFile + 46 + 12;

        // Offset of each frame's packed pixel data within the sprite data
        frameBuffers = new int[m_nFrames];
        int frameOffset = off;
        for (int frame = 0; frame < m_nFrames; ++frame) {
            frameBuffers[frame] = frameOffset;
            int width = frameInfo[frame * 6 + 0] & 255;
            int height = frameInfo[frame * 6 + 1] & 255;
            // Each row holds one byte more than the width, and two values are packed per byte. For
            // example, a 4x3 frame needs 15 values, rounded to 16, which is 8 bytes plus the
            // 12-byte record header.
            int pixelCount = (width + 1) * height;
            if ((pixelCount & 1) != 0) {
                pixelCount++;
            }
            frameOffset += (pixelCount >> 1) + 12;
        }

        m_aImageFrame = new Image[m_nFrames];
        if (m_iObjectType == 1) {
            m_aImageFrameAddOnPaletteSwap = new Image[m_nFrames];
        }

        byte[][] objectData = new byte[m_nFrames][];
        for (int frame = 0; frame < m_nFrames; ++frame) {
            try {
                byte[] frameBuffer = getFrameBuffer(frame);
                objectData[frame] = frameBuffer;
                if (frameBuffer != null) {
                    m_aImageFrame[frame] = Image.createImage(frameBuffer, 0, frameBuffer.length);
                    // Builds the alternative image by temporarily writing m_abPaletteA into the
                    // header. It then restores the sprite's own bytes from m_abPaletteB so the
                    // next frame's normal image uses them.
                    if (m_iObjectType == 1) {
                        for (int k = 0; k < paletteLenFromFile + 4; ++k) {
                            spriteData[41 + k] = m_abPaletteA[k];
                        }
                        frameBuffer = getFrameBuffer(frame);
                        if (frameBuffer == null) {
                            continue;
                        }
                        m_aImageFrameAddOnPaletteSwap[frame] = Image.createImage(frameBuffer, 0, frameBuffer.length);

                        for (i = 0; i < paletteLenFromFile + 4; ++i) {
                            spriteData[41 + i] = m_abPaletteB[i];
                        }
                    }
                }
            } catch (Exception e) {
                GameScreen.logDebug("Error on loading at objectId " + m_iObjectType + " and frame " + frame + " the message is: " + e.toString() + "  total frames=" + m_nFrames);
                // A failed frame is left null, and drawFrame skips null frames.
                m_aImageFrame[frame] = null;
            }
        }
        // After this, getFrameBuffer returns null. The returned arrays hold each frame's built
        // image bytes, with null for zero-sized frames.
        frameBuffers = null;
        spriteData = null;
        return objectData;
    }

    final void drawFrame(Graphics g, int objIdx, int x, int y, int flags) {
        // objIdx is a byte offset into frameInfo and a multiple of 6, so dividing by 6 gives the
        // frame number.
        Image currentFrame = m_aImageFrame[objIdx / 6];
        if (paletteMode == 1 && m_iObjectType == 1) {
            currentFrame = m_aImageFrameAddOnPaletteSwap[objIdx / 6];
        }
        if (currentFrame == null) {
            return;
        }
        int width = frameInfo[objIdx + 0] & 255;
        int height = frameInfo[objIdx + 1] & 255;
        // Bit 24 draws the frame mirrored. Each pass clips to one screen column and offsets the
        // image so that image column width-1-col lands there; for example, col 0 shows the image's
        // last column. The x anchor is mirrored too.
        if ((flags & 16777216) != 0) {
            int startX = x - (width - frameInfo[objIdx + 2]);
            int startY = y - frameInfo[objIdx + 3];
            for (int col = 0; col < width; ++col) {
                // The clip is reset for every column because clipRect only narrows the current
                // clip.
                if (g != GameScreen.offscreenGraphics) {
                    g.setClip(4, 26, 120, 100);
                } else {
                    g.setClip(0, 0, 128, 88);
                }
                g.clipRect(startX + col, startY, 1, height + 1);
                g.drawImage(currentFrame, (startX + col * 2) - width + 1, startY + 1, Graphics.TOP | Graphics.LEFT);
            }
            // Resets the clip after mirroring. For the offscreen target this is 140x120, not the
            // 128x88 used while drawing.
            if (g != GameScreen.offscreenGraphics) {
                g.setClip(4, 26, 120, 100);
            } else {
                g.setClip(0, 0, 140, 120);
            }
            return;
        }
        // Unmirrored drawing leaves the offscreen target's clip untouched.
        if (g != GameScreen.offscreenGraphics) {
            g.setClip(4, 26, 120, 100);
        }
        g.drawImage(currentFrame, x - frameInfo[objIdx + 2], (y - frameInfo[objIdx + 3]) + 1, 0);
    }

    static final Sprite getInstance(int i) {
        // Returns null for any index outside 0 to 17.
        if (i >= 0 && i < 18) {
            return instances[i];
        }
        return null;
    }

    // Builds a PNG image for one frame from the shared header and the frame's 4-bit pixel data
    private byte[] getFrameBuffer(int frameId) {
        byte[] completeFrame;
        // Returns null once load has released its buffers, and also for frames with zero width or
        // height.
        if (spriteData == null) {
            return null;
        }
        if (frameBuffers == null) {
            return null;
        }
        int width = frameInfo[(frameId * 6) + 0] & 255;
        int height = frameInfo[(frameId * 6) + 1] & 255;
        if (width <= 0 || height <= 0) {
            return null;
        }
        int arraySize = ((width + 1) * height);
        int endData = arraySize + 11;
        int firstFrameOffset = frameBuffers[0];
        int currentFrameOffset = frameBuffers[frameId];
        // Sized for the shared header, the length-prefixed data block with arraySize pixel bytes,
        // and the 12 bytes copied from iendChunk.
        completeFrame = new byte[firstFrameOffset + endData + 12 + 12];
        System.arraycopy(spriteData, 0, completeFrame, 0, firstFrameOffset);
        // Writes width and height as big-endian 32-bit values into header bytes 16 to 23. Only the
        // low byte is set, which is enough because both values come from single bytes.
        completeFrame[16] = 0;
        completeFrame[17] = 0;
        completeFrame[18] = 0;
        completeFrame[19] = (byte) width;
        completeFrame[20] = 0;
        completeFrame[21] = 0;
        completeFrame[22] = 0;
        completeFrame[23] = (byte) height;
        // The first four bytes of the frame's record replace header bytes 29 to 32.
        completeFrame[29] = spriteData[currentFrameOffset + 0];
        completeFrame[30] = spriteData[currentFrameOffset + 1];
        completeFrame[31] = spriteData[currentFrameOffset + 2];
        completeFrame[32] = spriteData[currentFrameOffset + 3];
        // endData is written big-endian at the start of the data block, followed by the seven
        // bytes of idatChunk.
        completeFrame[firstFrameOffset + 0] = (byte) ((endData & -16777216) >> 24);
        completeFrame[firstFrameOffset + 1] = (byte) ((endData & 16711680) >> 16);
        completeFrame[firstFrameOffset + 2] = (byte) ((endData & 65280) >> 8);
        completeFrame[firstFrameOffset + 3] = (byte) (endData & 255);
        System.arraycopy(idatChunk, 0, completeFrame, firstFrameOffset + 4, 7);
        // Writes arraySize as two bytes, low byte first, then their ones' complements.
        completeFrame[firstFrameOffset + 11] = (byte) (arraySize & 255);
        completeFrame[firstFrameOffset + 12] = (byte) ((arraySize & 65280) >> 8);
        completeFrame[firstFrameOffset + 13] = (byte) (arraySize & 255 ^ 255);
        completeFrame[firstFrameOffset + 14] = (byte) ((arraySize & 65280 ^ 65535) >> 8);
        if ((arraySize & 1) != 0) {
            arraySize++;
        }
        int arrayIdx = firstFrameOffset + 15;
        // Each packed byte holds two 4-bit values, high nibble first, and each value becomes a
        // full byte.
        for (int pos = currentFrameOffset + 12; pos < currentFrameOffset + 12 + (arraySize >> 1); ++pos) {
            completeFrame[arrayIdx++] = (byte) ((spriteData[pos] & 240) >> 4);
            completeFrame[arrayIdx++] = (byte) (spriteData[pos] & 15);
        }
        // The remaining 8 bytes of the frame's record follow the pixel bytes. When arraySize was
        // rounded up, this copy overwrites the extra unpacked value.
        System.arraycopy(spriteData, currentFrameOffset + 4, completeFrame, (firstFrameOffset + endData) + 8 - 4, 8);
        System.arraycopy(iendChunk, 0, completeFrame, firstFrameOffset + endData + 12, 12);
        return completeFrame;
    }
}
