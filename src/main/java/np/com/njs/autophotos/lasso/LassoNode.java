package np.com.njs.autophotos.lasso;

import android.graphics.PointF;

/**
 * One segment of the lasso, from start to end. Neighbouring nodes may share the same PointF
 * objects, so moving a joint moves both segments.
 */
public class LassoNode {

    public enum Type {
        /** The anchor of the lasso: start and end are the same point. */
        FIRST_POINT,
        /** Drawn along the edge points found near the line, when there are any. */
        STICKY,
        /** A straight line. */
        POLYGON,
        /** A piece of a freehand stroke; undo and redo take a run of these as one stroke. */
        FREE
    }

    public PointF start, end;
    public Type type;

    public LassoNode(PointF start, PointF end, Type type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }
}
