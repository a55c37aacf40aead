/*
 * Reads and writes image resolution as whole dots per inch. insertDpi splices a 21-byte chunk
 * holding dots per metre after the first 33 bytes of a PNG. readDpi looks for that chunk at the
 * same offset or, for a JPEG, reads the JFIF density fields. writeJfifDpi patches those fields in
 * place.
 */
package io.calrivel.global.utils;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

public class PngDpi {
    private final static byte[] JPEG_HEADER = {(byte) 255, (byte) 216, (byte) 255},
        PNG_SIGNATURE = {(byte) -119, 80, 78, 71, 13, 10, 26, 10}, PHYS_CHUNK = {
        0, 0, 0, 9, 112, 72, 89, 115};

    /**
     * pngInput must hold at least 33 bytes; the result is 21 bytes longer, and pngInput is left
     * unchanged.
     */
    public static byte[] insertDpi(byte[] pngInput, int dpiInput) {
        byte[] physChunk = new byte[21], output;

        System.arraycopy(PHYS_CHUNK, 0, physChunk, 0, PHYS_CHUNK.length);

        // Converts inches to metres: 300 dpi gives 300 / 0.0254 = 11811.02, rounded to 11811.
        int dpm = Math.round(dpiInput / 0.0254f);

        physChunk[8] = (byte) (dpm >>> 24);
        physChunk[9] = (byte) ((dpm >> 16) & 0xff);
        physChunk[10] = (byte) ((dpm >> 8) & 0xff);
        physChunk[11] = (byte) (dpm & 0xff);
        physChunk[12] = physChunk[8];
        physChunk[13] = physChunk[9];
        physChunk[14] = physChunk[10];
        physChunk[15] = physChunk[11];
        // X and Y get the same big-endian value, followed by a unit byte of 1.
        physChunk[16] = 1;

        CRC32 crc32 = new CRC32();
        // The CRC covers bytes 4 through 16 and leaves out the first four.
        crc32.update(physChunk, 4, 13);

        int crcValue = (int) crc32.getValue();

        physChunk[17] = (byte) (crcValue >>> 24);
        physChunk[18] = (byte) ((crcValue >> 16) & 0xff);
        physChunk[19] = (byte) ((crcValue >> 8) & 0xff);
        physChunk[20] = (byte) (crcValue & 0xff);

        output = new byte[pngInput.length + 21];

        System.arraycopy(pngInput, 0, output, 0, 33);
        System.arraycopy(physChunk, 0, output, 33, 21);
        System.arraycopy(pngInput, 33, output, 54, pngInput.length - 33);

        return output;
    }

    /**
     * Any failure, including a provider that returns no stream, yields -1, and the stream is
     * closed either way.
     */
    public static int readDpi(Context context, Uri uri) {
        InputStream stream = null;

        try {
            stream = context.getContentResolver().openInputStream(uri);

            if (stream == null) throw new NullPointerException();

            return readDpi(stream);
        } catch (Exception e){
            e.printStackTrace();

            return -1;
        } finally {
            if (stream != null) try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static int readDpi(InputStream is)
        throws IOException {
        byte[] buffer = new byte[JPEG_HEADER.length];

        // Each read is a single call, so a stream that returns fewer bytes than requested yields
        // -1.
        if (is.read(buffer) != JPEG_HEADER.length) return -1;

        if (Arrays.equals(buffer, JPEG_HEADER)) {
            buffer = new byte[18 - JPEG_HEADER.length];

            // With the three header bytes already read, this covers stream bytes 0 to 17, so
            // buffer[14 - 3] is stream byte 14.
            if (is.read(buffer) != buffer.length) return -1;

            // JFIF X and Y density, big-endian
            int x = (buffer[14 - JPEG_HEADER.length] & 0xff) << 8 | (buffer[15 - JPEG_HEADER
                .length] & 0xff),
                y = (buffer[16 - JPEG_HEADER.length] & 0xff) << 8 | (buffer[17 - JPEG_HEADER
                    .length] & 0xff);

            return x == y ? x : -1;
        }

        byte[] mbuf = new byte[PNG_SIGNATURE.length - JPEG_HEADER.length];

        for (int i = 0; i < JPEG_HEADER.length; i++)
            if (PNG_SIGNATURE[i] != buffer[i]) return -1;

        if (is.read(mbuf) != mbuf.length) return -1;

        for (int i = JPEG_HEADER.length; i < PNG_SIGNATURE.length; i++)
            if (PNG_SIGNATURE[i] != mbuf[i - JPEG_HEADER.length]) return -1;

        // Reads stream bytes 8 to 53. The last 21 of them, stream bytes 33 to 53, are where
        // insertDpi writes its chunk, so a chunk at any other offset is not found.
        buffer = new byte[54 - PNG_SIGNATURE.length];

        int read = is.read(buffer);

        if (read != buffer.length) return -1;

        byte[] chunkBuffer = new byte[21];

        System.arraycopy(buffer, read - 21, chunkBuffer, 0, 21);

        for (int i = 0; i < PHYS_CHUNK.length; i++)
            if (PHYS_CHUNK[i] != chunkBuffer[i]) return -1;

        CRC32 crc32 = new CRC32();

        crc32.update(chunkBuffer, 4, 13);

        if (((int) crc32.getValue()) != (((chunkBuffer[17] & 0xff) << 24) | ((chunkBuffer[18] &
            0xff) << 16) | ((chunkBuffer[19] & 0xff) << 8) | (chunkBuffer[20] & 0xff))) return -1;

        int x = ((chunkBuffer[8] & 0xff) << 24) | ((chunkBuffer[9] & 0xff) << 16) | ((chunkBuffer
            [10] & 0xff) << 8) | (chunkBuffer[11] & 0xff),
            y = ((chunkBuffer[12] & 0xff) << 24) | ((chunkBuffer[13] & 0xff) << 16) | ((chunkBuffer
                [14] & 0xff) << 8) | (chunkBuffer[15] & 0xff);

        // Back to dots per inch: 11811 * 0.0254 = 299.9994, which rounds to 300. Unequal X and Y
        // give -1.
        return x == y ? Math.round(x * 0.0254f) : -1;
    }

    /**
     * Changes jfifInput in place, so it needs at least 18 bytes. Byte 13 becomes 1 and both
     * densities get dpi's low 16 bits in big-endian order, so 300 is stored as 0x01 0x2C.
     */
    public static void writeJfifDpi(byte[] jfifInput, int dpi) {
        jfifInput[13] = 1;

        jfifInput[14] = (byte) (dpi >> 8);
        jfifInput[15] = (byte) (dpi & 0xff);

        jfifInput[16] = jfifInput[14];
        jfifInput[17] = jfifInput[15];
    }
}
