/*
 * Writes an animated GIF straight to a stream: the constructor writes the header, the palette and
 * a loop-forever extension, addFrame appends one image at a time, and finish closes the file. Each
 * frame's ARGB pixels are mapped to the nearest of the palette's 252 colours (6 red by 7 green by
 * 6 blue levels) and LZW-compressed with 9- to 12-bit codes. Calls must run constructor, then
 * addFrame at least once, then finish. Every frame must hold at least width times height pixels.
 */
package app.gif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an animated GIF89a that loops forever: a fixed 6x7x6 colour cube as the global palette,
 * each frame's ARGB pixels mapped to it and LZW-compressed.
 */
class GifEncoder {
    private final OutputStream out;
    private final int width;
    private final int height;

    GifEncoder(OutputStream out, int width, int height) throws IOException {
        this.out = out;
        this.width = width;
        this.height = height;
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(width);
        writeShort(height);
        // The two zeros after it are the background colour index and the pixel aspect ratio.
        out.write(0xF7); // global colour table of 256 entries, 8 bits a channel
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            int r = 0, g = 0, b = 0;
            // Indices 252 to 255 lie outside the 6 x 7 x 6 cube and stay black; green has seven
            // levels, so its steps are 255 / 6 rather than 51.
            if (i < 252) {
                r = i / 42 * 51;
                g = i / 6 % 7 * 255 / 6;
                b = i % 6 * 51;
            }
            out.write(r);
            out.write(g);
            out.write(b);
        }
        out.write(new byte[]{0x21, (byte) 0xFF, 11});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        // Application sub-block: id 1, then a loop count of 0, which means repeat forever, then
        // the block terminator.
        out.write(new byte[]{3, 1, 0, 0, 0});
    }

    /** The palette index nearest to an RGB colour. */
    static int paletteIndex(int rgb) {
        // Rounds each channel to its level: white gives red 5, green 6 and blue 5, so the index is
        // 5 * 42 + 6 * 6 + 5 = 251, the palette's white.
        int r = ((rgb >> 16 & 0xFF) * 5 + 127) / 255;
        int g = ((rgb >> 8 & 0xFF) * 6 + 127) / 255;
        int b = ((rgb & 0xFF) * 5 + 127) / 255;
        return r * 42 + g * 6 + b;
    }

    void addFrame(int[] argb, int delayCentiseconds) throws IOException {
        // Graphics control extension: no disposal method and no transparent colour, followed by
        // the frame delay.
        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
        writeShort(delayCentiseconds);
        out.write(0);
        out.write(0);
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        // Image descriptor: the frame covers the whole canvas, has no local colour table and is
        // not interlaced.
        out.write(0);
        byte[] indices = new byte[width * height];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = (byte) paletteIndex(argb[i]);
        }
        // The minimum LZW code size is 8, so clear is 256, end is 257 and codes start at 9 bits.
        out.write(8);
        byte[] data = compress(indices);
        // The data is split into sub-blocks of at most 255 bytes, each led by its length; a zero
        // length ends the image.
        for (int offset = 0; offset < data.length; offset += 255) {
            int length = Math.min(255, data.length - offset);
            out.write(length);
            out.write(data, offset, length);
        }
        out.write(0);
    }

    void finish() throws IOException {
        out.write(0x3B);
        out.flush();
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write(value >> 8 & 0xFF);
    }

    /** GIF's variable-length LZW with 8-bit symbols, packed least significant bit first. */
    static byte[] compress(byte[] symbols) {
        BitWriter writer = new BitWriter();
        Map<Integer, Integer> table = new HashMap<>();
        int codeSize = 9;
        int nextCode = END + 1;
        int prefix = -1;
        writer.write(CLEAR, codeSize);
        for (byte value : symbols) {
            int symbol = value & 0xFF;
            if (prefix < 0) {
                prefix = symbol;
                continue;
            }
            // The key packs the current code (up to 4095) above the 8-bit symbol, so every prefix
            // and symbol pair is unique.
            Integer code = table.get(prefix << 8 | symbol);
            if (code != null) {
                prefix = code;
                continue;
            }
            writer.write(prefix, codeSize);
            if (nextCode < 4096) {
                table.put(prefix << 8 | symbol, nextCode++);
                // The width grows only after the code one past the power of two has been assigned,
                // because a decoder adds each entry one code later than the encoder.
                if (nextCode > (1 << codeSize) && codeSize < 12) codeSize++;
            } else {
                // When all 4096 codes are used, a clear code resets the table and the width to 9
                // bits.
                writer.write(CLEAR, codeSize);
                table.clear();
                nextCode = END + 1;
                codeSize = 9;
            }
            prefix = symbol;
        }
        if (prefix >= 0) {
            writer.write(prefix, codeSize);
            // The end code must use the width that the decoder will have after reading the last
            // prefix.
            if (nextCode == (1 << codeSize) && codeSize < 12) codeSize++;
        }
        writer.write(END, codeSize);
        return writer.toByteArray();
    }

    private static final int CLEAR = 256;
    private static final int END = 257;

    private static class BitWriter {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int buffer;
        private int count;

        void write(int code, int size) {
            // Codes are packed from the low bit up; count stays below 8 between calls, so a 12-bit
            // code fits in the int.
            buffer |= code << count;
            count += size;
            while (count >= 8) {
                bytes.write(buffer & 0xFF);
                buffer >>>= 8;
                count -= 8;
            }
        }

        byte[] toByteArray() {
            // Flushes the last partial byte, with its unused high bits left at zero.
            if (count > 0) {
                bytes.write(buffer & 0xFF);
                count = 0;
            }
            return bytes.toByteArray();
        }
    }
}
