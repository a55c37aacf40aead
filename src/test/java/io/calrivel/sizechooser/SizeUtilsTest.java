package io.calrivel.sizechooser;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SizeUtilsTest {

    @Test
    public void fitCountUsesBothPaperOrientationsAndASidewaysRow() {
        // 300 x 400 px photos on 4x6 in paper at 300 DPI: 4 x 4 upright, 6 x 3 with the paper turned.
        assertArrayEquals(new int[] {16, 18}, SizeUtils.minMaxCounts(300, 400, 1200, 1800));
        // 3 rows of 4 leave 350 px, enough for a row of 3 turned photos.
        assertArrayEquals(new int[] {15, 15}, SizeUtils.minMaxCounts(300, 400, 1200, 1550));
        // A 6 x 2 photo fits 7 x 5 paper twice one way and not at all the other way.
        assertArrayEquals(new int[] {0, 2}, SizeUtils.minMaxCounts(6, 2, 7, 5));
        assertArrayEquals(new int[] {0, 0}, SizeUtils.minMaxCounts(500, 500, 400, 1000));
    }
}
