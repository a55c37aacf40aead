/*
 * Lets the user trace a selection outline over a bitmap, then erase that area from the bitmap or
 * paint it. Touches append LassoNode segments to nodes. appendNode extends lassoPath one node at a
 * time, and rebuildPath replays the whole list after edits, undo and redo. snapshotPath is that
 * outline closed around the view edge and drawn as a translucent guide fill. A background scan
 * fills a grid of cells of about 50 view pixels with image points, and nearestSnap pulls STICKY
 * segment ends onto the closest such point. setBitmap supplies the bitmap, the canvas that
 * commitPath draws through and the host activity.
 */
package np.com.njs.autophotos.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.MemoryManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;

import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.views.BitmapScaleView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;

import np.com.njs.autophotos.lasso.GridCell;
import np.com.njs.autophotos.lasso.LassoNode;

/**
 * All node and path coordinates are view pixels; bitmap, srcRect, destRectF, offsetX/offsetY and
 * scaleX/scaleY are inherited from BitmapScaleView.
 */
public class MagneticLassoView extends BitmapScaleView {
    private static final float START_RADIUS = ImageUtils.dpToPx(5);
    private static final float TOUCH_TOLERANCE = ImageUtils.dpToPx(5);
    private static final float POINT_RADIUS = ImageUtils.dpToPx(4);
    /**
     * Pick radius for edit-mode drags, halved for a pick made mid-move, and the distance a held
     * finger must move from lastPoint before a node drops after 1000 ms.
     */
    private static final float SNAP_DISTANCE = ImageUtils.dpToPx(20);
    /**
     * Search radius for nearestSnap, truncated to int there, and the arrowhead length of the start
     * marker in onDraw.
     */
    public static final float MARK_SIZE = ImageUtils.dpToPx(10);
    /**
     * Shared by every instance and returned by cellAt for any key not in cells, so lookups off the
     * grid get a cell instead of null.
     */
    public static GridCell DEFAULT_CELL = new GridCell(-1, -1);
    public Paint strokePaint, dashedPaint, guidePaint, pointStrokePaint;
    public Paint clearPaint;
    public Paint startPaint, pointFillPaint;
    /**
     * lassoPath is the traced outline, previewPath the dashed segment from lastPoint to the
     * finger, and snapshotPath a copy of lassoPath closed by closeLoop for the guide fill.
     */
    private Path lassoPath = new Path(), previewPath = new Path(), snapshotPath = new Path();
    public Paint restorePaint = new Paint();
    private int bgColor = Color.WHITE;
    //bitmap
    private int bitmapWidth = 0, bitmapHeight = 0;
    /**
     * freehand chooses the tracing branch in onTouchEvent; pointEditMode turns touches into drags
     * of existing nodes.
     */
    public boolean freehand = true, pointEditMode = false;
    private boolean magnetEnabled = false;
    /**
     * Holds nodes removed by undo; cleared when a tracing gesture ends, on commit and by clearAll,
     * so new input drops redo history.
     */
    public Stack<LassoNode> redoStack = new Stack<LassoNode>();
    /**
     * Each node is one segment from start to end; node 0 is the FIRST_POINT, created with start
     * equal to end. savedNodes holds the list as it was at the last commitPath, for restoreSaved.
     */
    public ArrayList<LassoNode> nodes = new ArrayList<LassoNode>(), savedNodes = new ArrayList<LassoNode>();
    /**
     * lastPoint is the end of the last real segment, on its snapped end when a STICKY segment
     * snapped, and anchors previews; preview drawing never moves it.
     */
    private PointF touchPoint, lastPoint = new PointF();
    /**
     * dragNode is the node whose end follows the finger in point edit mode; it is null between
     * gestures.
     */
    LassoNode dragNode, nextNode;
    /**
     * Keyed by PointF value, since PointF compares by coordinates; it is cleared at the start and
     * end of each scan so no snap from an older grid survives.
     */
    private LinkedHashMap<PointF,PointF> snapCache = new LinkedHashMap<PointF,PointF>(); //cache to snap point on grid
    /**
     * Example: with gridCols 11, the cell at column 5, row 2 has key 5 + 2 * 11 = 27.
     */
    private final SparseArray<GridCell> cells = new SparseArray<GridCell>(); //grid cells keyed by col + row * gridCols
    private int imageWidth = 0, imageHeight = 0, gridRows = 0, gridCols = 0;
    private BackgroundEditActivity host;
    // drawing on the bitmap: view coordinates are mapped to bitmap pixels
    private Canvas bitmapCanvas;
    /**
     * Set in updateDestRect: shift by the image rect's top-left corner, then scale by
     * scaleX/scaleY into bitmap pixels.
     */
    private final Matrix viewToBitmap = new Matrix();
    PathEffect cornerEffect = new CornerPathEffect(ImageUtils.dpToPx(8)), dashEffect = new DashPathEffect(
            new float[]{ImageUtils.dpToPx(3), ImageUtils.dpToPx(3)}, ImageUtils.dpToPx(3)), dotEffect = new DashPathEffect(
            new float[]{ImageUtils.dpToPx(1), ImageUtils.dpToPx(3)}, ImageUtils.dpToPx(1));
    //flags
    public boolean awaitingStart = true;
    /**
     * leftStart: the finger has moved past TOUCH_TOLERANCE from the start point; nearStart: it has
     * come back within it, which closes the loop on ACTION_UP; idle: it has left lastPoint since
     * the last node, which arms undo by return.
     */
    private boolean leftStart = false, nearStart = false, idle = false;
    /**
     * When the current hold began; reset on ACTION_DOWN in the preview branch, on each node
     * dropped by holding and on undo by return.
     */
    private long holdStartMillis = 0;
    /**
     * Set while an image scan runs so analyzeImage can't start a second one.
     */
    private boolean busy = false;

