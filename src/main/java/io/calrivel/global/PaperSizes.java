/*
 * Supplies the built-in paper list as one JSON text: a papers array where each entry has an id, a
 * name, pixel width and height, and side labels.
 */
package io.calrivel.global;

/**
 * The built-in paper sizes that the paper chooser (SnipPaperSize) lists. Width and height are
 * pixels at 300 DPI.
 */
public class PaperSizes {

    /**
     * Pixels are side length times 300: 4 in gives 1200, and 15 cm is about 5.91 in, so 1772 after
     * rounding.
     */
    private static final String DEFAULT_SIZES = "{\"papers\":["
            + "{\"id\":\"4x6\",\"name\":\"4x6 in\",\"width\":1200,\"height\":1800,\"detail\":\"4 x 6 in\",\"w\":\"4 in\",\"h\":\"6 in\"},"
            + "{\"id\":\"5x7\",\"name\":\"5x7 in\",\"width\":1500,\"height\":2100,\"detail\":\"5 x 7 in\",\"w\":\"5 in\",\"h\":\"7 in\"},"
            + "{\"id\":\"10x15\",\"name\":\"10x15 cm\",\"width\":1181,\"height\":1772,\"detail\":\"10 x 15 cm\",\"w\":\"10 cm\",\"h\":\"15 cm\"},"
            + "{\"id\":\"a4\",\"name\":\"A4\",\"width\":2480,\"height\":3508,\"detail\":\"210 x 297 mm\",\"w\":\"210 mm\",\"h\":\"297 mm\"},"
            + "{\"id\":\"letter\",\"name\":\"Letter\",\"width\":2550,\"height\":3300,\"detail\":\"8.5 x 11 in\",\"w\":\"8.5 in\",\"h\":\"11 in\"}"
            + "]}";

    public static String getDefaultSizes() {
        return DEFAULT_SIZES;
    }
}
