/*
 * Runs a game screen. A timer thread calls updateState to turn the pressed key into menu, help or
 * play actions, then repaints, and paint draws whichever screen screenState selects. Text is
 * stored as glyph-index bytes, where 255 is a space and 254 starts an escape followed by a code
 * letter. It goes through splitLines and paginate before drawText draws one page. A group of PNG
 * helpers builds, rebuilds, mirrors and blits uncompressed indexed PNG bytes and rewrites their
 * CRC-32 and Adler-32 checksums. Progress lives in static fields and ByteChunks.buffer, and
 * saveGame and loadSave copy it to and from one record-store record in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so the class acts as a single screen. The constructor must finish before
 * the thread starts, because updateState and paint read the key codes, font, menu text and menu
 * groups it loads.
 */
public final class CrocCanvas extends Canvas implements Runnable {

    private static String buildTag = "build 70";
    private Thread thread = null;
    /**
     * Time taken at the end of the last frame's sleep; run subtracts it from the current time to
     * size the next sleep.
     */
    private static long lastFrameTime;
    /**
     * The fixed PNG pieces are read once by readPngParts and reused by every readPng call; the
     * static block sets their sizes.
     */
    private static final byte[] pngSignature;
    /**
     * Variable-length block placed at offset 33 of every rebuilt PNG; readPngParts sizes it to the
     * stored length plus 13.
     */
    private static byte[] paletteChunks;
    private static final byte[] endChunk;
    private static final byte[] headerChunk;
    private static final byte[] dataChunkType;
    /**
     * CRC-32 lookup table with one entry per byte value. crcTableReady lets writeCrc build it on
     * first use if the constructor has not done so yet.
     */
    private static int[] crcTable;
    private static boolean crcTableReady;
    /**
     * True only if the media Manager class could be loaded; sound is created only in that case, so
     * otherwise it stays null.
     */
    private static final boolean mediaSupported;
    private static MidiPlayer sound;
    /**
     * Device key codes read from /k.dat. A key's position in this array is the key index that
     * pressedKey and updateState work with.
     */
    private static int[] keyCodes;
    /**
     * Index of the last mapped key pressed, or -66 for none. Only a key release or clearKey resets
     * it, so a held movement key acts again on every frame.
     */
    private static int pressedKey;
    private static int fontHeight;
    /**
     * Width of a space in pixels: half of the spacing byte in the font file.
     */
    private static int spaceWidth;
    /**
     * Per-glyph image, advance width and vertical offset, all indexed by glyph index, which is
     * also the byte value stored in text data.
     */
    private static Image[] glyphImages;
    private static byte[] glyphWidths;
    private static byte[] glyphOffsets;
    /**
     * Sixteen buckets keyed by the low four bits of a character code. Each bucket holds flat pairs
     * of character code and glyph index; for example 'A' (65) lands in bucket 1.
     */
    private static int[][] glyphIndex;
    /**
     * Anchor bits that make drawString measure the string before drawing it.
     */
    private static int alignFlags;
    /**
     * Current horizontal mode of drawText. layoutText resets it to left, and a 'c' escape line
     * switches it to centered.
     */
    private static int alignMode;
    private static int wrapWidth;
    /**
     * Page height in pixels that paginate fills against; resetTextHeight can overwrite it with the
     * measured text height.
     */
    private static int textLimit;
    private static int textHeight;
    /**
     * Line boundaries from splitLines. Line i covers bytes lineOffsets[i] up to lineOffsets[i +
     * 1], so the array has one more entry than there are lines.
     */
    private static short[] lineOffsets;
    private static int pageIndex;
    /**
     * First line index of each following page, closed by an entry equal to the line count;
     * pageCount is the index of the last page.
     */
    private static int[] pageBreaks;
    private static int pageCount;
    private static int noneValue;
    private static CrocA app;
    private static boolean stopRequested;
    private static Image logoImage;
    private static Image titleImage;
    private static Image iconImage;
    private static Image bonusImage;
    private static Image hudImage;
    /**
     * Slot 0 holds the arrow as stored, and slot 1 holds a horizontally mirrored copy made by
     * mirrorImage.
     */
    private static final Image[] menuImages;
    private static Image cursorImage;
    private static int menuGroup;
    private static int menuIndex;
    /**
     * Counts from 3 down to 0 after a menu key press; paint draws the selected item's offset
     * copies only once it drops below 3.
     */
    private static int blinkTimer;
    /**
     * Menu groups as arrays of text ids into textOffsets; menuIndex selects a position within the
     * group chosen by menuGroup.
     */
    private static final byte[][] menuItems;
    /**
     * Glyph-index bytes of the menu strings; text i runs from textOffsets[i] to textOffsets[i +
     * 1].
     */
    public static byte[] textData;
    public static short[] textOffsets;
    /**
     * Episode help text in the same format. Entries from level - 1 give level intros, and entries
     * from index 9 on are help pages.
     */
    public static byte[] helpData;
    public static short[] helpOffsets;
    private static int zeroGlyph;
    private static String language;
    private static boolean languageChosen;
    /**
     * For each help item, one past its last help entry. Item k's entries run from menuLinks[k - 1]
     * to menuLinks[k] - 1, and entry e is helpData text 9 + e.
     */
    public static byte[] menuLinks;
    private static int selectedItem;
    /**
     * Shared per-screen timer: a wobble phase 0..7 on screens 9, 10 and 12, an intro countdown on
     * screen 1, and an arrow countdown in play, where -1 means no prompt.
     */
    private static int animTimer;
    private static final Image[] iconSprites;
    private static boolean soundOn;
    private static boolean tutorialDone;
    private static boolean saveReady;
    /**
     * Best score per level with 9 slots per episode, indexed by level + 9 * (episode - 1).
     */
    private static byte[] levelScores;
    private static Mover currentActor;
    public static int episode;
    public static int level;
    public static int lastLevel;
    /**
     * Current screen, which selects both the input handling in updateState and the drawing in
     * paint.
     */
    private static int screenState;
    /**
     * Screen to return to when the help screen (8) closes, and the state saved by loadSave around
     * startLevel.
     */
    private static int previousState;
    private static int levelCount;
    private static int levelTotal;
    /**
     * Set to force a redraw: it asks for the level to be redrawn behind some screens, and for a
     * repaint on screens that otherwise stay still.
     */
    private static boolean repaintNeeded;


    /**
     * The leading int is a byte count, so it is divided by 4: a count of 80 yields 20 ints.
     */
    private static final int[] readIntArray(DataInputStream inputstream) throws IOException {
        int[] values = new int[inputstream.readInt() >> 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = inputstream.readInt();
        }
        return values;
    }

    /**
     * Reads an int length followed by exactly that many bytes; readFully throws if the stream ends
     * early.
     */
    static final byte[] readByteArray(DataInputStream inputstream) throws IOException {
        byte[] data = new byte[inputstream.readInt()];
        inputstream.readFully(data);
        return data;
    }

    /**
     * Reads a length-prefixed block of image file bytes and decodes it into an Image.
     */
    private static final Image readImage(DataInputStream inputstream) throws IOException {
        byte[] data = readByteArray(inputstream);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Reads the shared parts that readPng later puts around each image body. paletteChunks gets 13
     * extra bytes over its stored length, presumably for the length, type and CRC framing around
     * its data. The call order here must match the order of the stream.
     */
    public static final void readPngParts(DataInputStream inputstream) throws IOException {
        inputstream.readFully(pngSignature);
        inputstream.readFully(headerChunk);
        inputstream.readFully(dataChunkType);
        // The length is read unsigned, so stored values up to 65535 are allowed before the 13
        // bytes are added.
        paletteChunks = new byte[13 + (inputstream.readShort() & 0xffff)];
        inputstream.readFully(paletteChunks);
        inputstream.readFully(endChunk);
    }

    /**
     * Rebuilds a full PNG from a compact record: a 2-byte body length, the body bytes, then the
     * low two bytes of width and of height. The fixed blocks come from readPngParts, which
     * must run first.
     */
    public static final byte[] readPng(DataInputStream inputstream) throws IOException {
        // Unsigned 16-bit body length, so the data chunk's two high length bytes stay zero.
        int length = inputstream.readShort() & 0xffff;
        // Layout: 33 bytes (8 signature + 25 for a chunk with 13 data bytes), then paletteChunks,
        // then a 12 + length data chunk (length, type, body, CRC), then the 12-byte trailer.
        byte[] png = new byte[33 + paletteChunks.length + length + 12 + 12];
        // Skips the 4-byte length field of the data chunk; its type goes next and the body after
        // it. With 20 bytes in paletteChunks and length 100, the array is 177 bytes: type at
        // 57..60, body at 61..160, CRC at 161..164 and trailer at 165..176.
        int pos = 33 + paletteChunks.length + 4;
        System.arraycopy(dataChunkType, 0, png, pos, 4);
        pos += 4;
        int total = 0;
        int read;
        // read may return fewer bytes than requested, so the loop repeats until the whole body is
        // in or the stream reports its end.
        do {
            read = inputstream.read(png, pos, length - total);
            total += read;
            pos += read;
        } while (total < length && read >= 0);
        System.arraycopy(pngSignature, 0, png, 0, 8);
        // Offset 11 is the last byte of the first chunk's length field; bytes 8 to 10 stay zero.
        pos = 8;
        pos += 3;
        // headerChunk fills bytes 11..25. The width and height bytes written next overwrite parts
        // of it, so this copy must come before them.
        System.arraycopy(headerChunk, 0, png, pos, 15);
        // Width and height are 4-byte big-endian fields at 16 and 20. Only their low two bytes, at
        // 18..19 and 22..23, come from the stream, so images larger than 65535 in either direction
        // can't be described.
        pos = 8;
        pos += 10;
        png[pos++] = inputstream.readByte();
        png[pos++] = inputstream.readByte();
        pos += 2;
        png[pos++] = inputstream.readByte();
        png[pos++] = inputstream.readByte();
        // The CRC covers the type and the 13 data bytes (offsets 12..28) and is written to 29..32,
        // just before the block copied at 33.
        writeCrc(png, 12, 17);
        pos = 33;
        System.arraycopy(paletteChunks, 0, png, pos, paletteChunks.length);
        pos += paletteChunks.length;
        // Skips the two high bytes of the data chunk's length; the low two are written next.
        pos += 2;
        png[pos++] = (byte) (length >> 8);
        png[pos++] = (byte) length;
        // pos is now the type offset, so the CRC covers the type and the body and lands right
        // after the body.
        writeCrc(png, pos, length + 4);
        // The 12-byte trailer starts right after that CRC, at type offset + 8 + length.
        System.arraycopy(endChunk, 0, png, pos + (8 + length), 12);
        return png;
    }

    /**
     * Flips a copy, so the caller's bytes stay unchanged and can still make the unmirrored image,
     * as loadSave does with the arrow.
     */
    public static final Image mirrorImage(byte[] data) {
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, copy.length);
        mirrorPng(copy);
        return Image.createImage(copy, 0, copy.length);
    }