    /**
     * Maps a view point to its grid cell by its fraction across the image rect. Example:
     * imageWidth 500 gives gridCols 11, so x - offsetX = 260 gives column (int)(260 / 500 * 11) =
     * 5. Keys missing from cells yield DEFAULT_CELL through cellAt.
     */
    private GridCell cellFor(PointF pt) {
        int col = (int) ((pt.x - offsetX) / imageWidth * gridCols),
                row = (int) ((pt.y - offsetY) / imageHeight * gridRows);
        return cellAt(col, row);
    }

    /**
     * Shared by all three constructors.
     */
    private void init() {
        initPaints();
        setDrawingCacheEnabled(true);
    }

    /**
     * Lays a grid over the displayed image with one cell per started 50 view pixels each way, so a
     * 500 by 230 image gets 11 columns and 5 rows. It reads destRectF, so it must run after
     * super.updateDestRect.
     */
    private void buildCells() {
        cells.clear();
        imageWidth = (int) destRectF.width();
        imageHeight = (int) destRectF.height();
        gridCols = imageWidth / 50 + 1;
        gridRows = imageHeight / 50 + 1;
        for (int i = 0; i < gridCols; i++) {
            for (int j = 0; j < gridRows; j++) {
                cells.put(i + j * gridCols, new GridCell(j, i));
            }
        }
        for (int i = 0; i < cells.size(); i++) {
            GridCell entry = cells.get(cells.keyAt(i));
            // For k = -1 and 1 the four calls add two horizontal, two vertical and four diagonal
            // neighbours, eight in all; at the border cellAt supplies DEFAULT_CELL for the missing
            // ones.
            for (int k = -1; k <= 1; k++) {
                if (k == 0) continue;
                entry.addNeighbour(cellAt(entry.column + k, entry.row));
                entry.addNeighbour(cellAt(entry.column, entry.row + k));
                entry.addNeighbour(cellAt(entry.column + k, entry.row + k));
                entry.addNeighbour(cellAt(entry.column - k, entry.row + k));
            }

        }
    }

    /**
     * Returns the first node's end, or null until a node exists.
     */
    private PointF getStartPoint() {
        return nodes.isEmpty() ? null : nodes.get(0).end;
    }

    /**
     * Called after each change to lassoPath; when closeLoop declines, snapshotPath stays an open
     * copy of the outline.
     */
    private void updateSnapshot() {
        snapshotPath.set(lassoPath);
        closeLoop(snapshotPath);
        invalidate();
    }

