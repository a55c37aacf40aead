package np.com.njs.autophotos.lasso;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import np.com.njs.autophotos.editor.MagneticLassoView;

/**
 * Node at a grid row and column that holds points and links to other nodes.
 */
public class IndexNode {

    private List<PointF> points;
    private List<IndexNode> children;

    public int column, row;

    public IndexNode(int row, int column) {
        this.column = column;
        this.row = row;

        points = new ArrayList<>();
        children = new ArrayList<>();
    }

    /**
     * Returns the live list, so changes made by callers change this node.
     */
    public List<PointF> getPoints() {
        return points;
    }

    public List<IndexNode> getChildren() {
        return children;
    }

    public void addPoint(PointF p) {
        points.add(p);
    }

    /**
     * The shared MagneticLassoView.DEFAULT_CELL is never stored; the check is by identity.
     */
    public void addChild(IndexNode child) {
        if (child != MagneticLassoView.DEFAULT_CELL)
            children.add(child);
    }

    @Override
    public String toString() {
        return "Indices: " + row + ", " + column + " ";
    }

    public void clearPoints() {
        points.clear();
    }
}