    // Mirrors the rows of an uncompressed indexed PNG horizontally and rewrites its checksums.
    private static final void mirrorPng(byte[] png) {
        // Finds the chunk whose first 8 data bytes are read as big-endian width and height.
        int pos = findChunk(png, 1229472850, 8);
        pos += 8;
        int width = (png[pos] & 0xff) << 24;
        width += (png[pos + 1] & 0xff) << 16;
        width += (png[pos + 2] & 0xff) << 8;
        width += (png[pos + 3] & 0xff);
        pos += 4;
        int height = (png[pos] & 0xff) << 24;
        height += (png[pos + 1] & 0xff) << 16;
        height += (png[pos + 2] & 0xff) << 8;
        height += (png[pos + 3] & 0xff);
        // Pixel rows start 15 bytes into the data chunk: 8 for length and type, then 7 bytes of
        // stream and stored-block header in the layout buildPng writes. The code assumes a single
        // stored block.
        pos = findChunk(png, 1229209940, 8);
        pos += 4;
        pos += 4;
        pos += 7;
        // left is the first pixel of row 0, past the row's filter byte; right is the last pixel of
        // that row.
        int left = pos + 1;
        int right = (left + width) - 1;
        int stride = width + 1;
        int columnSize = stride * height;
        // Swaps one column pair through every row, then steps back up to row 0 and one column
        // inward. For width 5, pairs (0,4) and (1,3) are swapped and column 2 stays put.
        for (int column = width >> 1; --column >= 0; ) {
            for (int row = height; --row >= 0; ) {
                byte swap = png[left];
                png[left] = png[right];
                png[right] = swap;
                left += stride;
                right += stride;
            }

            // Walking height rows moved both indexes by stride * height, which these lines undo
            // before the next column pair.
            left -= columnSize;
            right -= columnSize;
            left++;
            right--;
        }

        // The stored bytes are the chunk data minus the 7 header bytes and the 4 checksum bytes at
        // its end. Their Adler-32 sum is rewritten because the pixel order changed.
        int dataLength = chunkLength(png, 1229209940, 8);
        dataLength -= 7;
        dataLength -= 4;
        writeAdler(png, pos, dataLength);
        // Back to the type field. The CRC spans the type, headers, pixel data and the new Adler
        // bytes, so it has to be written after writeAdler.
        pos -= 7;
        pos -= 4;
        writeCrc(png, pos, 11 + dataLength + 4);
    }

    /**
     * Copies the data of the first chunk with this type code found at or after offset; the copy
     * starts 8 bytes past the chunk start, after its length and type.
     */
    public static final byte[] extractChunk(byte[] png, int offset) {
        byte[] chunk = new byte[chunkLength(png, 1347179589, offset)];
        System.arraycopy(png, 8 + findChunk(png, 1347179589, offset), chunk, 0, chunk.length);
        return chunk;
    }

    /**
     * Copies a width × height block of 8-bit pixels from src into dst column by column, skipping
     * source bytes equal to 0. It then rewrites dst's Adler-32 and CRC. Both images must use the
     * single-stored-block layout buildPng writes.
     */
    public static final void blitPng(byte[] src, byte[] dst, int srcX, int srcY, int width, int height, int dstX, int dstY, int skew) {
        // Only the widths of the two images are read and heights are never checked, so the caller
        // must keep the block inside both images.
        int srcPos = (8 + findChunk(src, 1229472850, 8)) - 1;
        int srcWidth = (src[srcPos += 1] & 0xff) << 24;
        srcWidth += (src[srcPos += 1] & 0xff) << 16;
        srcWidth += (src[srcPos += 1] & 0xff) << 8;
        srcWidth += src[srcPos += 1] & 0xff;
        int dstPos = (8 + findChunk(dst, 1229472850, 8)) - 1;
        int dstWidth = (dst[dstPos += 1] & 0xff) << 24;
        dstWidth += (dst[dstPos += 1] & 0xff) << 16;
        dstWidth += (dst[dstPos += 1] & 0xff) << 8;
        dstWidth += dst[dstPos += 1] & 0xff;
        // The source start is the data chunk + 8, plus 7 header bytes, plus srcY full rows of
        // width + 1 bytes, plus srcX, plus 1 for the row's filter byte. For a 10-wide source and
        // (3, 2) that is chunk + 8 + 7 + 22 + 3 + 1 = chunk + 41.
        int from = 8;
        int srcStride = srcWidth + 1;
        from += findChunk(src, 1229209940, 8);
        from += 7;
        from += (srcWidth + 1) * srcY;
        from += srcX;
        from++;
        int dstChunk = findChunk(dst, 1229209940, 8);
        int dstLength = chunkLength(dst, 1229209940, 8);
        // The destination start is worked out the same way, using dst's width for the row stride.
        int to = 8;
        int dstStride = dstWidth + 1;
        to += findChunk(dst, 1229209940, 8);
        to += 7;
        to += (dstWidth + 1) * dstY;
        to += dstX;
        to++;
        // The column loop counts down. Each time the remaining count is even, the destination
        // drops skew more rows, and these shifts add up. With width 4 the shifts come before the
        // 2nd and 4th copied columns, so columns 2 and 3 end skew rows lower and column 4 ends 2 *
        // skew rows lower.
        for (int column = width; --column >= 0; ) {
            if (column % 2 == 0) {
                to += skew * dstStride;
            }
            for (int row = height; --row >= 0; ) {
                // Pixel value 0 is never copied, so it lets the destination show through.
                if (src[from] != 0) {
                    dst[to] = src[from];
                }
                from += srcStride;
                to += dstStride;
            }

            from += 1 - height * srcStride;
            to += 1 - height * dstStride;
        }

        // The Adler sum is written before the CRC, because the CRC covers the Adler bytes at the
        // end of the chunk data.
        writeAdler(dst, 8 + findChunk(dst, 1229209940, 8) + 7, dstLength - 7 - 4);
        // dstChunk + 4 is the type field, so the CRC spans the type plus dstLength data bytes.
        writeCrc(dst, dstChunk + 8 - 4, dstLength + 4);
    }

    // Builds an empty 8-bit indexed PNG with stored (uncompressed) image data.
    public static final byte[] buildPng(int width, int height, byte[] palette, int transparent) {
        // The size adds up 41 bytes of signature, header chunk and palette length and type; the
        // palette and its CRC; the data chunk length and type; 7 header bytes; one filter byte
        // plus width pixels per row; the Adler sum and CRC; and the 12-byte end chunk. For 10 × 10
        // with a 48-byte palette this is 238 bytes.
        byte[] png = new byte[41 + palette.length + 4 + 8 + 7 + (width + 1) * height + 4 + 4 + 8 + 4];
        // An extra chunk with one data byte takes 13 more bytes: 4 for length, 4 for type, 1 for
        // data and 4 for the CRC.
        if (transparent >= 0) {
            png = new byte[13 + png.length];
        }
        png[0] = -119;
        png[1] = 80;
        png[2] = 78;
        png[3] = 71;
        png[4] = 13;
        png[5] = 10;
        png[6] = 26;
        png[7] = 10;
        // Header chunk: length 13 in bytes 8..11 (only the low byte is nonzero), type at 12..15,
        // then width and height big-endian at 16..23.
        png[11] = 13;
        png[12] = 73;
        png[13] = 72;
        png[14] = 68;
        png[15] = 82;
        png[16] = (byte) (width >> 24);
        png[17] = (byte) (width >> 16);
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[20] = (byte) (height >> 24);
        png[21] = (byte) (height >> 16);
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        // Bit depth 8 and the PNG standard's palette color type. Bytes 26..28 stay zero, which
        // selects default compression and filtering and no interlace.
        png[24] = 8;
        png[25] = 3;
        // CRC over bytes 12..28, written into 29..32.
        writeCrc(png, 12, 17);
        // The palette chunk starts at 33. Its length fits in the two bytes at 35..36, and its data
        // begins at 41.
        png[35] = (byte) (palette.length >> 8);
        png[36] = (byte) palette.length;
        png[37] = 80;
        png[38] = 76;
        png[39] = 84;
        png[40] = 69;
        System.arraycopy(palette, 0, png, 41, palette.length);
        writeCrc(png, 37, palette.length + 4);
        // pos skips the palette data and its 4-byte CRC.
        int pos = 45 + palette.length;
        // The extra chunk has length 1 (at pos + 3), its one data byte is the low byte of
        // transparent, and its CRC covers its type and data.
        if (transparent >= 0) {
            png[pos + 3] = 1;
            png[pos + 4] = 116;
            png[pos + 5] = 82;
            png[pos + 6] = 78;
            png[pos + 7] = 83;
            png[pos + 8] = (byte) transparent;
            writeCrc(png, pos + 4, 5);
            pos += 13;
        }
        // One filter byte per row plus width pixels. All are left zero, so every row uses no
        // filter and every pixel is palette index 0.
        int dataSize = (width + 1) * height;
        // The data chunk length is 7 header bytes plus the pixel data plus the 4-byte Adler sum.
        png[pos++] = (byte) ((7 + dataSize + 4) >> 24);
        png[pos++] = (byte) ((7 + dataSize + 4) >> 16);
        png[pos++] = (byte) ((7 + dataSize + 4) >> 8);
        png[pos++] = (byte) (7 + dataSize + 4);
        png[pos++] = 73;
        png[pos++] = 68;
        png[pos++] = 65;
        png[pos++] = 84;
        // A two-byte zlib header, then a deflate stored block flagged final (1) with its length
        // and one's-complement length, little-endian. dataSize must therefore stay at or below
        // 65535; 10 × 10 gives 110.
        png[pos++] = 120;
        png[pos++] = -38;
        png[pos++] = 1;
        png[pos++] = (byte) dataSize;
        png[pos++] = (byte) (dataSize >> 8);
        png[pos++] = (byte) (0xffff - dataSize);
        png[pos++] = (byte) ((0xffff - dataSize) >> 8);
        // The Adler sum and the data chunk's CRC are not computed here; mirrorPng and blitPng
        // rewrite both after changing pixels.
        pos += dataSize;
        pos += 4;
        pos += 4;
        // End chunk: zero length at pos..pos+3, its type after that, then a CRC over the type
        // alone.
        png[pos + 4] = 73;
        png[pos + 5] = 69;
        png[pos + 6] = 78;
        png[pos + 7] = 68;
        writeCrc(png, pos + 4, 4);

        return png;
    }

    // Returns the offset of the first chunk of the given type at or after pos, or -1.
    private static final int findChunk(byte[] png, int type, int pos) {
        // Each step jumps 12 + length bytes. Starting from offset 8, a header chunk with 13 data
        // bytes leads to 33, matching the fixed layout of buildPng and readPng.
        boolean found = false;
        do {
            int length = (png[pos] & 0xff) << 24;
            length += (png[pos + 1] & 0xff) << 16;
            length += (png[pos + 2] & 0xff) << 8;
            length += png[pos + 3] & 0xff;
            int chunkType = (png[pos + 4] & 0xff) << 24;
            chunkType += (png[pos + 5] & 0xff) << 16;
            chunkType += (png[pos + 6] & 0xff) << 8;
            chunkType += png[pos + 7] & 0xff;
            if (chunkType == type) {
                found = true;
            } else {
                pos += 8;
                pos += length;
                pos += 4;
            }
        } while (!found && pos < png.length);
        // If the walk passes the end of the array without a match, the result is -1.
        if (pos < png.length) {
            return pos;
        } else {
            return -1;
        }
    }

