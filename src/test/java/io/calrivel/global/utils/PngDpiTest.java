/*
 * Checks that ImageUtils.saveBitmap writes a density into the saved image and that PngDpi.readDpi
 * reads it back. A PNG gets a pHYs chunk in pixels per metre and a JPEG gets JFIF density in dots
 * per inch, with the format following the file extension. readDpi gives -1 when no usable density
 * exists: no pHYs chunk, unequal X and Y values, or a file that is missing.
 */
package io.calrivel.global.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PngDpiTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private File save(String name, int minSize, int dpi) throws Exception {
        File file = new File(ctx.getCacheDir(), name);
        // Saves a blank 40 x 30 bitmap with quality 90. minSize is the byte length the file is
        // padded to, and 0 means no padding.
        ImageUtils.saveBitmap(ctx, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), file.getAbsolutePath(), 90, minSize, dpi);
        return file;
    }

    @Test
    public void pngGetsAPhysChunkInPixelsPerMetre() throws Exception {
        File png = save("a.png", 0, 300);
        byte[] bytes = Files.readAllBytes(png.toPath());
        // pHYs right after IHDR: 11811 px/m both ways, unit 1 (metre).
        assertArrayEquals(new byte[] {0, 0, 0, 9, 'p', 'H', 'Y', 's', 0, 0, 0x2e, 0x23, 0, 0, 0x2e, 0x23, 1},
                Arrays.copyOfRange(bytes, 33, 50));
        // readDpi converts 11811 px/m back to 300 DPI.
        assertEquals(300, PngDpi.readDpi(ctx, Uri.fromFile(png)));
    }

    @Test
    public void jpegGetsTheJfifDensityInDotsPerInchAndKeepsItWhenPadded() throws Exception {
        File jpg = save("a.jpg", 0, 450);
        byte[] bytes = Files.readAllBytes(jpg.toPath());
        // Offset 6 follows the SOI marker, the APP0 marker and the 2-byte segment length.
        assertArrayEquals(new byte[] {'J', 'F', 'I', 'F', 0}, Arrays.copyOfRange(bytes, 6, 11));
        // Byte 13 is the units byte, where 1 means dots per inch. It is followed by X and Y
        // density, each 0x01c2 = 450.
        assertArrayEquals(new byte[] {1, 0x01, (byte) 0xc2, 0x01, (byte) 0xc2}, Arrays.copyOfRange(bytes, 13, 18));
        assertEquals(450, PngDpi.readDpi(ctx, Uri.fromFile(jpg)));

        File padded = save("b.jpeg", 20000, 300);
        // Padding makes the file exactly minSize bytes, and the density in the header is still
        // read as 300.
        assertEquals(20000, padded.length());
        assertEquals(300, PngDpi.readDpi(ctx, Uri.fromFile(padded)));
    }

    @Test
    public void unknownDensityReadsAsMinusOne() throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Bitmap.compress alone writes no pHYs chunk, so this PNG carries no density.
        Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, plain);
        File noPhys = new File(ctx.getCacheDir(), "plain.png");
        Files.write(noPhys.toPath(), plain.toByteArray());
        assertEquals(-1, PngDpi.readDpi(ctx, Uri.fromFile(noPhys)));

        byte[] jfif = Files.readAllBytes(save("c.jpg", 0, 300).toPath());
        // Byte 17 is the low byte of Y density, so 300 (0x012c) becomes 301 (0x012d). X and Y now
        // differ and the result is -1.
        jfif[17] = 0x2d;
        File uneven = new File(ctx.getCacheDir(), "uneven.jpg");
        Files.write(uneven.toPath(), jfif);
        assertEquals(-1, PngDpi.readDpi(ctx, Uri.fromFile(uneven)));
        // A file that does not exist also gives -1 rather than an exception.
        assertEquals(-1, PngDpi.readDpi(ctx, Uri.fromFile(new File(ctx.getCacheDir(), "missing.png"))));
    }
}
