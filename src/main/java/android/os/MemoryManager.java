package android.os;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The background editor's pixel operations: flood erase and restore, the magic eraser, the refine
 * brush, the commit clean-ups and the edge finder. Every member is static and works on whole
 * pixel arrays. The Context arguments are accepted for the callers' sake and not used.
 * <p>
 * Colours are compared by their largest channel difference (red, green or blue), so a tolerance of
 * 30 accepts 200 against 170 but not 200 against 169.
 */
public final class MemoryManager {

    /**
     * The untouched photo. Restore tools copy from it and similarity is measured on it, so pixels
     * erased earlier still count by their first colour.
     */
    public static Bitmap original;

    /**
     * The working bitmap's pixels as they were when the stroke began (see begin). Operations that
     * can be re-run from a slider start from these pixels, so each run replaces the previous one.
     */
    public static int[] buffer;

    /**
     * Flat indices (y * width + x) of the points the refine brush went over in the current stroke.
     */
    public static int[] indices = new int[0];

    /** Alpha at or below this is cleared by the erase clean-up. */
    private static final int FAINT_ALPHA = 16;
    /** Alpha at or above this is made whole by the restore clean-up. */
    private static final int SOLID_ALPHA = 240;

    private MemoryManager() {
    }

    /**
     * Takes a snapshot of the working bitmap at the start of a stroke.
     */
    public static void begin(Bitmap work) {
        if (work == null || work.isRecycled()) {
            buffer = null;
            return;
        }
        buffer = pixels(work);
    }

    /**
     * Erases the region around (x, y) whose colour, measured on the original, stays within
     * tolerance of the colour at (x, y). The region grows through the four direct neighbours.
     * Run again with another tolerance, it first puts back the snapshot taken by begin.
     */
    public static void floodErase(Bitmap work, int x, int y, int replaceColor, int tolerance, Context context) {
        int w = work.getWidth(), h = work.getHeight();
        if (!inside(x, y, w, h)) return;
        int[] out = startPixels(work);
        int[] ref = reference(w, h, out);
        boolean[] region = grow(ref, w, h, x, y, tolerance);
        for (int i = 0; i < region.length; i++)
            if (region[i]) out[i] = replaceColor;
        work.setPixels(out, 0, w, 0, 0, w, h);
    }

    /**
     * Copies back from the original the region around (x, y) whose colour stays within tolerance
     * of the original's colour at (x, y). Re-runnable like floodErase.
     */
    public static void floodRestore(Bitmap work, int x, int y, int tolerance, Context context) {
        int w = work.getWidth(), h = work.getHeight();
        if (!inside(x, y, w, h) || !sameSize(original, w, h)) return;
        int[] out = startPixels(work);
        int[] ref = pixels(original);
        boolean[] region = grow(ref, w, h, x, y, tolerance);
        for (int i = 0; i < region.length; i++)
            if (region[i]) out[i] = ref[i];
        work.setPixels(out, 0, w, 0, 0, w, h);
    }

    /**
     * Background eraser: inside the circle of the given radius around (x, y), erases every pixel
     * whose original colour is within tolerance of the original colour under the centre. It works
     * on the current pixels, so successive calls along a drag add up.
     */
    public static void magicErase(Bitmap work, int x, int y, int replaceColor, int tolerance, int radius, Context context) {
        int w = work.getWidth(), h = work.getHeight();
        if (!inside(x, y, w, h)) return;
        int left = Math.max(0, x - radius), top = Math.max(0, y - radius);
        int right = Math.min(w - 1, x + radius), bottom = Math.min(h - 1, y + radius);
        int bw = right - left + 1, bh = bottom - top + 1;
        int[] out = new int[bw * bh];
        work.getPixels(out, 0, bw, left, top, bw, bh);
        int[] ref = out;
        if (sameSize(original, w, h)) {
            ref = new int[bw * bh];
            original.getPixels(ref, 0, bw, left, top, bw, bh);
        }
        int seed = ref[(y - top) * bw + (x - left)];
        int r2 = radius * radius;
        for (int j = 0; j < bh; j++) {
            int dy = top + j - y;
            for (int i = 0; i < bw; i++) {
                int dx = left + i - x;
                if (dx * dx + dy * dy > r2) continue;
                int k = j * bw + i;
                if (distance(ref[k], seed) <= tolerance) out[k] = replaceColor;
            }
        }
        work.setPixels(out, 0, bw, left, top, bw, bh);
    }