    // Returns the data length of the first chunk of the given type at or after pos, or -1.
    private static final int chunkLength(byte[] png, int type, int pos) {
        boolean found = false;
        int length;
        do {
            length = (png[pos] & 0xff) << 24;
            length += (png[pos + 1] & 0xff) << 16;
            length += (png[pos + 2] & 0xff) << 8;
            length += png[pos + 3] & 0xff;
            int chunkType = (png[pos + 4] & 0xff) << 24;
            chunkType += (png[pos + 5] & 0xff) << 16;
            chunkType += (png[pos + 6] & 0xff) << 8;
            chunkType += png[pos + 7] & 0xff;
            if (chunkType == type) {
                found = true;
            } else {
                pos += 8;
                pos += length;
                pos += 4;
            }
        } while (!found && pos < png.length);
        // The length returned is the one read at the matching chunk; -1 if the walk ran off the
        // end.
        if (pos < png.length) {
            return length;
        } else {
            return -1;
        }
    }

    /**
     * Fills the standard reflected CRC-32 table (polynomial 0xEDB88320). Each entry is its byte
     * value shifted right 8 times, XORed with the polynomial whenever a 1 bit falls out.
     */
    private static final void buildCrcTable() {
        for (int i = 256; --i >= 0; ) {
            long value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1L) != 0L) {
                    value = 0xedb88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }

            crcTable[i] = (int) value;
        }

        crcTableReady = true;
    }

    /**
     * Standard CRC-32 of data[offset .. offset + length - 1], stored big-endian in the next 4
     * bytes, so the array needs 4 bytes of room after the range. The table is built lazily if
     * needed.
     */
    private static final void writeCrc(byte[] data, int offset, int length) {
        long crc = 0xffffffffL;
        if (!crcTableReady) {
            buildCrcTable();
        }
        for (int k = 0; k < length; k++) {
            // Table step: the low byte of crc XOR the next data byte picks an entry, which is
            // XORed with crc shifted right by 8.
            crc = (crcTable[(int) ((crc ^ (data[offset + k] & 0xff)) & 255L)] & 0xffffffffL) ^ crc >> 8;
        }

        crc ^= 0xffffffffL;
        data[offset + length] = (byte) (crc >> 24);
        data[offset + length + 1] = (byte) (crc >> 16);
        data[offset + length + 2] = (byte) (crc >> 8);
        data[offset + length + 3] = (byte) crc;
    }

    /**
     * Adler-32 of the range, the checksum that ends a zlib stream, written big-endian right after
     * it. Reducing both sums mod 65521 on every byte keeps them below 2^16, so the int never
     * overflows; an empty range gives 1.
     */
    private static final void writeAdler(byte[] data, int offset, int length) {
        int sumA = 1;
        int sumB = 0;
        for (int k = 0; k < length; k++) {
            sumA = (sumA + (data[offset + k] & 0xff)) % 65521;
            sumB = (sumB + sumA) % 65521;
        }

        int checksum = sumB << 16;
        checksum += sumA;
        data[offset + length] = (byte) (checksum >> 24);
        data[offset + length + 1] = (byte) (checksum >> 16);
        data[offset + length + 2] = (byte) (checksum >> 8);
        data[offset + length + 3] = (byte) checksum;
    }

    /**
     * Hands the stream to the player, which must consume exactly its own part, because loadSave
     * reads images from the same stream right afterwards.
     */
    private static void loadSounds(DataInputStream inputstream) {
        sound.load(inputstream);
    }

    /**
     * Any exception is swallowed, including the one raised when sound is null because media
     * support is missing.
     */
    private static final void playSound(int track, int loops) {
        try {
            sound.play(track, loops);
        } catch (Exception exception) {
        }
    }

    private static final void stopSounds() {
        if (mediaSupported) {
            sound.stopCurrent();
        }
    }

    /**
     * Linear search from the end, so with duplicate codes the higher index wins; -66 marks a key
     * that isn't in the table.
     */
    private static final int keyIndex(int keyCode) {
        for (int j = keyCodes.length; --j >= 0; ) {
            if (keyCode == keyCodes[j]) {
                return j;
            }
        }

        return -66;
    }

    /**
     * Unmapped keys are ignored. A mapped key replaces any key still held, so only one key is
     * tracked at a time.
     */
    public final void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        if (index != -66) {
            clearKey();
            pressedKey = index;
        }
    }

    /**
     * Releasing any mapped key clears pressedKey, even if it isn't the key that was recorded.
     */
    public final void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index == -66) {
            return;
        } else {
            pressedKey = -66;
            return;
        }
    }

    /**
     * Called after acting on a key so that one press isn't handled again on the next frame.
     */
    private static final void clearKey() {
        pressedKey = -66;
    }

    /**
     * Reads the font in this order: one ignored byte, a spacing byte (half becomes spaceWidth),
     * the line height, a UTF string of the characters in glyph order, then per-glyph widths,
     * per-glyph y offsets and length-prefixed image bytes. Any failure is silently ignored and
     * leaves the remaining font fields unset.
     */
    private static final void loadFont(String s) {
        try {
            DataInputStream datainputstream = new DataInputStream(new Object().getClass().getResourceAsStream(s));
            datainputstream.read();
            byte spacing = datainputstream.readByte();
            fontHeight = datainputstream.readByte();
            spaceWidth = spacing >> 1;
            char[] chars = datainputstream.readUTF().toCharArray();
            int count = chars.length;
            // The first pass counts characters per bucket, so each bucket array can be sized
            // exactly at two ints per character.
            int[] bucketSizes = new int[16];
            for (int k = 0; k < count; k++) {
                int bucket = chars[k] & 15;
                bucketSizes[bucket]++;
            }

            int l = 16;
            do {
                if (--l < 0) {
                    break;
                }
                // Buckets are allocated from 15 down to 0.
                glyphIndex[l] = new int[bucketSizes[l] << 1];
            } while (true);
            // The second pass fills each bucket with (character code, glyph index) pairs in glyph
            // order; filled holds the next free slot in each bucket.
            int[] filled = new int[16];
            for (int index = 0; index < count; index++) {
                char c = chars[index];
                int bucket = c & 15;
                int[] entries = glyphIndex[bucket];
                entries[filled[bucket]] = c;
                glyphIndex[bucket][filled[bucket] + 1] = index;
                filled[bucket] += 2;
            }

            glyphWidths = new byte[count];
            datainputstream.readFully(glyphWidths);
            glyphOffsets = new byte[count];
            datainputstream.readFully(glyphOffsets);
            glyphImages = new Image[count];
            for (int k = 0; k < count; k++) {
                byte[] data = new byte[datainputstream.readInt()];
                datainputstream.readFully(data);
                glyphImages[k] = Image.createImage(data, 0, data.length);
            }

            datainputstream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Wraps text[start..end) into lines no wider than maxWidth and returns the boundary array
     * lineOffsets holds. Entry 0 is start, each later entry ends one line and starts the next, and
     * the last one equals end. A line breaks after its last space when a glyph overflows, is cut
     * mid-word when it has no space, and always breaks at a 254 escape.
     */
    private static final short[] splitLines(byte[] text, int start, int end, int maxWidth) {
        short[] breaks = new short[10];
        int count = 0;
        int capacity = 10;
        int pos = start;
        int breakPos = 0;
        int lineStart = start;
        int wordWidth = 0;
        int lineWidth = 0;
        boolean breakNow = false;
        boolean forced = false;
        boolean done = false;
        do {
            char c;
            boolean noBreakPoint;
            if (done) {
                break;
            }
            // At the end of the range the last boundary is recorded as end + 1 and trimmed back by
            // one after the loop.
            if (pos == end) {
                breakPos = pos;
                done = true;
                // no entry for a line that would start past the end
                if (lineStart <= pos) {
                    breakNow = true;
                }
            } else if ((text[pos] & 0xff) == 254) {
                pos++;
                c = (char) text[pos];
                if (c == 'n') {
                    breakNow = true;
                    breakPos = pos;
                    lineStart = pos + 1;
                    wordWidth = 0;
                } else {
                    breakNow = true;
                    forced = true;
                    breakPos = pos;
                    lineStart = pos - 1;
                    wordWidth = 0;
                }
            } else if ((text[pos] & 0xff) == 255) {
                lineWidth += spaceWidth;
                breakPos = pos;
                wordWidth = 0;
            } else {
                // Text bytes are glyph indices, so the character is found by searching every
                // bucket for the index; a byte with no glyph is measured as a space. Each glyph
                // index sits in exactly one pair, so leaving only the inner loop is enough.
                c = ' ';
                for (int bucket = 16; --bucket >= 0; ) {
                    int[] entries = glyphIndex[bucket];
                    for (int e = entries.length - 2; e >= 0; e -= 2) {
                        if ((text[pos] & 0xff) == entries[e + 1]) {
                            c = (char) entries[e];
                            break;
                        }
                    }

                }

                wordWidth += charWidth(c) + 1;
                lineWidth += charWidth(c) + 1;
                // Example with 4-pixel glyphs (5 with the gap), spaceWidth 3 and maxWidth 20 on
                // "ab cd": 'b' reaches 10, the space 13 with breakPos 2, 'c' 18, and 'd' 23
                // overflows. Boundary 3 is added and the next line carries width 10. At the end 6
                // is added and trimmed to 5, giving [0, 3, 5].
                if (lineWidth > maxWidth) {
                    breakNow = true;
                }
            }
            if (breakNow) {
                // The array grows by 5 entries whenever it is full.
                if (count >= capacity) {
                    capacity += 5;
                    short[] grown = new short[capacity];
                    for (int j = breaks.length; --j >= 0; ) {
                        grown[j] = breaks[j];
                    }

                    breaks = grown;
                }
                // No space since the line began, so the cut is made at the current byte instead.
                noBreakPoint = breakPos <= lineStart;
                if (noBreakPoint) {
                    breakPos = pos;
                }
                // The first boundary recorded also stores the start of the first line in front of
                // it.
                if (count == 0) {
                    breaks[count] = (short) lineStart;
                    count++;
                }
                breaks[count] = (short) (breakPos + 1);
                // After a mid-word cut or a forced escape the next line starts at breakPos with
                // width 0; after a space it starts past the space and carries the partial word's
                // width.
                if (noBreakPoint || forced) {
                    lineStart = breakPos;
                    lineWidth = 0;
                } else {
                    lineStart = breakPos + 1;
                    lineWidth = wordWidth;
                }
                breakNow = false;
                forced = false;
                count++;
            }
            pos++;
        } while (true);
        short[] result = new short[count];
        for (int j = count; --j >= 0; ) {
            result[j] = breaks[j];
        }

        result[count - 1]--;
        return result;
    }

    /**
     * Turns glyph-index bytes back into characters so that String searches can be run on them; 255
     * becomes a space and bytes without a glyph are dropped.
     */
    private static final char[] decodeText(byte[] text, int start, int end) {
        StringBuffer buffer = new StringBuffer("");
        for (int pos = start; pos < end; pos++) {
            int code = text[pos] & 0xff;
            if (code == 255) {
                buffer.append(" ");
            } else {
                for (int bucket = 16; --bucket >= 0; ) {
                    int[] entries = glyphIndex[bucket];
                    for (int e = entries.length - 2; e >= 0; e -= 2) {
                        if (code == entries[e + 1]) {
                            buffer.append((char) entries[e]);
                            break;
                        }
                    }

                }

            }
        }

        return buffer.toString().toCharArray();
    }

    /**
     * Pixel width of a glyph-index range. Each glyph adds its width plus a 1-pixel gap, spaces add
     * spaceWidth and escape pairs add nothing; the final -1 drops the trailing gap. Glyphs of
     * width 4 and 5 give 5 + 6 - 1 = 10, and an empty range gives -1.
     */
    private static final int textWidth(byte[] text, int start, int end) {
        int width = 0;
        for (int pos = start; pos < end; pos++) {
            int code = text[pos] & 0xff;
            if (code == 255) {
                width += spaceWidth;
            } else if (code == 254) {
                pos++;
            } else {
                width += glyphWidths[code] + 1;
            }
        }

        return width - 1;
    }

    /**
     * Width of chars with a 1-pixel gap after each non-space character except the last. 'a' (4)
     * and 'b' (5) give 4 + 1 + 5 = 10, the same as textWidth gives for the same glyphs.
     */
    private static final int measureChars(char[] chars, int offset, int count) {
        int width = 0;
        for (int left = count; --left >= 0; offset++) {
            char c = chars[offset];
            width += charWidth(c);
            if (c != ' ' && left != 0) {
                width++;
            }
        }

        return width;
    }

    /**
     * Characters the font lacks measure 0, which matches drawString skipping them.
     */
    private static final int charWidth(char c) {
        if (c == ' ') {
            return spaceWidth;
        }
        int glyph = glyphIndexOf(c);
        if (glyph == -1) {
            return 0;
        } else {
            return glyphWidths[glyph];
        }
    }

    /**
     * Looks only in the bucket for code's low four bits; returns -1 when the font lacks the
     * character.
     */
    private static final int glyphIndexOf(int code) {
        int glyph = -1;
        int[] entries = glyphIndex[code & 15];
        for (int k = entries.length - 2; k >= 0; k -= 2) {
            if (entries[k] == code) {
                glyph = entries[k + 1];
                break;
            }
        }

        return glyph;
    }

    /**
     * Draws glyph-index text. The color argument is not used: glyph images carry their own
     * colors.
     */
    private static final void drawLine(Graphics graphics, byte[] text, int start, int end, int x, int y, int color) {
        // Escape pairs are skipped without drawing anything; drawText handles them a whole line at
        // a time.
        for (int pos = start; pos < end; pos++) {
            int code = text[pos] & 0xff;
            if (code == 255) {
                x += spaceWidth;
            } else if (code == 254) {
                pos++;
            } else {
                graphics.drawImage(glyphImages[code], x, y + glyphOffsets[code], Graphics.TOP | Graphics.LEFT);
                x += glyphWidths[code] + 1;
            }
        }

    }

    /**
     * Draws one glyph by index; 255 draws nothing. paint passes zeroGlyph minus a counter, so the
     * glyph is picked by its offset from the '0' glyph.
     */
    private static final void drawGlyph(Graphics graphics, int glyph, int x, int y, int color) {
        if (glyph == 255) {
            return;
        } else {
            graphics.drawImage(glyphImages[glyph], x, y + glyphOffsets[glyph], Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    /**
     * Draws a char array rather than glyph bytes. Alignment applies only when the anchor has the
     * right, horizontal-center, bottom or vertical-center bit: with HCENTER at x 88, a 30-pixel
     * string starts at 73. Characters missing from the font are skipped without moving x.
     */
    private static final void drawString(Graphics graphics, char[] chars, int x, int y, int anchor, int color) {
        if ((anchor & alignFlags) > 0) {
            int width = measureChars(chars, 0, chars.length);
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= width;
            } else if ((anchor & Graphics.HCENTER) > 0) {
                x -= width >> 1;
            }
            if ((anchor & Graphics.BOTTOM) > 0) {
                y -= fontHeight;
            } else if ((anchor & Graphics.VCENTER) > 0) {
                y -= fontHeight >> 1;
            }
        }
        for (int k = 0; k < chars.length; k++) {
            char c = chars[k];
            if (c == ' ') {
                x += spaceWidth;
            } else {
                int glyph = glyphIndexOf(c);
                if (glyph == -1) {
                    continue;
                }
                int width = glyphWidths[glyph];
                graphics.drawImage(glyphImages[glyph], x, y + glyphOffsets[glyph], Graphics.TOP | Graphics.LEFT);
                x += width + 1;
            }
        }

    }

    /**
     * Lays out a text range to fit width pixels, and pages it by height pixels. It resets to page
     * 0 and left alignment.
     */
    private static final void layoutText(byte[] text, int start, int end, int width, int height) {
        pageIndex = 0;
        alignMode = Graphics.TOP | Graphics.LEFT;
        wrapWidth = width;
        textLimit = height;
        // Paging reads lineOffsets, so splitLines must run before paginate.
        lineOffsets = splitLines(text, start, end, wrapWidth);
        paginate(text);
    }

    /**
     * Sets the page height to the textHeight paginate measured and returns it; callers use it
     * after layoutText to size a box around the text.
     */
    private static final int resetTextHeight() {
        return textLimit = textHeight;
    }

    /**
     * Draws only the lines of page pageIndex. Lines of earlier pages are still walked so that a
     * 'c' escape switches to centered before the shown page.
     */
    private static final void drawText(Graphics graphics, byte[] text, int x, int y) {
        int line = 0;
        int page = 0;
        do {
            // pageBreaks[page] is the first line of the next page. Its closing entry equals the
            // line count, so with pageIndex at most pageCount the loop stops before
            // lineOffsets[line + 1] runs past the array.
            if (line == pageBreaks[page]) {
                page++;
                if (page > pageIndex) {
                    break;
                }
            }
            short start = lineOffsets[line];
            short end = lineOffsets[line + 1];
            // A line that starts with an escape draws nothing: 'n' only moves y down one line, and
            // 'c' turns centering on for the rest of this call.
            if ((text[start] & 0xff) == 254) {
                char code = (char) text[start + 1];
                if (code == 'n') {
                    y += fontHeight;
                } else if (code == 'c') {
                    alignMode = Graphics.HCENTER;
                }
            } else if (page == pageIndex) {
                if (alignMode == Graphics.HCENTER) {
                    // Centered lines are placed around the middle of wrapWidth, plus 2 pixels.
                    drawLine(graphics, text, start, end, (x + (wrapWidth >> 1)) - (textWidth(text, start, end) >> 1) + 2, y, 0xffff00);
                } else {
                    drawLine(graphics, text, start, end, x, y, 0xffff00);
                }
                y += fontHeight;
            }
            line++;
        } while (true);
    }

    /**
     * Splits lines into pages of at most textLimit pixels. Plain lines take fontHeight and start a
     * new page when they don't fit; 'n' escape lines add fontHeight without a fit check, and other
     * escape lines take no height. For example, textLimit 38 and fontHeight 12 fit three lines
     * (36), so the fourth starts page 1 and pageBreaks[0] = 3.
     */
    private static final void paginate(byte[] text) {
        int lastLine = lineOffsets.length - 1;
        // Room for 24 breaks plus the closing entry, so a text can span at most 25 pages.
        pageBreaks = new int[25];
        boolean pageFull = false;
        int breaks = 0;
        int height = 0;
        textHeight = 0;
        for (int line = 0; line < lastLine; line++) {
            short start = lineOffsets[line];
            short end = lineOffsets[line + 1];
            char c = '\0';
            if (end - start > 0 && (text[start] & 0xff) == 254) {
                c = (char) text[start + 1];
            }
            int lineHeight = 0;
            if (c == 0) {
                lineHeight = fontHeight;
                if (lineHeight + height > textLimit) {
                    pageFull = true;
                }
                height += lineHeight;
            } else if (c == 'n') {
                height += fontHeight;
            }
            // textHeight ends up as the height of the tallest page.
            if ((pageFull || line == lastLine - 1) && height > textHeight) {
                textHeight = height;
            }
            if (pageFull) {
                pageBreaks[breaks++] = line;
                height = lineHeight;
                pageFull = false;
            }
        }

        // pageCount is the index of the last page, not the number of pages. The closing entry
        // lastLine is what lets drawText stop.
        pageCount = breaks;
        pageBreaks[breaks] = lastLine;
    }

    /**
     * Loads the menu strings for the current language from /<language>/m.dat: an int byte count
     * and the glyph-index bytes, then an int entry count and that many shorts. On any failure it
     * returns silently, and fields already replaced keep their new values.
     */
    private static final void loadMenuText() {
        try {
            DataInputStream datainputstream = new DataInputStream((new Object()).getClass().getResourceAsStream("/" + language + "/m.dat"));
            textData = new byte[datainputstream.readInt()];
            datainputstream.readFully(textData);
            textOffsets = new short[datainputstream.readInt()];
            for (int i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = datainputstream.readShort();
            }

            datainputstream.close();
            datainputstream = null;
            System.gc();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Writes progress to record 1 of the croc_data store: episode, buffer bytes 13 to 16 and 200,
     * the sound flag, the 18 scores from index 17 down to 0, then buffer[220] down to buffer[203].
     * loadSave reads in the same order, so both must change together. It does nothing until
     * loadSave sets saveReady, and it returns whether the write succeeded.
     */
    public static final boolean saveGame() {
        if (!saveReady) {
            return false;
        }
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("croc_data", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(episode);
            dataoutputstream.writeByte(ByteChunks.buffer[13]);
            dataoutputstream.writeByte(ByteChunks.buffer[14]);
            dataoutputstream.writeByte(ByteChunks.buffer[15]);
            dataoutputstream.writeByte(ByteChunks.buffer[16]);
            dataoutputstream.writeByte(ByteChunks.buffer[200]);
            dataoutputstream.writeBoolean(soundOn);
            for (int i = levelScores.length; --i >= 0; ) {
                dataoutputstream.writeByte(levelScores[i]);
            }

            for (int j = 18; --j >= 0; ) {
                dataoutputstream.writeByte(ByteChunks.buffer[203 + j]);
            }

            byte[] record = bytearrayoutputstream.toByteArray();
            // A new store is empty, and the first record added to it gets id 1, which later calls
            // then overwrite.
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(record, 0, record.length);
            } else {
                recordstore.setRecord(1, record, 0, record.length);
            }
            recordstore.closeRecordStore();
            dataoutputstream.close();
            dataoutputstream = null;
            bytearrayoutputstream.close();
            bytearrayoutputstream = null;
            return true;
        } catch (Exception exception) {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                    recordstore = null;
                }
            } catch (Exception exception2) {
            }
            return false;
        }
    }

    /**
     * Loads the episode's help text from /<language>/h<episode>.dat and its level data from
     * /g<episode>.dat, then selects that episode's tile, attribute, flag and extra sets. episode
     * is used as the index episode - 1, so it must be 1 or 2 here. Failures are swallowed.
     */
    private static final void loadLevelData() {
        try {
            // Drops the previous help text before the new array is allocated, which lowers peak
            // memory.
            helpData = null;
            System.gc();
            DataInputStream datainputstream = new DataInputStream((new Object()).getClass().getResourceAsStream("/" + language + "/h" + episode + ".dat"));
            helpData = new byte[datainputstream.readInt()];
            datainputstream.readFully(helpData);
            helpOffsets = new short[datainputstream.readInt()];
            for (int i = 0; i < helpOffsets.length; i++) {
                helpOffsets[i] = datainputstream.readShort();
            }

            datainputstream.close();
            datainputstream = null;
            System.gc();
            datainputstream = new DataInputStream((new Object()).getClass().getResourceAsStream("/g" + episode + ".dat"));
            // The count passed differs per episode (35 or 37); startLevel passes the same values
            // when it reloads after level 9.
            if (episode == 1) {
                Level.loadLevels(datainputstream, 35);
            } else {
                Level.loadLevels(datainputstream, 37);
            }
            // The set is read from the stream only the first time the episode is loaded; later
            // loads reuse the cached slot.
            if (Level.tileSets[episode - 1] == null) {
                Level.loadSet(datainputstream);
            }
            Level.tileSet = Level.tileSets[episode - 1];
            Level.attrSet = Level.attrSets[episode - 1];
            Level.flagSet = Level.flagSets[episode - 1];
            Level.extraSet = Level.extraSets[episode - 1];
            datainputstream.close();
            datainputstream = null;
            System.gc();
            ByteChunks.buffer[19] = (byte) episode;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Runs once, after a language is chosen. It restores progress from the record store, or sets
     * first-run defaults and writes them when there is no record. It then loads sound, images and
     * level data from /g.dat and the episode files, starts level 0, and opens the main menu unless
     * a failed first save set screen 7.
     */
    private final void loadSave() {
        try {
            RecordStore recordstore = null;
            try {
                recordstore = RecordStore.openRecordStore("croc_data", false);
                // The stream wraps the array before getRecord fills it; reading only starts after
                // the fill.
                byte[] record = new byte[recordstore.getRecordSize(1)];
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                recordstore.getRecord(1, record, 0);
                episode = datainputstream.readInt();
                ByteChunks.buffer[13] = datainputstream.readByte();
                ByteChunks.buffer[14] = datainputstream.readByte();
                ByteChunks.buffer[15] = datainputstream.readByte();
                ByteChunks.buffer[16] = datainputstream.readByte();
                ByteChunks.buffer[200] = datainputstream.readByte();
                // buffer[17] becomes 1 when buffer[15] or buffer[16] is nonzero.
                if (ByteChunks.buffer[15] != 0 || ByteChunks.buffer[16] != 0) {
                    ByteChunks.buffer[17] = 1;
                }
                soundOn = datainputstream.readBoolean();
                for (int i = levelScores.length; --i >= 0; ) {
                    levelScores[i] = datainputstream.readByte();
                    // Each loaded score is added into the byte buffer[202], which paint shows
                    // masked to 0..255.
                    ByteChunks.buffer[202] += levelScores[i];
                }

                for (int j = 18; --j >= 0; ) {
                    ByteChunks.buffer[203 + j] = datainputstream.readByte();
                }

                // A save exists, so the tutorial is skipped and the first main-menu item shows
                // text 18 instead of text 0.
                tutorialDone = true;
                menuItems[0][0] = 18;
                ByteChunks.buffer[201] = 0;
                datainputstream.close();
                datainputstream = null;
                bytearrayinputstream.close();
                bytearrayinputstream = null;
                saveReady = true;
            } catch (Exception exception) {
                // No record, or an unreadable one: progress starts at episode 2, level 1 with
                // cleared counters, and a first save is written right away.
                episode = 2;
                level = 1;
                ByteChunks.buffer[202] = 0;
                ByteChunks.buffer[13] = 0;
                ByteChunks.buffer[14] = 0;
                ByteChunks.buffer[201] = 1;
                saveReady = true;
                if (!saveGame()) {
                    screenState = 7;
                }
            }
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                    recordstore = null;
                }
            } catch (Exception exception1) {
            }
            // The sound-toggle items show text 3 while sound is off and text 2 while it is on.
            if (!soundOn) {
                menuItems[2][1] = 3;
                menuItems[1][1] = 3;
            }
            System.gc();
            // /g.dat must be read in this order: sounds, four images, an icon sheet, the arrow
            // PNG, then level, tile and cell data.
            DataInputStream datainputstream1 = new DataInputStream((new Object()).getClass().getResourceAsStream("/g.dat"));
            loadSounds(datainputstream1);
            titleImage = readImage(datainputstream1);
            iconImage = readImage(datainputstream1);
            bonusImage = readImage(datainputstream1);
            hudImage = readImage(datainputstream1);
            Image image = readImage(datainputstream1);
            // The sheet yields two 24 × 24 icons from rows 0 and 24, and two 12 × 12 icons side by
            // side at y 48.
            for (int k = 0; k <= 1; k++) {
                iconSprites[k] = Image.createImage(24, 24);
                iconSprites[k].getGraphics().drawImage(image, 0, -24 * k, Graphics.TOP | Graphics.LEFT);
            }

            for (int l = 2; l <= 3; l++) {
                iconSprites[l] = Image.createImage(12, 12);
                iconSprites[l].getGraphics().drawImage(image, -((l - 2) * 12), -24 * 2, Graphics.TOP | Graphics.LEFT);
            }

            // The arrow is kept as raw bytes so mirrorImage can flip a copy for the
            // opposite-facing arrow.
            byte[] arrowData = readByteArray(datainputstream1);
            menuImages[0] = Image.createImage(arrowData, 0, arrowData.length);
            menuImages[1] = mirrorImage(arrowData);
            arrowData = null;
            System.gc();
            levelCount = Level.loadLevels(datainputstream1, 0);
            Level.readTiles(datainputstream1);
            Level.readCells(datainputstream1);
            // levelTotal is what startLevel passes to Level.reset.
            levelTotal = Level.cells.length;
            datainputstream1.close();
            datainputstream1 = null;
            System.gc();
            loadLevelData();
            // startLevel ends in state 4, so the current state is saved before it and restored
            // after it.
            previousState = screenState;
            startLevel(0);
            screenState = previousState;
        } catch (Exception exception2) {
        }
        // If the first-run save failed, screen 7 stays; otherwise the main menu opens and sound 6
        // plays.
        if (screenState != 7) {
            menuGroup = 0;
            screenState = 3;
            playSfx(6);
        }
    }

    /**
     * Starts the frame thread unless one exists; stopThread clears the reference, so a later call
     * can start a new one.
     */
    public void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            stopRequested = false;
            thread.start();
        }
    }

    /**
     * The loop runs until stopThread sets stopRequested.
     */
    public void run() {
        while (!stopRequested) {
            try {
                // Frames aim to be 100 ms apart, counted from the end of the last sleep. If
                // updating and painting took 30 ms, the next sleep is 70 ms, and it is never
                // shorter than 5 ms.
                long delay = 100L - (System.currentTimeMillis() - lastFrameTime);
                if (delay <= 5L) {
                    Thread.sleep(5L);
                } else {
                    Thread.sleep(delay);
                }
                lastFrameTime = System.currentTimeMillis();
                updateState();
                switch (screenState) {
                    // Screens 12, 10 and 9 cycle animTimer through 0..7 for their wobble, then
                    // fall through to redraw every frame like screens 2 and 8.
                    case 12:
                    case 10:
                    case 9:
                        animTimer++;
                        if (animTimer >= 8) {
                            animTimer = 0;
                        }
                    case 2:
                    case 8:
                        repaint();
                        serviceRepaints();
                        break;

                    // Screen 1 holds for animTimer + 1 frames (21 from the constructor's 20), then
                    // opens the language menu, group 5 on screen 13.
                    case 1:
                        if (animTimer >= 0) {
                            animTimer--;
                        } else {
                            menuGroup = 5;
                            menuIndex = 0;
                            screenState = 13;
                        }
                        break;

                    // Menu screen: blinkTimer counts down after each key so the selected item's
                    // offset copies return, and the level animation keeps running except in menu
                    // group 1.
                    case 3:
                        if (blinkTimer == 3) {
                            repaintNeeded = true;
                        }
                        if (blinkTimer > 0) {
                            blinkTimer--;
                        }
                        if (menuGroup != 1) {
                            Level.update();
                        }
                        repaint();
                        serviceRepaints();
                        break;

                    // Play: animTimer counts down from the 51 set by handleMenuInput, playing
                    // sound 9 when it reaches 50 and 10, while paint blinks the arrow.
                    case 4:
                        if (animTimer > 0) {
                            animTimer--;
                            if (animTimer == 10 || animTimer == 50) {
                                playSfx(9);
                            }
                        }
                        Level.update();
                        refresh();
                        break;

                    // These screens repaint only when repaintNeeded is set, and clear it when they
                    // do.
                    case 5:
                    case 6:
                    case 7:
                        if (repaintNeeded) {
                            repaintNeeded = false;
                            repaint();
                            serviceRepaints();
                        }
                        break;

                    case 11:
                        if (repaintNeeded) {
                            repaintNeeded = false;
                            repaint();
                            serviceRepaints();
                        }
                        break;

                    // After a language is picked, the loading screen (2) is painted once, then
                    // loadSave runs on this thread before the next frame.
                    case 13:
                        if (blinkTimer > 0) {
                            blinkTimer--;
                        }
                        if (languageChosen) {
                            screenState = 2;
                            cursorImage = null;
                            menuIndex = 0;
                            repaint();
                            serviceRepaints();
                            loadSave();
                            break;
                        }
                        repaint();
                        serviceRepaints();
                        break;
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Acts on pressedKey for the current screen. Keys are indices into keyCodes, not device codes.
     * Handled keys are cleared so they act once, but movement keys in play are not, so they repeat
     * every frame while held.
     */
    public static final void updateState() {
        switch (screenState) {
            case 3:
            case 13:
                // Up, with wrap-around: with 3 items, index 0 goes to (0 + 3 - 1) % 3 = 2. Down
                // below wraps the same way.
                if (pressedKey == 10 || pressedKey == 2) {
                    clearKey();
                    blinkTimer = 3;
                    menuIndex = (menuIndex + menuItems[menuGroup].length - 1) % menuItems[menuGroup].length;
                } else if (pressedKey == 11 || pressedKey == 8) {
                    clearKey();
                    blinkTimer = 3;
                    menuIndex = (menuIndex + 1) % menuItems[menuGroup].length;
                } else if (pressedKey == 18 || pressedKey == 5 || pressedKey == 14) {
                    clearKey();
                    blinkTimer = 3;
                    switch (menuGroup) {
                        // Group 0: start play (the first time through the tutorial screen 11),
                        // open group 2, or open group 4.
                        case 0:
                            switch (menuIndex) {
                                case 0:
                                    if (!tutorialDone) {
                                        tutorialDone = true;
                                        menuItems[0][0] = 18;
                                        screenState = 11;
                                        repaintNeeded = true;
                                    } else {
                                        screenState = 4;
                                    }
                                    stopSounds();
                                    break;

                                case 1:
                                    menuGroup = 2;
                                    menuIndex = 0;
                                    break;

                                case 2:
                                    menuGroup = 4;
                                    menuIndex = 1;
                                    break;
                            }
                            break;

                        // Group 1, opened from play or on hideNotify: resume, toggle sound, or
                        // return to level 0 through startLevel.
                        case 1:
                            switch (menuIndex) {
                                case 0:
                                    screenState = 4;
                                    break;

                                case 1:
                                    soundOn = !soundOn;
                                    if (soundOn) {
                                        menuItems[2][1] = 2;
                                        menuItems[1][1] = 2;
                                    } else {
                                        menuItems[2][1] = 3;
                                        menuItems[1][1] = 3;
                                        stopSounds();
                                    }
                                    break;

                                case 2:
                                    startLevel(0);
                                    break;
                            }
                            break;

                        // Group 2: back to group 0, toggle sound (sound 6 plays when it turns on),
                        // or open group 3.
                        case 2:
                            switch (menuIndex) {
                                case 0:
                                    menuGroup = 0;
                                    menuIndex = 1;
                                    break;

                                case 1:
                                    soundOn = !soundOn;
                                    if (soundOn) {
                                        menuItems[2][1] = 2;
                                        menuItems[1][1] = 2;
                                        playSfx(6);
                                    } else {
                                        menuItems[2][1] = 3;
                                        menuItems[1][1] = 3;
                                        stopSounds();
                                    }
                                    break;

                                case 2:
                                    menuGroup = 3;
                                    menuIndex = 1;
                                    break;
                            }
                            break;

                        // Group 3: index 0 resets progress to first-run values and reloads the
                        // episode; index 1 returns to group 2.
                        case 3:
                            switch (menuIndex) {
                                case 0:
                                    episode = 2;
                                    level = 1;
                                    ByteChunks.buffer[202] = 0;
                                    ByteChunks.buffer[13] = 0;
                                    ByteChunks.buffer[14] = 0;
                                    ByteChunks.buffer[15] = 0;
                                    ByteChunks.buffer[16] = 0;
                                    ByteChunks.buffer[17] = 0;
                                    ByteChunks.buffer[201] = 1;
                                    // Nothing is written to the record store here; the reset
                                    // reaches it only when a later saveGame runs.
                                    for (int i = levelScores.length; --i >= 0; ) {
                                        levelScores[i] = 0;
                                    }

                                    for (int j = 18; --j >= 0; ) {
                                        ByteChunks.buffer[203 + j] = 0;
                                    }

                                    tutorialDone = false;
                                    menuItems[0][0] = 0;
                                    loadLevelData();
                                    startLevel(0);
                                    screenState = 3;
                                    menuGroup = 0;
                                    menuIndex = 0;
                                    break;

                                case 1:
                                    screenState = 3;
                                    menuGroup = 2;
                                    menuIndex = 2;
                                    break;
                            }
                            break;

                        // Group 4: index 0 ends the app through app.destroyApp(true); index 1
                        // returns to group 0.
                        case 4:
                            switch (menuIndex) {
                                case 0:
                                    app.destroyApp(true);
                                    break;

                                case 1:
                                    menuGroup = 0;
                                    menuIndex = 2;
                                    break;
                            }
                            break;

                        // Group 5 picks the language. Index 0 keeps the "en" text the constructor
                        // loaded. Every choice sets languageChosen, which run then acts on.
                        case 5:
                            switch (menuIndex) {
                                case 1:
                                    language = "fr";
                                    loadMenuText();
                                    break;

                                case 2:
                                    language = "it";
                                    loadMenuText();
                                    break;

                                case 3:
                                    language = "de";
                                    loadMenuText();
                                    break;

                                case 4:
                                    language = "es";
                                    loadMenuText();
                                    break;
                            }

                            languageChosen = true;
                            break;
                    }
                }
                break;

            case 4:
                // Only the actor at Level.selected takes input, and only while it isn't already
                // moving.
                if (Level.selected >= 0) {
                    currentActor = Level.actors[Level.selected];
                    if (pressedKey == 0 || pressedKey == 18) {
                        currentActor.queueSelf();
                    }
                    if (currentActor.moving == 0) {
                        // Direction keys act only while vertical speed is 0 and pos equals floor;
                        // keys 14 and 15 below work whenever the actor isn't moving.
                        if (currentActor.verticalSpeed == 0 && currentActor.pos == currentActor.floor) {
                            // Key 5 sets two steps, vertical speed 24 and a move in direction 4;
                            // sound 7 plays whether or not the move succeeds.
                            if (pressedKey == 5) {
                                currentActor.stepsLeft = 2;
                                currentActor.verticalSpeed = 24;
                                // If the move fails, the value at typeId * 5 + 1 is doubled for
                                // one more try and then restored. stepsLeft ends at -1 if both
                                // tries fail.
                                if (!currentActor.move(4)) {
                                    currentActor.stepsLeft = 1;
                                    Mover.attributes[currentActor.typeId * 5 + 1] <<= 1;
                                    if (!currentActor.move(4)) {
                                        currentActor.stepsLeft = -1;
                                    }
                                    Mover.attributes[currentActor.typeId * 5 + 1] >>= 1;
                                }
                                playSfx(7);
                            } else if (pressedKey == 2 || pressedKey == 3 || pressedKey == 10) {
                                if (currentActor.dir != 2) {
                                    currentActor.dir = 2;
                                    currentActor.updateFrame();
                                } else {
                                    currentActor.stepsLeft = 1;
                                    currentActor.move(2);
                                }
                            } else if (pressedKey == 6 || pressedKey == 9 || pressedKey == 13) {
                                if (currentActor.dir != 1) {
                                    currentActor.dir = 1;
                                    currentActor.updateFrame();
                                } else {
                                    currentActor.stepsLeft = 1;
                                    currentActor.move(1);
                                }
                            } else if (pressedKey == 8 || pressedKey == 7 || pressedKey == 11) {
                                if (currentActor.dir != 0) {
                                    currentActor.dir = 0;
                                    currentActor.updateFrame();
                                } else {
                                    currentActor.stepsLeft = 1;
                                    currentActor.move(0);
                                }
                            } else if (pressedKey == 4 || pressedKey == 1 || pressedKey == 12) {
                                if (currentActor.dir != 3) {
                                    currentActor.dir = 3;
                                    currentActor.updateFrame();
                                } else {
                                    currentActor.stepsLeft = 1;
                                    currentActor.move(3);
                                }
                            }
                        }
                        // Key 14 opens a menu: group 0 on level 0, group 1 on any other level.
                        if (pressedKey == 14) {
                            clearKey();
                            if (level == 0) {
                                menuGroup = 0;
                                menuIndex = 0;
                            } else {
                                menuGroup = 1;
                                menuIndex = 0;
                            }
                            screenState = 3;
                            break;
                        }
                        // Key 15 opens help for the item handleMenuInput last announced, but only
                        // while animTimer is not negative; setting it to -1 then blocks a repeat.
                        if (pressedKey == 15) {
                            clearKey();
                            if (animTimer >= 0) {
                                menuIndex = menuLinks[selectedItem - 1];
                                // Help entry menuIndex is helpData text 9 + menuIndex, laid out
                                // 137 pixels wide and paged every 38 pixels to fit the help
                                // screen's bands.
                                layoutText(helpData, helpOffsets[9 + menuIndex], helpOffsets[9 + menuIndex + 1], 137, 38);
                                previousState = screenState;
                                screenState = 8;
                                animTimer = -1;
                            }
                        }
                    }
                }
                break;

            // Help screen: key 14 pages forward, then moves to the item's next entry, then returns
            // to previousState; key 15 returns at once. With menuLinks[selectedItem] = 8, entries
            // up to 7 are shown.
            case 8:
                if (pressedKey == 14) {
                    clearKey();
                    if (pageIndex < pageCount) {
                        pageIndex++;
                    } else if (menuIndex < menuLinks[selectedItem] - 1) {
                        menuIndex++;
                        layoutText(helpData, helpOffsets[9 + menuIndex], helpOffsets[9 + menuIndex + 1], 137, 38);
                    } else {
                        screenState = previousState;
                    }
                } else if (pressedKey == 15) {
                    clearKey();
                    screenState = previousState;
                }
                break;

            // Screen 9: key 14 saves, then goes back to level 0.
            case 9:
                if (pressedKey == 14) {
                    clearKey();
                    saveGame();
                    startLevel(0);
                }
                break;

            // Screen 10: key 14 goes back to level 0 and the main menu without saving.
            case 10:
                if (pressedKey == 14) {
                    clearKey();
                    startLevel(0);
                    menuGroup = 0;
                    menuIndex = 0;
                    screenState = 3;
                }
                break;

            case 11:
                if (pressedKey == 14) {
                    clearKey();
                    screenState = 4;
                }
                break;

            // Level intro: keys 5 or 14 start the announced level. Key 15 returns to play with
            // level set to 0 without calling startLevel.
            case 12:
                if (pressedKey == 5 || pressedKey == 14) {
                    clearKey();
                    screenState = 2;
                    animTimer = -1;
                    startLevel(level);
                } else if (pressedKey == 15) {
                    level = 0;
                    clearKey();
                    screenState = 4;
                    animTimer = -1;
                    return;
                }
                break;
        }
    }

    /**
     * The thread sees stopRequested at its next loop check and ends. Nulling the reference lets
     * startThread make a new one.
     */
    public void stopThread() {
        if (thread != null) {
            stopRequested = true;
            thread = null;
        }
    }

    private final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * The screen is taken as 176×220 throughout.
     */
    public void paint(Graphics graphics) {
        switch (screenState) {
            // Loading screen: the logo and text 5, centered with (176 - width) >> 1; the
            // subtraction binds tighter than the shift. It is drawn only once the logo has loaded.
            case 2:
                if (logoImage != null) {
                    graphics.setColor(0xff007539);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, 12, Graphics.TOP | Graphics.LEFT);
                    short start = textOffsets[5];
                    short end = textOffsets[6];
                    drawLine(graphics, textData, start, end, 176 - textWidth(textData, start, end) >> 1, 110, 0xffff00);
                }
                break;

            // Screens 5 and 7 draw whatever text was laid out last, at (22, 27).
            case 5:
            case 7:
                drawText(graphics, textData, 22, 27);
                break;

            // Tutorial: title text 21 in a rounded box, two text panels (texts 9 and 10) joined by
            // 1-pixel lines, and the left soft-key icon. The layout is redone on every paint.
            case 11: {
                Level.draw(graphics);
                layoutText(textData, textOffsets[21], textOffsets[22], 175, 220);
                int height = resetTextHeight();
                graphics.setColor(0xff07557d);
                graphics.fillRoundRect(0, 0, 175, 22 + height, 11, 11);
                graphics.setColor(0xffffff);
                graphics.drawRoundRect(0, 0, 175, 22 + height, 11, 11);
                drawText(graphics, textData, 176 - textWidth(textData, textOffsets[21], textOffsets[22]) >> 1, 11);
                // Each panel's bottom is at its y + 22 + text height; the lines run from there
                // down toward the next panel.
                int firstHeight = drawMenuPanel(graphics, 9, 0, 73);
                graphics.fillRect(11, 73 + firstHeight + 22, 1, 146 - firstHeight - 22);
                int secondHeight = drawMenuPanel(graphics, 10, 21, 146);
                graphics.fillRect(165, 146 + secondHeight + 22, 1, 110 - secondHeight - 22);
                drawMenuHeader(graphics, 3, -1);
                break;
            }

            // Level intro: helpData entry level - 1, drawn one word per row, each row centered,
            // the block centered vertically by row count, with letters zigzagging by wave.
            case 12: {
                Level.draw(graphics);
                short start = helpOffsets[level - 1];
                short end = helpOffsets[level];
                graphics.drawImage(iconImage, 44, 220 - iconImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
                if (level <= 8) {
                    char[] score = (levelScores[level + 9 * (episode - 1)] + " / 9").toCharArray();
                    drawString(graphics, score, 88, (220 - (12 + 2)) + (14 - fontHeight >> 1), Graphics.TOP | Graphics.HCENTER, 0xffff00);
                }
                char[] chars = decodeText(helpData, start, end);
                String text = new String(chars);
                int wordEnd = text.indexOf(" ");
                if (wordEnd < 0) {
                    wordEnd = end - start;
                }
                // wave = (2 - |4 - animTimer|) * 2: -4 at 0, -2 at 1, 0 at 2, up to 4 at 4, and
                // back down to -2 at 7.
                int wave = (2 - Math.abs(4 - animTimer)) << 1;
                int x = 176 - textWidth(helpData, start, start + wordEnd) >> 1;
                int spaces = 0;
                for (int pos = start; pos < end; pos++) {
                    if ((helpData[pos] & 0xff) == 255) {
                        spaces++;
                    }
                }

                // For example, fontHeight 12 and 2 spaces (3 rows) give (220 - 32) >> 1 = 94, plus
                // wave / 2.
                int y = (220 - (fontHeight + 4) * spaces >> 1) + (wave >> 1);
                for (int pos = start; pos < end; pos++) {
                    int code = helpData[pos] & 0xff;
                    // Glyphs are drawn one at a time so each one can get its own y.
                    drawLine(graphics, helpData, pos, pos + 1, x, y, 0xffff00);
                    // A space starts the next row: x re-centers on the following word, and y moves
                    // down fontHeight + 4.
                    if (code == 255) {
                        char[] rest = decodeText(helpData, pos + 1, end);
                        String restText = new String(rest);
                        int nextWordEnd = restText.indexOf(" ");
                        if (nextWordEnd < 0) {
                            nextWordEnd = (end - pos) - 1;
                        }
                        x = 176 - textWidth(helpData, pos + 1, pos + 1 + nextWordEnd) >> 1;
                        y += fontHeight + 4;
                    } else {
                        x += glyphWidths[helpData[pos] & 0xff] + 1;
                    }
                    // Even and odd letters move in opposite directions, so neighbouring letters
                    // sit wave pixels apart.
                    if ((pos - start) % 2 == 0) {
                        y -= wave;
                    } else {
                        y += wave;
                    }
                }

                drawMenuHeader(graphics, 3, 2);
                break;
            }

            // Main menu: the level behind it (when flagged), the logo and title text 20, the
            // items, the counters along the top and the soft-key icon.
            case 3: {
                if (repaintNeeded) {
                    Level.draw(graphics);
                }
                short titleStart = textOffsets[20];
                short titleEnd = textOffsets[21];
                graphics.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, 12, Graphics.TOP | Graphics.LEFT);
                drawLine(graphics, textData, titleStart, titleEnd, 176 - textWidth(textData, titleStart, titleEnd) >> 1, 12 + logoImage.getHeight(), 0xffff00);
                int itemCount = menuItems[menuGroup].length;
                // Items are 1.5 lines apart and the block sits near the bottom. fontHeight 12 with
                // 3 items gives 220 - 54 + 6 - 14 = 158, so rows at 158, 176 and 194.
                int top = 220 - (((fontHeight * 3) * itemCount) >> 1) + (fontHeight >> 1);
                top -= 14;
                for (int item = itemCount; --item >= 0; ) {
                    int textId = menuItems[menuGroup][item];
                    short itemStart = textOffsets[textId];
                    short itemEnd = textOffsets[textId + 1];
                    drawLine(graphics, textData, itemStart, itemEnd, ((176 - textWidth(textData, itemStart, itemEnd)) + 1) >> 1, top + ((item * fontHeight * 3) >> 1), 0xffff00);
                }

                int selected = menuItems[menuGroup][menuIndex];
                short selectedStart = textOffsets[selected];
                short selectedEnd = textOffsets[selected + 1];
                int selectedY = top + ((menuIndex * fontHeight * 3) >> 1);
                int selectedX = ((176 - textWidth(textData, selectedStart, selectedEnd)) + 1) >> 1;
                // Extra copies of the selected item are drawn 1 and 2 pixels up-left. With
                // blinkTimer 2 or 3 none are drawn, with 1 only the 1-pixel copy, and with 0 both.
                for (int shadow = 3; --shadow > blinkTimer; ) {
                    drawLine(graphics, textData, selectedStart, selectedEnd, (selectedX + shadow) - 3, (selectedY + shadow) - 3, 0xffff00);
                }

                graphics.drawImage(iconImage, 88, 0, Graphics.TOP | Graphics.LEFT);
                // Sum of best scores out of 162, which equals 18 scores shown out of 9 each.
                char[] collected = ((ByteChunks.buffer[202] & 0xff) + "/" + 162).toCharArray();
                drawString(graphics, collected, 139, 0, Graphics.TOP | Graphics.HCENTER, 0xffff00);
                graphics.drawImage(hudImage, 11, 0, Graphics.TOP | Graphics.LEFT);
                // The two min results add as ints before the string starts, so the number shown is
                // their sum, each part capped at 8, over 16.
                char[] found = (Math.min(ByteChunks.buffer[13], 8) + Math.min(ByteChunks.buffer[14], 8) + "/" + 16).toCharArray();
                drawString(graphics, found, 51, 0, Graphics.TOP | Graphics.HCENTER, 0xffff00);
                drawMenuHeader(graphics, 3, -1);
                break;
            }

            // Screens 9 (text 17, plus the level score when level is at most 8) and 10 (text 19).
            // Each glyph flips y between 110 + d and 110 - d, where d is 2 - |4 - animTimer|;
            // spaces keep the current side.
            case 9:
            case 10: {
                Level.draw(graphics);
                short start;
                short end;
                switch (screenState) {
                    default:
                        start = textOffsets[19];
                        end = textOffsets[20];
                        break;

                    case 9:
                        start = textOffsets[17];
                        end = textOffsets[18];
                        if (level <= 8) {
                            graphics.drawImage(iconImage, 44, 206, Graphics.TOP | Graphics.HCENTER);
                            char[] score = (levelScores[level + 9 * (episode - 1)] + " / 9").toCharArray();
                            drawString(graphics, score, 88, 206 + (14 - fontHeight >> 1), Graphics.TOP | Graphics.HCENTER, 0xffff00);
                        }
                        break;
                }
                int x = 176 - textWidth(textData, start, end) >> 1;
                int y = 110 + (2 - Math.abs(4 - animTimer));
                for (int pos = start; pos < end; pos++) {
                    int code = textData[pos] & 0xff;
                    drawLine(graphics, textData, pos, pos + 1, x, y, 0xffff00);
                    if (code == 255) {
                        x += spaceWidth;
                    } else {
                        x += glyphWidths[textData[pos] & 0xff] + 1;
                        y = 220 - y;
                    }
                }

                drawMenuHeader(graphics, 3, -1);
                break;
            }

            // Play: level, HUD images, two counters drawn as single glyphs, an extra image while
            // buffer[2] is positive, and the prompt arrow.
            case 4:
                Level.draw(graphics);
                graphics.drawImage(titleImage, 22, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(iconImage, 66, 0, Graphics.TOP | Graphics.LEFT);
                drawGlyph(graphics, zeroGlyph - ByteChunks.buffer[1], 44, 0, 0xffff00);
                drawGlyph(graphics, zeroGlyph - ByteChunks.buffer[0], 98 - 10, 0, 0xffff00);
                if (ByteChunks.buffer[2] > 0) {
                    graphics.drawImage(bonusImage, 132, 0, Graphics.TOP | Graphics.LEFT);
                }
                // The arrow shows only while a prompt is active. animTimer 11..39 shows it steady;
                // otherwise it swaps with the mirrored copy by the parity of animTimer.
                if (animTimer >= 0) {
                    if (animTimer < 40 && animTimer > 10) {
                        graphics.drawImage(menuImages[0], 158, 198, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(menuImages[animTimer & 1], 158, 198, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;

            // Intro: black screen with the current layout centered vertically, using textLimit as
            // its height.
            case 1:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 176, 220);
                drawText(graphics, textData, 0, (220 - textLimit) >> 1);
                break;

            // Help screen: purple bands at the top (38 px) and bottom (51 px). The page goes into
            // the top band for even entries, counted from the item's first, and into the bottom
            // band for odd ones.
            case 8: {
                if (repaintNeeded) {
                    Level.draw(graphics);
                    repaintNeeded = false;
                }
                graphics.setColor(0xff330033);
                graphics.fillRect(0, 0, 176, 38);
                graphics.fillRect(0, 169, 176, 51);
                int topIcon;
                int bottomIcon;
                // The icons swap corners for items 0..8 and 25..33.
                if (selectedItem <= 8 || selectedItem >= 25 && selectedItem <= 33) {
                    topIcon = 1;
                    bottomIcon = 0;
                } else {
                    topIcon = 0;
                    bottomIcon = 1;
                }
                graphics.drawImage(iconSprites[topIcon], 7, 7, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(iconSprites[bottomIcon], 145, 176, Graphics.TOP | Graphics.LEFT);
                // These items also get a small yellow figure built from filled rectangles in the
                // top-left icon area.
                if (selectedItem == 22 || selectedItem == 23 || selectedItem == 44 || selectedItem == 45 || selectedItem == 24) {
                    graphics.setColor(0xffffff00);
                    graphics.fillRect(10, 10 + 2, 24 - 7, 2);
                    graphics.fillRect(10, 11, 3, 1);
                    graphics.fillRect(10, 10, 2, 1);
                    graphics.fillRect(10, 9, 1, 1);
                    graphics.fillRect(16, 11, 5, 1);
                    graphics.fillRect(17, 10, 3, 1);
                    graphics.fillRect(18, 9, 1, 1);
                    graphics.fillRect(24, 11, 3, 1);
                    graphics.fillRect(25, 10, 2, 1);
                    graphics.fillRect(26, 9, 1, 1);
                }
                byte firstPage = selectedItem != 0 ? menuLinks[selectedItem - 1] : 0;
                if ((menuIndex - firstPage & 1) == 0) {
                    drawText(graphics, helpData, 22 + 16 + 1, 1);
                } else {
                    drawText(graphics, helpData, 0, 170);
                }
                drawMenuHeader(graphics, 3, 2);
                break;
            }

            case 6:
            default:
                break;

            // Language menu: same item layout as the main menu on a green fill, plus the cursor
            // image in the bottom-left while it is still loaded; run drops it once a language is
            // chosen.
            case 13: {
                graphics.setColor(0xff007539);
                graphics.fillRect(0, 0, 176, 220);
                graphics.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, 12, Graphics.TOP | Graphics.LEFT);
                int itemCount = menuItems[menuGroup].length;
                int top = 220 - (((fontHeight * 3) * itemCount) >> 1) + (fontHeight >> 1);
                top -= 14;
                for (int item = itemCount; --item >= 0; ) {
                    int textId = menuItems[menuGroup][item];
                    short itemStart = textOffsets[textId];
                    short itemEnd = textOffsets[textId + 1];
                    drawLine(graphics, textData, itemStart, itemEnd, ((176 - textWidth(textData, itemStart, itemEnd)) + 1) >> 1, top + ((item * fontHeight * 3) >> 1), 0xffff00);
                }

                int selected = menuItems[menuGroup][menuIndex];
                short selectedStart = textOffsets[selected];
                short selectedEnd = textOffsets[selected + 1];
                int selectedY = top + ((menuIndex * fontHeight * 3) >> 1);
                int selectedX = ((176 - textWidth(textData, selectedStart, selectedEnd)) + 1) >> 1;
                for (int shadow = 3; --shadow > blinkTimer; ) {
                    drawLine(graphics, textData, selectedStart, selectedEnd, (selectedX + shadow) - 3, (selectedY + shadow) - 3, 0xffff00);
                }

                if (cursorImage != null) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 206, 14, 14);
                    graphics.setColor(0xff99ccff);
                    graphics.fillRect(0 + 1, 206 + 1, 14 - 2, 14 - 2);
                    graphics.drawImage(cursorImage, 0 + 1, 206 + 1, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
        }
    }

    /**
     * Lays out text textId at 132 pixels wide, draws it in a 154-wide rounded box at (x, y) with
     * 11-pixel padding, and returns the text height so the caller can place things below it.
     */
    private static final int drawMenuPanel(Graphics graphics, int textId, int x, int y) {
        layoutText(textData, textOffsets[textId], textOffsets[textId + 1], 132, 220);
        int height = resetTextHeight();
        graphics.setColor(0xff07557d);
        graphics.fillRoundRect(x, y, 154, 22 + height, 11, 11);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(x, y, 154, 22 + height, 11, 11);
        drawText(graphics, textData, x + 11, y + 11);
        return height;
    }

    /**
     * Draws 14 × 14 soft-key boxes in the bottom corners holding iconSprites[leftIcon] and
     * iconSprites[rightIcon]; a negative index skips that side.
     */
    private static final void drawMenuHeader(Graphics graphics, int leftIcon, int rightIcon) {
        if (leftIcon >= 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 206, 14, 14);
            graphics.setColor(0xff99ccff);
            graphics.fillRect(0 + 1, 206 + 1, 14 - 2, 14 - 2);
            graphics.drawImage(iconSprites[leftIcon], 0 + 1, 206 + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (rightIcon >= 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(162, 206, 14, 14);
            graphics.setColor(0xff99ccff);
            graphics.fillRect(162 + 1, 206 + 1, 14 - 2, 14 - 2);
            graphics.drawImage(iconSprites[rightIcon], 162 + 1, 206 + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Reacts to a code reported during play. 255 opens screen 10, and 254 ends the level. Other
     * codes announce a help item, switch episode, announce a level, or open help at once.
     */
    public static final void handleMenuInput(int code) {
        if (code == 255) {
            screenState = 10;
        } else if (code == 254) {
            // On level 9, screen 9 follows directly. Otherwise the episode's closing help comes
            // first, and previousState 9 leads to screen 9 after its last page.
            if (level == 9) {
                screenState = 9;
            } else {
                // The closing help is item 43 in episode 1 and item 21 in episode 2, starting at
                // the entry menuLinks gives for the item before it.
                if (episode == 1) {
                    selectedItem = 43;
                    menuIndex = menuLinks[42];
                } else {
                    selectedItem = 21;
                    menuIndex = menuLinks[20];
                }
                layoutText(helpData, helpOffsets[9 + menuIndex], helpOffsets[9 + menuIndex + 1], 137, 38);
                screenState = 8;
                previousState = 9;
                animTimer = -1;
                recordScore();
            }
        } else if (code > 8 && (code < 25 || code > 33) && code != 44 && code != 45 && code != 24) {
            // Codes under 128 set the item and start the 51-frame arrow prompt; key 15 in play
            // then opens its help.
            if (code < 128) {
                selectedItem = code;
                animTimer = 51;
            } else if (code == 137) {
                recordScore();
                screenState = 2;
                episode = 3 - episode;
                loadLevelData();
                startLevel(0);
            } else {
                recordScore();
                level = (code - 128) + 1;
                lastLevel = level;
                animTimer = 0;
                screenState = 12;
            }
        } else {
            selectedItem = code;
            menuIndex = selectedItem != 25 && selectedItem != 0 ? menuLinks[selectedItem - 1] : 0;
            layoutText(helpData, helpOffsets[9 + menuIndex], helpOffsets[9 + menuIndex + 1], 137, 38);
            previousState = screenState;
            screenState = 8;
            animTimer = -1;
        }
    }

    /**
     * Keeps the higher of buffer[0] and the stored best for this level, then recomputes
     * buffer[202] as the sum of all bests. In episode 2, level 3 is slot 3 + 9 = 12.
     */
    private static final void recordScore() {
        if (ByteChunks.buffer[0] > levelScores[level + 9 * (episode - 1)]) {
            levelScores[level + 9 * (episode - 1)] = ByteChunks.buffer[0];
            ByteChunks.buffer[202] = 0;
            for (int i = levelScores.length; --i >= 0; ) {
                ByteChunks.buffer[202] += levelScores[i];
            }

        }
    }

    /**
     * Loads map index from the episode's /s<episode>.dat into Level and enters play. Level 9 takes
     * its data from /b.dat, and the first start after level 9 reloads /g<episode>.dat. Loading
     * failures are swallowed and play starts anyway.
     */
    private static final void startLevel(int index) {
        screenState = 2;
        level = index;
        animTimer = -1;
        // Level.reset receives levelTotal, the cell count loadSave read from /g.dat.
        Level.reset(levelTotal);
        try {
            if (level == 9) {
                DataInputStream datainputstream = new DataInputStream((new Object()).getClass().getResourceAsStream("/b.dat"));
                Level.loadLevels(datainputstream, 39);
                datainputstream.close();
                datainputstream = null;
                System.gc();
            } else if (lastLevel == 9) {
                DataInputStream datainputstream1 = new DataInputStream((new Object()).getClass().getResourceAsStream("/g" + episode + ".dat"));
                if (episode == 1) {
                    Level.loadLevels(datainputstream1, 35);
                } else {
                    Level.loadLevels(datainputstream1, 37);
                }
                datainputstream1.close();
                datainputstream1 = null;
                System.gc();
            }
            Level.loadMap("/s" + episode + ".dat", level);
        } catch (Exception exception) {
        }
        Level.focus(-1, Level.cells[0]);
        // Each actor with a pending cell index has that cell's state set back to 0.
        for (int j = Level.actors.length; --j >= 0; ) {
            currentActor = Level.actors[j];
            if (currentActor.pending >= 0) {
                Level.cells[currentActor.pending].state = 0;
            }
        }

        screenState = 4;
        ByteChunks.buffer[18] = (byte) level;
    }

    /**
     * When the canvas is hidden, the held key is dropped and sound stops. During play, menu group
     * 1 opens, so play waits for its resume item. repaintNeeded forces a full redraw when the
     * canvas shows again.
     */
    public final void hideNotify() {
        clearKey();
        stopSounds();
        if (screenState == 4) {
            menuGroup = 1;
            menuIndex = 0;
            screenState = 3;
        }
        repaintNeeded = true;
    }

    /**
     * Plays the track once, and only when sound is on.
     */
    public static final void playSfx(int track) {
        if (soundOn) {
            playSound(track, 1);
        }
    }

    static {
        // Sizes of the fixed PNG pieces: 8-byte signature, 15-byte header block, 12-byte trailer
        // and 4-byte type.
        pngSignature = new byte[8];
        headerChunk = new byte[15];
        endChunk = new byte[12];
        dataChunkType = new byte[4];
        crcTable = new int[256];
        crcTableReady = false;
        boolean available = false;
        // Probing for the media Manager class decides whether a sound player is created at all.
        try {
            Class.forName("javax.microedition.media.Manager");
            available = true;
        } catch (Exception exception) {
        }
        mediaSupported = available;
        if (mediaSupported) {
            sound = new MidiPlayer();
        }

        // -66 means no key is held.
        pressedKey = -66;
        alignFlags = Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER;
        noneValue = -1;
        glyphIndex = new int[16][];
        menuImages = new Image[2];
        menuItems = new byte[6][];
        language = "en";
        languageChosen = false;
        iconSprites = new Image[4];
        soundOn = true;
        tutorialDone = false;
        saveReady = false;
        // 18 score slots, 9 per episode.
        levelScores = new byte[18];
        repaintNeeded = true;
    }

    /**
     * Sets first-run episode and level, goes full screen, builds the CRC table, and loads keys,
     * logo, cursor, font and English menu text; a failure there silently skips the rest of that
     * loading. It then fills the menu groups and lays out text 15 for the intro screen 1, which
     * lasts 21 frames.
     */
    public CrocCanvas(CrocA midlet) {
        episode = 2;
        level = 1;
        ByteChunks.buffer[201] = 1;
        setFullScreenMode(true);
        Level.canvas = this;
        buildCrcTable();
        try {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/k.dat"));
            keyCodes = readIntArray(datainputstream);
            datainputstream.close();
            datainputstream = null;
            System.gc();
            logoImage = Image.createImage("/t.png");
            cursorImage = Image.createImage("/l.png");
            loadFont("/f.dat");
            zeroGlyph = glyphIndexOf(48);
            loadMenuText();
        } catch (Exception exception) {
        }
        // Each group lists text ids. Some entries are later changed in place: the sound label (2
        // or 3) and the first main-menu item (0 or 18).
        menuItems[0] = (new byte[]{
            0, 1, 7
        });
        menuItems[1] = (new byte[]{
            8, 2, 11
        });
        menuItems[2] = (new byte[]{
            4, 2, 6
        });
        menuItems[3] = (new byte[]{
            13, 14
        });
        menuItems[4] = (new byte[]{
            13, 14
        });
        menuItems[5] = (new byte[]{
            22, 23, 24, 25, 26
        });
        // resetTextHeight turns textLimit into the text's measured height, so paint can center it
        // vertically on screen 1.
        layoutText(textData, textOffsets[15], textOffsets[16], 176, 220);
        resetTextHeight();
        screenState = 1;
        animTimer = 20;
        app = midlet;
    }
}
