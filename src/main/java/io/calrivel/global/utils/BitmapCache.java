/*
 * Serializes a bitmap's raw ARGB_8888 pixel bytes, with its width and height, to a file through
 * Java object streams, and turns such a file back into a bitmap. save builds a BitmapCache from a
 * bitmap and passes it to writeCache. load tries readCache first and, when that yields null,
 * decodes the path as an ordinary image file instead. toBitmap and bitmapFromPixels rebuild a
 * bitmap of the stored size from the byte array.
 */
package io.calrivel.global.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BitmapCache implements Serializable {
    private int width, height;
    /**
     * Pixel rows as copyPixelsToBuffer wrote them, getRowBytes() times height bytes in all.
     */
    private byte[] pixels;

    public BitmapCache(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        Bitmap originalBitmap = bitmap;

        // The copy has to come before recycle, which frees the original's pixels; the caller's
        // bitmap cannot be used once the constructor returns.
        bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        originalBitmap.recycle();

        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());

        bitmap.copyPixelsToBuffer(byteBuffer);

        pixels = byteBuffer.array();
    }

    /**
     * A path that holds no readable cache is passed to BitmapUtils.decodeFileBitmap instead. Any failure there
     * yields null.
     */
    public static Bitmap load(String path) {
        BitmapCache cache = readCache(path);

        if (cache == null) try {
            return BitmapUtils.decodeFileBitmap(new File(path), true, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            Diagnostics.logError(e);

            return null;
        }

        Bitmap result = cache.toBitmap();

        System.gc();

        return result;
    }


    /**
     * pixels must hold at least width*height*4 bytes or copyPixelsFromBuffer throws; a 100x50
     * image needs 20000 bytes.
     */
    public static Bitmap bitmapFromPixels(byte[] pixels, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer byteBuffer = ByteBuffer.wrap(pixels);

        ((Buffer) byteBuffer).rewind();
        bitmap.copyPixelsFromBuffer(byteBuffer);

        return bitmap;
    }

    public static BitmapCache readCache(String path) {
        try {
            File f = new File(path);
            // The stream is opened before the exists check, so a missing file raises
            // FileNotFoundException, lands in the catch below and returns null; an empty file also
            // returns null.
            FileInputStream fis = new FileInputStream(path);
            try {
                if (!f.exists() || (fis.available() == 0)) return null;

                ObjectInputStream is = new ObjectInputStream(fis);
                BitmapCache result = (BitmapCache) is.readObject();

                ImageUtils.closeQuietly(is);

                return result;
            } finally {
                ImageUtils.closeQuietly(fis);
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * The constructor has already recycled bitmap, so the caller must not draw it after this call;
     * the return value is writeCache's result.
     */
    public static boolean save(Bitmap bitmap, String path) {
        BitmapCache cache = new BitmapCache(bitmap);

        BitmapUtils.recycleBitmap(bitmap);

        System.gc();

        boolean result = writeCache(path, cache);

        System.gc();

        return result;
    }

    /**
     * Overwrites any file at path, and returns true only when writing and flushing raised no
     * IOException.
     */
    public static boolean writeCache(String path, BitmapCache cache) {
        try {
            FileOutputStream fos = new FileOutputStream(path);
            try {
                ObjectOutputStream outputStream = new ObjectOutputStream(fos);

                outputStream.writeObject(cache);
                outputStream.flush();

                ImageUtils.closeQuietly(outputStream);
            } finally {
                ImageUtils.closeQuietly(fos);
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }


    public Bitmap toBitmap() {
        return bitmapFromPixels(pixels, width, height);
    }
}