    /**
     * Refine brush, erasing: within radius of each point in indices, erases the pixels whose
     * original colour is within tolerance of the background sample. Re-runnable like floodErase.
     */
    public static void refineErase(Bitmap work, int bgSample, int replaceColor, int tolerance, int radius, Context context) {
        int w = work.getWidth(), h = work.getHeight();
        int[] out = startPixels(work);
        int[] ref = reference(w, h, out);
        boolean[] brush = brushArea(w, h, radius);
        for (int i = 0; i < brush.length; i++)
            if (brush[i] && distance(ref[i], bgSample) <= tolerance) out[i] = replaceColor;
        work.setPixels(out, 0, w, 0, 0, w, h);
    }

    /**
     * Refine brush, restoring: within radius of each point in indices, copies back the original
     * pixels that are not within tolerance of the background sample, so the subject returns and
     * the background stays erased. Re-runnable like floodErase.
     */
    public static void refineRestore(Bitmap work, int bgSample, int tolerance, int radius, Context context) {
        int w = work.getWidth(), h = work.getHeight();
        if (!sameSize(original, w, h)) return;
        int[] out = startPixels(work);
        int[] ref = pixels(original);
        boolean[] brush = brushArea(w, h, radius);
        for (int i = 0; i < brush.length; i++)
            if (brush[i] && distance(ref[i], bgSample) > tolerance) out[i] = ref[i];
        work.setPixels(out, 0, w, 0, 0, w, h);
    }

    /**
     * Clean-up after an erase stroke: pixels left nearly invisible by the soft brush edge are
     * cleared completely.
     */
    public static void clearFaintPixels(Bitmap work, Context context) {
        if (work == null || work.isRecycled()) return;
        int w = work.getWidth(), h = work.getHeight();
        int[] out = pixels(work);
        boolean changed = false;
        for (int i = 0; i < out.length; i++) {
            int a = out[i] >>> 24;
            if (a != 0 && a <= FAINT_ALPHA) {
                out[i] = 0;
                changed = true;
            }
        }
        if (changed) work.setPixels(out, 0, w, 0, 0, w, h);
    }

    /**
     * Clean-up after a restore stroke: pixels the soft brush edge brought back almost whole are
     * given the original pixel exactly.
     */
    public static void restoreSolidPixels(Bitmap work, Bitmap original, Context context) {
        if (work == null || work.isRecycled()) return;
        int w = work.getWidth(), h = work.getHeight();
        if (!sameSize(original, w, h)) return;
        int[] out = pixels(work);
        int[] ref = pixels(original);
        boolean changed = false;
        for (int i = 0; i < out.length; i++) {
            int a = out[i] >>> 24;
            if (a >= SOLID_ALPHA && out[i] != ref[i] && a < (ref[i] >>> 24)) {
                out[i] = ref[i];
                changed = true;
            }
        }
        if (changed) work.setPixels(out, 0, w, 0, 0, w, h);
    }

