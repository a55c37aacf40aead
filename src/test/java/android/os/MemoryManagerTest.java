/*
 * Tests MemoryManager's pixel tools on a 20 x 20 picture. setUp stores the untouched picture in
 * the static original field and hands a mutable copy to begin. Each test then runs one tool on the
 * copy and reads single pixels back; an erased pixel reads as 0, fully transparent.
 */
package android.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryManagerTest {

    private Bitmap original;
    private Bitmap work;

    /** 20 x 20 white, with a black square from 5 to 14. */
    @Before
    public void setUp() {
        original = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.WHITE);
        for (int y = 5; y < 15; y++)
            for (int x = 5; x < 15; x++)
                original.setPixel(x, y, Color.BLACK);
        // The copy must be mutable because the tools write into it, while the original field keeps
        // the pixels that a restore brings back.
        work = original.copy(Bitmap.Config.ARGB_8888, true);
        // MemoryManager holds its state in static fields, so setUp sets them again before every
        // test.
        MemoryManager.original = original;
        MemoryManager.begin(work);
    }

    @Test
    public void floodEraseClearsTheConnectedBackgroundOnly() {
        // The flood is seeded at (1,1) in the white border and spreads round the square to the far
        // corner, but it stops at the black square.
        MemoryManager.floodErase(work, 1, 1, 0, 30, null);
        assertEquals(0, work.getPixel(0, 0));
        assertEquals(0, work.getPixel(19, 19));
        assertEquals(Color.BLACK, work.getPixel(10, 10));
    }

    @Test
    public void floodRestoreBringsBackTheRegionAndReRunsFromTheSnapshot() {
        // Erasing everything before begin makes the all-transparent picture the snapshot that
        // every restore run starts from.
        work.eraseColor(0);
        MemoryManager.begin(work);
        MemoryManager.floodRestore(work, 10, 10, 30, null);
        assertEquals(Color.BLACK, work.getPixel(10, 10));
        assertEquals(0, work.getPixel(1, 1));
        // a second run starts from the snapshot again, so only its own region is restored
        MemoryManager.floodRestore(work, 1, 1, 30, null);
        assertEquals(Color.WHITE, work.getPixel(1, 1));
        assertEquals(0, work.getPixel(10, 10));
    }

    @Test
    public void refineEraseTakesOnlyPixelsLikeTheSample() {
        // Index 5 * 20 + 5 = 105 is pixel (5,5), the square's top left corner. The test expects
        // white at (3,5), two pixels to its left, to be cleared, while (1,1), four pixels off on
        // both axes, stays white.
        MemoryManager.indices = new int[]{5 * 20 + 5};
        MemoryManager.refineErase(work, Color.WHITE, 0, 30, 3, null);
        assertEquals(0, work.getPixel(3, 5));
        assertEquals(Color.BLACK, work.getPixel(6, 6));
        assertEquals(Color.WHITE, work.getPixel(1, 1));
    }

    @Test
    public void edgesLieOnTheSquaresOutline() {
        int[] edges = MemoryManager.findEdgeIndices(original, 2, 8, true, null);
        assertTrue(edges.length > 0);
        for (int i : edges) {
            // Indices run row by row over a width of 20, so x is the remainder and y the quotient.
            // Every edge must lie within one pixel of the square's outer rows and columns, 5 and
            // 14.
            int x = i % 20, y = i / 20;
            boolean nearVertical = (x == 4 || x == 5 || x == 14 || x == 15) && y >= 4 && y <= 15;
            boolean nearHorizontal = (y == 4 || y == 5 || y == 14 || y == 15) && x >= 4 && x <= 15;
            assertTrue(x + "," + y, nearVertical || nearHorizontal);
        }
    }
}