    /**
     * strokePaint draws the outline, dashedPaint the preview and start circle, guidePaint the
     * translucent green fill of snapshotPath, clearPaint erases bitmap pixels on commit, and the
     * point paints draw edit handles.
     */
    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(ImageUtils.dpToPx(1));
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setPathEffect(cornerEffect);
        strokePaint.setShadowLayer(1, 1, 1, Color.BLACK);
        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setStrokeWidth(ImageUtils.dpToPx(1));
        clearPaint.setColor(bgColor);
        clearPaint.setPathEffect(cornerEffect);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Copies clearPaint's fill style and corner effect; removing the CLEAR xfermode makes it
        // paint instead of erase.
        guidePaint = new Paint(clearPaint);
        guidePaint.setColor(Color.argb(64, 0, 255, 0));
        guidePaint.setXfermode(null);
        startPaint = new Paint(strokePaint);
        startPaint.setStyle(Paint.Style.FILL);
        pointFillPaint = new Paint();
        pointFillPaint.setAntiAlias(true);
        pointFillPaint.setStyle(Paint.Style.FILL);
        pointFillPaint.setColor(Color.WHITE);
        pointStrokePaint = new Paint();
        pointStrokePaint.setAntiAlias(true);
        pointStrokePaint.setStyle(Paint.Style.STROKE);
        pointStrokePaint.setColor(Color.WHITE);
        dashedPaint = new Paint();
        dashedPaint.setColor(Color.WHITE);
        dashedPaint.setAntiAlias(true);
        dashedPaint.setStrokeWidth(ImageUtils.dpToPx(1));
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeJoin(Paint.Join.ROUND);
        dashedPaint.setStrokeCap(Paint.Cap.ROUND);
        dashedPaint.setPathEffect(dashEffect);
        dashedPaint.setShadowLayer(1, 1, 1, Color.BLACK);
    }

    /**
     * Returns whether redoSteps should pop again.
     */
    private boolean redoOne() {
        boolean more = false;
        if (!redoStack.isEmpty()) {
            LassoNode node = redoStack.pop();
            nodes.add(node);
            // Goes on while the next node is FREE, so a stroke comes back with its start segment.
            more = !redoStack.isEmpty() && redoStack.peek().type == LassoNode.Type.FREE;
        }
        return more;
    }

    /**
     * Moves the last node to redoStack and reports whether it was FREE, so undoSteps keeps going
     * through a drag's FREE nodes and stops after its opening POLYGON node.
     */
    private boolean undoOne() {
        boolean more = false;
        if (!nodes.isEmpty()) {
            LassoNode node = nodes.get(nodes.size() - 1);
            nodes.remove(node);
            redoStack.push(node);
            more = node.type == LassoNode.Type.FREE;
        }
        return more;
    }

    /**
     * Searches pt's cell and then its neighbours for the scanned point closest to pt and strictly
     * nearer than MARK_SIZE. If none qualifies it returns pt itself, and the result is cached
     * either way. Callers compare the result with their argument by identity to tell whether a
     * snap happened. Any exception returns pt without caching.
     */
    private PointF nearestSnap(PointF pt) {
        try{
        PointF nearest = snapCache.get(pt);
        if (nearest != null) return nearest;
        // The int cast truncates, for example a 27.5 px MARK_SIZE becomes 27.
        int distance = (int) MARK_SIZE;
        nearest = pt;
        GridCell cell = cellFor(pt);
        //look in the current box at first
        for (PointF dot : cell.getPoints()) {
            int d = ImageUtils.distance(pt, dot);
            if (d < distance) {
                distance = d;
                nearest = dot;
            }
        }
        //then check the neighbouring boxes
        for (GridCell box : cell.getNeighbours()) {
            for (PointF dot : box.getPoints()) {
                int d = ImageUtils.distance(pt, dot);
                if (d < distance) {
                    distance = d;
                    nearest = dot;
                }
            }
        }
        snapCache.put(pt, nearest);
        return nearest;
        }catch (Exception e){
            return pt;
        }
    }

    /**
     * Returns ten points at tenths of the way from start to end, excluding start and ending at
     * end, each snapped. Example: start (0,0) and end (100,50) give (10,5) for i = 1 and (30,15)
     * for i = 3 before snapping.
     */
    private List<PointF> snapLine(PointF start, PointF end) {
        List<PointF> points = new ArrayList<PointF>();
        float dt = 10;
        for (int i = 1; i <= dt; i++) {  //ten points in the line between
            PointF pt = new PointF((i * end.x + (10 - i) * start.x) / dt,
                    (i * end.y + (10 - i) * start.y) / dt);
            pt = nearestSnap(pt);
            points.add(pt);
        }
        return points;
    }

    /**
     * Chooses which node a point-edit touch grabs, and inserts a node when the touch lies on a
     * segment. Nodes are ranked by the squared distance from their end to the point, and the
     * nearest picks the case below. Needs a non-empty nodes list, since clone.get(0) is read
     * without a check. Returns null when the nearest node is not the last and the point is on
     * neither of its adjacent segments.
     */
    private LassoNode insertNode(final PointF point, float distance) {
        ArrayList<LassoNode> clone = new ArrayList<LassoNode>();
        clone.addAll(nodes);
        Collections.sort(clone, new Comparator<LassoNode>() {
            @Override
            public int compare(LassoNode t0, LassoNode t1) {
                if (t0.start == null || t1.start == null || t0.end == null ||
                        t1.end == null) return 1;
                double d0 = ImageUtils.squaredDistance(t0.end, point), d1 =
                        ImageUtils.squaredDistance(t1.end, point);
                if (d0 < d1) return -1;
                else if (d0 > d1) return 1;
                return 0;
            }

        });
        // Segments touched by an edit take the current mode's type, so they redraw snapped or
        // straight.
        LassoNode.Type type = magnetEnabled ? LassoNode.Type.STICKY : LassoNode.Type.POLYGON;
        LassoNode placeBeforeNode = clone.get(0), placeAfterNode;
        int index = nodes.indexOf(placeBeforeNode);
        // Node 0 has no length to split, so the tests below run on node 1 instead.
        if (index == 0) { //first node: return it if close, otherwise go on with the second node
            if (ImageUtils.distance(placeBeforeNode.end, point) < distance) {
                return placeBeforeNode;
            }
            // A lone start node is grabbed from any distance.
            if (nodes.size() == 1) {
                return placeBeforeNode;
            }
            placeBeforeNode = nodes.get(1);
            index = 1;
        }
        if (ImageUtils.distance(placeBeforeNode.end, point) < distance) { //a node: update both following and preceding segments
            if (index < nodes.size() - 1) {
                placeAfterNode = nodes.get(index + 1);
                placeAfterNode.type = type;
            }
            placeBeforeNode.type = type;
            return placeBeforeNode;
        }
        //not a node: attach it with a new node
        else if (ImageUtils.isObtuseAngle(placeBeforeNode.start, point, placeBeforeNode.end) &&
                ImageUtils.triangleHeight(point, placeBeforeNode.start, placeBeforeNode.end) < distance) { //on the segment: split and insert
            //from this to next node we want to insert new node
            LassoNode newNode = new LassoNode(point, new PointF(placeBeforeNode.end.x,
                    placeBeforeNode.end.y), placeBeforeNode.type);
            // Example: a segment from A to B with the touch P over it becomes A to P, which is
            // returned for the drag, and P to B as newNode.
            placeBeforeNode.end = point;
            placeBeforeNode.type = type;
            newNode.type = type;
            nodes.add(index + 1, newNode);
            return placeBeforeNode;
        } else if (index < nodes.size() - 1) { //line segment to following node
            placeAfterNode = nodes.get(index + 1);
            if (ImageUtils.isObtuseAngle(placeAfterNode.start, point, placeAfterNode.end) &&
                    ImageUtils.triangleHeight(point, placeAfterNode.start, placeAfterNode.end) < distance) {
                //within a line segment: insert a new node between the start of the following segment
                //and this point, the following segment then starting at this point
                LassoNode newNode = new LassoNode(new
                        PointF(placeAfterNode.start.x,
                        placeAfterNode.start.y),
                        point, //to this point
                        placeBeforeNode.type);
                // The following segment now starts at the point and the new node ends there.
                // Returning newNode makes the drag move that shared point.
                placeAfterNode.start = point;
                placeAfterNode.type = type;
                newNode.type = type;
                nodes.add(index + 1, newNode);
                return newNode;
            }
        }
        //not near any node or line segment: extend the vector from the last point
        else if (index == nodes.size() - 1) {
            // The nearest node is the last one and the point is off its segment, so a new segment
            // from a copy of its end to the point is appended and returned for the drag.
            PointF last = new PointF(placeBeforeNode.end.x, placeBeforeNode.end.y);
            LassoNode newNode = new LassoNode(last, point, placeBeforeNode.type);
            nodes.add(newNode);
            return newNode;
        }

        // handleEditDrag then retries on each move with half the radius until something is
        // grabbed.
        return null;
    }

    /**
     * Row-major key; any key absent from cells returns DEFAULT_CELL.
     */
    private GridCell cellAt(int col, int row) {
        int index = col + row * gridCols;
        return cells.get(index, DEFAULT_CELL);
    }

    /**
     * preview keeps lastPoint from moving. update refreshes the closed guide copy; rebuildPath
     * passes false and refreshes once after replaying every node.
     */
    private void appendNode(Path path, LassoNode node, boolean preview, boolean update) {
        //a sticky node is drawn along snapped points from its start to its end
        switch (node.type) {
            case FIRST_POINT:
                PointF pt = node.end;
                // Only the drawn start is snapped; trackPoint records the raw end.
                if (magnetEnabled) pt = nearestSnap(pt);
                path.moveTo(pt.x, pt.y);
                trackPoint(node.end, preview);
                break;
            case STICKY:
                PointF cur = nearestSnap(node.end);
                // The segment runs from the snapped start through ten snapped points, the last
                // being the snapped end; when nearestSnap handed back node.end itself, the case
                // falls through to a straight line.
                if (cur != node.end) {
                    cur = nearestSnap(node.start);
                    List<PointF> points = snapLine(cur, node.end);
                    for (int i = 0; i < points.size(); i++) {
                        pt = points.get(i);
                        path.lineTo(pt.x, pt.y);
                    }
                    // The last snapped point is where the outline actually ends, so the next
                    // segment continues from there.
                    PointF pt0 = points.get(points.size() - 1);
                    trackPoint(pt0, preview);
                    break;
                }
                //nothing to snap to: draw a straight line
            case POLYGON:
            case FREE:
                path.lineTo(node.end.x, node.end.y);
                trackPoint(node.end, preview);
                break;
        }
        if (update) {
            updateSnapshot();
        }
    }

    /**
     * Only real segments move the anchor used by previews and by undo by return.
     */
    private void trackPoint(PointF pt, boolean previewing) {
        if (previewing) return;
        lastPoint = pt;
    }

    /**
     * Returns pointEditMode, so onTouchEvent skips tracing whenever edit mode is on, even with no
     * nodes. ACTION_DOWN grabs within SNAP_DISTANCE, and a move without a grab retries within half
     * of it.
     */
    private boolean handleEditDrag(MotionEvent event) {
        if (pointEditMode && nodes.size() > 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragNode = insertNode(touchPoint, SNAP_DISTANCE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragNode == null) {
                        dragNode = insertNode(touchPoint, SNAP_DISTANCE / 2);
                    } else {
                        // The first node's start and end are one point, so both follow the finger.
                        if (dragNode.type == LassoNode.Type.FIRST_POINT) {
                            dragNode.start = touchPoint;
                        }
                        dragNode.end = touchPoint;
                        int index = nodes.indexOf(dragNode);
                        // Giving the next node the same PointF as its start keeps the two segments
                        // joined at the dragged end.
                        if (index < nodes.size() - 1) {
                            nextNode = nodes.get(index + 1);
                            nextNode.start = dragNode.end;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    dragNode = null;
                    break;
            }
            rebuildPath();
        }
        return pointEditMode;
    }

    /**
     * Replays every node into lassoPath; this is needed after any change to nodes other than an
     * append, and it leaves lastPoint on the last node's end.
     */
    private void rebuildPath() {
        lassoPath.reset();
        for (LassoNode node : nodes) {
            appendNode(lassoPath, node, false, false);
        }
        updateSnapshot();
    }

    /**
     * The threshold is in view pixels. For example, bitmapWidth 1000 with scaleX 2 requires
     * start and end at least 1000 / 2 * 0.8 = 400 px apart horizontally.
     */
    public boolean isOutsideImage() {
        //start and end differ and lie at least 80% of the scaled bitmap width apart
        if (nodes.size() < 2) return false;
        PointF start = nodes.get(0).start;
        // Snapped exactly as in closeLoop, so both agree on where the outline starts.
        if (magnetEnabled) start = nearestSnap(start);
        PointF end = nodes.get(nodes.size() - 1).end;
        // An end with the same coordinates as the start gives false.
        if (start.x == end.x && start.y == end.y) return false;
        else return Math.abs(start.x - end.x) >= bitmapWidth / scaleX * 0.8f;
    }
    //constructors

    public MagneticLassoView(Context context) {
        super(context);
        init();
    }

    public MagneticLassoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MagneticLassoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The bitmap canvas maps view coordinates to bitmap coordinates, so paths built in view space
     * draw onto the bitmap directly. The grid is rebuilt because cell size follows imageRect. The
     * base calls this on every draw; only a new fit (srcRect cleared) rebuilds, so the edge
     * points stay.
     * A new fit empties the grid, so the edge points are scanned again for it.
     */
    @Override
    protected void updateDestRect() {
        // srcRect already set means the current fit is done; with no bitmap there is nothing to
        // fit.
        if (bitmap == null || srcRect != null) return;
        super.updateDestRect(); //to compute imageRect first
        //convert screen coordinates to image coordinates
        viewToBitmap.reset();
        viewToBitmap.postTranslate(-destRectF.left, -destRectF.top);
        viewToBitmap.postScale(scaleX, scaleY);
        bitmapCanvas.setMatrix(viewToBitmap);
        buildCells();
        // analyzeImage's onPreExecute sets busy before calling back into this method, so the
        // nested call returns at once without starting a second scan.
        analyzeImage();
    }

    /**
     * Restores the nodes stored by the last commitPath and empties the store, so a second call
     * restores nothing. They were copied before closeLoop added its edge segments, so only the
     * user's own outline comes back.
     */
    public void restoreSaved() {
        nodes.clear();
        nodes.addAll(savedNodes);
        savedNodes.clear();
        rebuildPath();
    }

    public boolean getMagnetEnabled() {
        return this.magnetEnabled;
    }

    public Path getPath() {
        return this.lassoPath;
    }

    /**
     * Over the base drawing, draws the bitmap, the outline and its closed guide fill, the dashed
     * preview, the start marker or dot, and the edit handles, in that order.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) return;
        // The first draw after a new fit sets the image rect, which also builds the grid and
        // starts the scan.
        if (srcRect == null) updateDestRect(); //get image rectangle on screen
        canvas.drawBitmap(bitmap, srcRect, destRect, paint);
        if (!lassoPath.isEmpty()) {
            canvas.drawPath(lassoPath, strokePaint);
            canvas.drawPath(snapshotPath, guidePaint);
        }
        if (!previewPath.isEmpty()) canvas.drawPath(previewPath, dashedPaint);
        if (nearStart && getStartPoint() != null) {
            canvas.drawCircle(getStartPoint().x, getStartPoint().y, START_RADIUS, dashedPaint);
        }
        // While waiting for the first node, an arrow runs from the finger to the image's left edge
        // at the finger's height, where ACTION_UP will place the start. touchPoint must already be
        // set by a touch or resetTouchPoint.
        if (awaitingStart && nodes.isEmpty()) { //start point pointer
            canvas.drawLine(offsetX + MARK_SIZE, touchPoint.y - TOUCH_TOLERANCE,
                    offsetX, touchPoint.y, strokePaint);
            canvas.drawLine(offsetX + MARK_SIZE, touchPoint.y + TOUCH_TOLERANCE,
                    offsetX, touchPoint.y, strokePaint);
            canvas.drawLine(touchPoint.x, touchPoint.y, offsetX, touchPoint.y, strokePaint);
            canvas.drawCircle(touchPoint.x, touchPoint.y, TOUCH_TOLERANCE * 2,
                    strokePaint);
            canvas.drawCircle(touchPoint.x, touchPoint.y, TOUCH_TOLERANCE * 2,
                    pointFillPaint);
        }
        if (nodes.size() == 1) { //draw only one start point
            canvas.drawCircle(nodes.get(0).end.x, nodes.get(0).end.y, TOUCH_TOLERANCE / 2, startPaint);
            // Clearing leftStart here means the finger must leave the start radius again before
            // nearStart can turn on.
            leftStart = false;
        }
        //snap to grid at drawing
        if (pointEditMode) {
            for (LassoNode node : nodes) {
                // FREE nodes get no handle; with the magnet on, each handle sits on the snapped
                // end.
                if (node.type != LassoNode.Type.FREE) {
                    PointF p = node.end;
                    if (magnetEnabled) p = nearestSnap(p);
                    canvas.drawCircle(p.x, p.y, POINT_RADIUS, node == dragNode ? pointFillPaint : pointStrokePaint);
                }
            }
        }
    }

    /**
     * Traces the outline. With freehand or the magnet on, a drag shows a dashed preview from
     * lastPoint. Outside freehand, holding the finger long enough drops a node, and in this branch
     * ACTION_UP always adds one. Otherwise each press adds a POLYGON node and each move a FREE
     * node. ACTION_UP closes the loop when the finger is near the start and clears redo.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchPoint = new PointF(event.getX(), event.getY());
        if (handleEditDrag(event)) return true;
        if (getStartPoint() != null && ImageUtils.distance(touchPoint, getStartPoint()) > TOUCH_TOLERANCE && !leftStart) {
            leftStart = true;
        }
        if (!idle && ImageUtils.distance(lastPoint, touchPoint) > TOUCH_TOLERANCE) {
            idle = true;
        }
        // True only after the finger has left the start and come back within TOUCH_TOLERANCE of
        // it.
        nearStart = getStartPoint() != null && nodes.size() > 0 && leftStart && ImageUtils.distance(getStartPoint(), touchPoint) < TOUCH_TOLERANCE;
        if (freehand || magnetEnabled) {
            previewPath.reset();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN starts the hold timer, then falls through to the move handling.
                    holdStartMillis = System.currentTimeMillis();
                case MotionEvent.ACTION_MOVE:
                    // No node is made until ACTION_UP places the first one; meanwhile only the
                    // lens is hidden.
                    if (awaitingStart || nodes.isEmpty()) {
                        if (awaitingStart) host.magnifier.setShowLens(false);
                        break;
                    }
                    int distance = ImageUtils.distance(lastPoint, touchPoint);
                    //moving back close to the last point undoes it
                    if (!freehand && idle && distance < SNAP_DISTANCE
                            && distance < TOUCH_TOLERANCE) {
                        undoSteps(); //undo last node
                        idle = false;
                        holdStartMillis = System.currentTimeMillis();
                    }
                    // Outside freehand, a node drops at the finger once the hold has lasted 2000
                    // ms, or 1000 ms with the finger at least SNAP_DISTANCE from lastPoint; the
                    // timer then restarts. Example: 1200 ms at 30 dp away drops a node, while 1200
                    // ms at 10 dp only previews.
                    long holdMillis = System.currentTimeMillis() - holdStartMillis;
                    if (freehand || (distance < SNAP_DISTANCE ||
                            holdMillis < 1000) && holdMillis < 2000) {
                        previewPath.moveTo(lastPoint.x, lastPoint.y);
                        LassoNode node = new LassoNode(lastPoint, touchPoint,
                                magnetEnabled ? LassoNode.Type.STICKY : LassoNode.Type.POLYGON);
                        appendNode(previewPath, node, true, false);
                        break; //don't proceed with functional node creation
                    }
                    holdStartMillis = System.currentTimeMillis();
                    idle = false;
                case MotionEvent.ACTION_UP: //one way motion
                    LassoNode node;
                    // On an empty list the start is pinned to the image's left edge at the
                    // finger's height while awaitingStart, matching the arrow drawn in onDraw.
                    if (nodes.isEmpty()) { //first node
                        PointF pt = new PointF(awaitingStart ? offsetX : touchPoint.x, touchPoint.y);
                        node = new LassoNode(pt, pt, LassoNode.Type.FIRST_POINT);
                        awaitingStart = false;
                    } else
                        node = new LassoNode(nodes.get(nodes.size() - 1).end, touchPoint,
                                magnetEnabled ? LassoNode.Type.STICKY : LassoNode.Type.POLYGON);
                    nodes.add(node);
                    appendNode(lassoPath, node, false, true);
            }

        } else { //single-point mode
            // A press adds a POLYGON segment and every move a FREE one, so undoSteps and redoSteps
            // treat a drag as one run back to its press.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                LassoNode node;
                if (nodes.isEmpty()) node = new
                        LassoNode(touchPoint, touchPoint, LassoNode.Type.FIRST_POINT);
                else node = new LassoNode(nodes.get(nodes.size() - 1).end, touchPoint,
                        event.getAction() == MotionEvent.ACTION_DOWN ?
                                LassoNode.Type.POLYGON : LassoNode.Type.FREE);
                nodes.add(node);
                appendNode(lassoPath, node, false, true);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The closing segment ends on the first node's end, which closes the loop in
            // lassoPath.
            if (nearStart) { //close the loop to snap end
                if (nodes.size() > 1) {
                    PointF start = nodes.get(nodes.size() - 1).end;
                    LassoNode node = new LassoNode(start, nodes.get(0).end, LassoNode.Type.POLYGON);
                    nodes.add(node);
                    appendNode(lassoPath, node, false, true);
                }
                nearStart = false;
            }
            idle = true;
            // Any finished gesture starts a new history branch.
            redoStack.clear();
            host.updateButtons();
        }
        invalidate();
        return true;
    }

    /**
     * Removes one non-FREE node, or a run of up to 6 FREE nodes, stopping after the first non-FREE
     * node it removes. The check size++ >= 5 breaks on the sixth true result. redoSteps puts
     * back the same run, the non-FREE node first and then the FREE nodes after it.
     */
    public void undoSteps() {
        if (nodes.size() > 0) {
            int size = 0;
            while (undoOne()) {
                if (size++ >= 5) break;
            }
            rebuildPath();
        }
    }

    /**
     * Restores the guide fill's alpha to 64, the value set in initPaints.
     */
    public void dimPreview() {
        guidePaint.setAlpha(64);
    }

    public void redoSteps() {
        if (redoStack.size() > 0) {
            int size = 0;
            while (redoOne()) {
                if (size++ >= 5) break;
            }
            rebuildPath();
        }
    }

    /**
     * Every node goes to redoStack, so redoAll can bring the whole outline back until the next
     * gesture ends.
     */
    public void undoAll() {
        while (nodes.size() > 0) undoOne();
        host.remapCheck.setChecked(false);
        rebuildPath();
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        clearPaint.setColor(bgColor);
    }

    /**
     * Ignores null or recycled bitmaps. The bitmap must be mutable, since Canvas(Bitmap) rejects
     * immutable ones. The view's context must be a BackgroundEditActivity, whose buttons, checks,
     * magnifier and history this view updates.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        this.bitmap = bitmap;
        bitmapWidth = this.bitmap.getWidth();
        bitmapHeight = this.bitmap.getHeight();
        bitmapCanvas = new Canvas(this.bitmap);
        // Carries over the current view-to-bitmap mapping; updateDestRect sets it again on the
        // next fit.
        bitmapCanvas.setMatrix(viewToBitmap);
        if (host == null) host = ((BackgroundEditActivity) getContext());
        invalidate();
    }

    /**
     * Rebuilding re-snaps or un-snaps the drawn start, since FIRST_POINT checks magnetEnabled when
     * drawn; STICKY segments snap either way.
     */
    public void setMagnetEnabled(boolean magnetEnabled) {
        this.magnetEnabled = magnetEnabled;
        rebuildPath();
    }

    public void setRestorePaint(Paint paint) {
        // A fill copy, so commitPath paints the whole enclosed area rather than its outline.
        this.restorePaint = new Paint(paint);
        restorePaint.setStyle(Paint.Style.FILL);
    }

    public void redoAll() {
        while (redoStack.size() > 0) {
            redoOne();
        }
        rebuildPath();
    }

    /**
     * Unlike undoAll, it leaves nothing to redo or restore.
     */
    public void clearAll() {
        savedNodes.clear();
        nodes.clear();
        redoStack.clear();
        lassoPath.reset();
        snapshotPath.reset();
        invalidate();
    }

    public void resetTouchPoint() {
        // The view's centre unless a pivot was set; it gives onDraw's start arrow a position
        // before the first touch.
        touchPoint = new PointF(getPivotX(), getPivotY());
    }

    /**
     * When the outline spans most of the image width, closes it around the outside of the view:
     * from the end sideways past the edge, up past the top, across, down to the start's height and
     * in to the start. Example: width 1080, start (100,500) and end (980,520) go through
     * (1095,520), (1095,-15), (-15,-15) and (-15,500) to the start. On lassoPath the five segments
     * also join nodes; on any other path they draw as preview, so lastPoint stays. Otherwise it
     * returns false and leaves path unchanged.
     */
    public boolean closeLoop(Path path) {
        if (!isOutsideImage()) return false;
        PointF start = nodes.get(0).start;
        if (magnetEnabled) start = nearestSnap(start);
        final PointF end = nodes.get(nodes.size() - 1).end;
        float dr = 15, right = getWidth() + dr, left = -dr, top = -dr;
        // Swapped so the loop leaves toward the end's side; the new right edge is 0 rather than
        // -dr.
        if (start.x > end.x) { //end lies left of start: go around via the left edge
            left = right;
            right = 0;
        }
        List<LassoNode> nodeList = new ArrayList<LassoNode>();
        nodeList.add(new LassoNode(end, new PointF(right, end.y), LassoNode.Type.POLYGON));
        nodeList.add(new LassoNode(new PointF(right, end.y), new PointF(right, top), LassoNode.Type.POLYGON));
        nodeList.add(new LassoNode(new PointF(right, top), new PointF(left, top), LassoNode.Type.POLYGON));
        nodeList.add(new LassoNode(new PointF(left, top), new PointF(left, start.y), LassoNode.Type.POLYGON));
        nodeList.add(new LassoNode(new PointF(left, start.y), start, LassoNode.Type.POLYGON));
        for (LassoNode node : nodeList) {
            appendNode(path, node, path != lassoPath, false);
        }
        if (lassoPath == path) {
            nodes.addAll(nodeList);
            updateSnapshot();
        }
        return true;
    }

    /**
     * forPlacing erases the enclosed pixels, after closing the outline around the view when it
     * spans the image; otherwise restorePaint fills the area. The outline is then cleared and a
     * history entry pushed. An IOException from that is logged and the commit still returns true.
     * Returns false only for an empty outline.
     */
    public boolean commitPath(boolean forPlacing) {
        if (lassoPath.isEmpty()) return false;
        savedNodes.clear();
        // Copied before closeLoop adds edge nodes, for restoreSaved.
        savedNodes.addAll(nodes);
        if (forPlacing) {
            closeLoop(lassoPath);
            bitmapCanvas.drawPath(lassoPath, clearPaint);
        } else {
            // The canvas translate and scale are the inverse of viewToImage, so the path still
            // reaches bitmap pixels through viewToBitmap alone; lassoPath is changed in place but
            // reset below.
            bitmapCanvas.save();
            bitmapCanvas.translate(offsetX, offsetY);
            bitmapCanvas.scale(1f / scaleX, 1f / scaleY);
            Matrix viewToImage = new Matrix();
            viewToImage.postTranslate(-offsetX, -offsetY);
            viewToImage.postScale(scaleX, scaleY);
            lassoPath.transform(viewToImage);
            bitmapCanvas.drawPath(lassoPath, restorePaint);
            bitmapCanvas.restore();
        }
        nodes.clear();
        redoStack.clear();
        lassoPath.reset();
        snapshotPath.reset();
        invalidate();
        try {
            host.pushHistory(ImageUtils.createUndoFile(getContext()), false, false);
        } catch (IOException e) {
            Diagnostics.logError(e);
        }
        return true;
    }

    /**
     * Refills the snap grid off the UI thread. onPreExecute clears the cache and unchecks the
     * host's sticky control; doInBackground empties every cell and adds the scanned points;
     * onPostExecute clears the cache again, rechecks the control and redraws the magnifier after
     * 500 ms.
     */
    public void analyzeImage() {
        if (busy) return;
        new AsyncTask<Void,Void,Void>(){
            private int[] indices;
            @Override
            protected void onPreExecute() {
                snapCache.clear();
                // Set before updateDestRect, which calls back into analyzeImage on a new fit.
                busy = true;
                updateDestRect(); //the scan needs imageRect
                if(host!=null){
                    host.stickyCheck.setChecked(false);
                    host.updateCheckStyle(host.stickyCheck);
                }
            }
            private void fillCells(){
                float wRatio = bitmapWidth / destRectF.width(),
                        hRatio = bitmapHeight / destRectF.height();
                for(int index:indices){
                    // Indices are row-major bitmap pixels, each scaled back into view space.
                    // Example: bitmapWidth 2000 over a 1000-pixel-wide rect gives wRatio 2, so
                    // index 60400 is pixel (400,30) and, with hRatio also 2, view point (offsetX +
                    // 200, offsetY + 15).
                    int x = index%bitmapWidth, y = index / bitmapWidth;
                    PointF pt = new PointF(x/wRatio + offsetX,y/hRatio + offsetY);
                    cellFor(pt).addPoint(pt);
                }
                System.gc();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Empties every cell first so a repeated scan of the same grid doesn't add points
                // twice.
                for(int i=0;i<cells.size();i++) cells.get(cells.keyAt(i)).clearPoints();
                try {
                    indices = MemoryManager.findEdgeIndices(bitmap, 6, 8,
                            true,host);
                    fillCells();
                } catch (Exception e) {
                    Diagnostics.logError(e);
                    Diagnostics.logError(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Points looked up while the cells were still filling were cached unsnapped.
                snapCache.clear();
                if(host!=null) {
                    host.stickyCheck.setChecked(true);
                    host.updateCheckStyle(host.stickyCheck);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            host.magnifier.invalidate();
                        }
                    }, 500);
                }
                // Cleared last, so a new scan can start only after this one's results are in
                // place.
                busy = false;
            }
        }.execute();

    }
}