    /**
     * Edge finder. Only every step-th row and column is scanned, so an outline is sampled where it
     * crosses that grid: its points lie at most about step * 1.4 pixels apart. On a scanned row a
     * pixel is an edge when the difference between its left and right neighbours reaches
     * threshold percent of the full range and is the largest around it; columns are scanned the
     * same way with the upper and lower neighbours. With colour true the red, green, blue and
     * alpha channels count, otherwise only alpha (for a cut-out's outline).
     *
     * @return flat indices y * width + x of the edge pixels, in ascending order
     */
    public static int[] findEdgeIndices(Bitmap bmp, int step, int threshold, boolean colour, Context context) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = pixels(bmp);
        int limit = Math.max(1, threshold * 255 / 100);
        if (step < 1) step = 1;
        boolean[] edge = new boolean[w * h];
        int count = 0;
        for (int y = 0; y < h; y += step) {
            int row = y * w;
            for (int x = 1; x < w - 1; x++) {
                int d = difference(px[row + x - 1], px[row + x + 1], colour);
                if (d < limit) continue;
                int before = x > 1 ? difference(px[row + x - 2], px[row + x], colour) : 0;
                int after = x < w - 2 ? difference(px[row + x], px[row + x + 2], colour) : 0;
                if (d >= before && d > after && !edge[row + x]) {
                    edge[row + x] = true;
                    count++;
                }
            }
        }
        for (int x = 0; x < w; x += step) {
            for (int y = 1; y < h - 1; y++) {
                int d = difference(px[(y - 1) * w + x], px[(y + 1) * w + x], colour);
                if (d < limit) continue;
                int before = y > 1 ? difference(px[(y - 2) * w + x], px[y * w + x], colour) : 0;
                int after = y < h - 2 ? difference(px[y * w + x], px[(y + 2) * w + x], colour) : 0;
                if (d >= before && d > after && !edge[y * w + x]) {
                    edge[y * w + x] = true;
                    count++;
                }
            }
        }
        int[] result = new int[count];
        int n = 0;
        for (int i = 0; i < edge.length && n < count; i++)
            if (edge[i]) result[n++] = i;
        return result;
    }

    // ---------------------------------------------------------------------------------------

    private static int[] pixels(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        return px;
    }

    /**
     * The snapshot from begin when it fits the bitmap, otherwise the current pixels.
     */
    private static int[] startPixels(Bitmap work) {
        int w = work.getWidth(), h = work.getHeight();
        if (buffer != null && buffer.length == w * h) return buffer.clone();
        return pixels(work);
    }

    /**
     * The original's pixels when it matches the working size, otherwise the given ones.
     */
    private static int[] reference(int w, int h, int[] fallback) {
        return sameSize(original, w, h) ? pixels(original) : fallback;
    }

    private static boolean sameSize(Bitmap bmp, int w, int h) {
        return bmp != null && !bmp.isRecycled() && bmp.getWidth() == w && bmp.getHeight() == h;
    }

    private static boolean inside(int x, int y, int w, int h) {
        return x >= 0 && y >= 0 && x < w && y < h;
    }

    /**
     * Pixels within radius of any point in indices. Indices outside the bitmap are skipped.
     */
    private static boolean[] brushArea(int w, int h, int radius) {
        boolean[] area = new boolean[w * h];
        int[] points = indices;
        if (points == null) return area;
        int r2 = radius * radius;
        for (int index : points) {
            if (index < 0 || index >= w * h) continue;
            int cx = index % w, cy = index / w;
            for (int y = Math.max(0, cy - radius); y <= Math.min(h - 1, cy + radius); y++) {
                int dy = y - cy;
                for (int x = Math.max(0, cx - radius); x <= Math.min(w - 1, cx + radius); x++) {
                    int dx = x - cx;
                    if (dx * dx + dy * dy <= r2) area[y * w + x] = true;
                }
            }
        }
        return area;
    }

    /**
     * Region growing through the four direct neighbours from (x, y), over pixels within tolerance
     * of the seed pixel.
     */
    private static boolean[] grow(int[] ref, int w, int h, int x, int y, int tolerance) {
        boolean[] region = new boolean[w * h];
        int seed = ref[y * w + x];
        int[] queue = new int[w * h];
        int head = 0, tail = 0;
        queue[tail++] = y * w + x;
        region[y * w + x] = true;
        while (head < tail) {
            int i = queue[head++];
            int px = i % w, py = i / w;
            if (px > 0) tail = visit(ref, region, queue, tail, i - 1, seed, tolerance);
            if (px < w - 1) tail = visit(ref, region, queue, tail, i + 1, seed, tolerance);
            if (py > 0) tail = visit(ref, region, queue, tail, i - w, seed, tolerance);
            if (py < h - 1) tail = visit(ref, region, queue, tail, i + w, seed, tolerance);
        }
        return region;
    }

    private static int visit(int[] ref, boolean[] region, int[] queue, int tail, int i, int seed, int tolerance) {
        if (!region[i] && distance(ref[i], seed) <= tolerance) {
            region[i] = true;
            queue[tail++] = i;
        }
        return tail;
    }

    /**
     * Largest difference of the red, green and blue channels.
     */
    private static int distance(int c1, int c2) {
        int dr = Math.abs(Color.red(c1) - Color.red(c2));
        int dg = Math.abs(Color.green(c1) - Color.green(c2));
        int db = Math.abs(Color.blue(c1) - Color.blue(c2));
        return Math.max(dr, Math.max(dg, db));
    }

    private static int difference(int c1, int c2, boolean colour) {
        int da = Math.abs((c1 >>> 24) - (c2 >>> 24));
        return colour ? Math.max(da, distance(c1, c2)) : da;
    }
}
