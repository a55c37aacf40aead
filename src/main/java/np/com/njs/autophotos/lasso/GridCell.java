package np.com.njs.autophotos.lasso;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import np.com.njs.autophotos.editor.MagneticLassoView;

/**
 * Cell at a grid row and column that holds points and links to its neighbouring cells.
 */
public class GridCell {

    private List<PointF> points;
    private List<GridCell> neighbours;

    public int column, row;

    public GridCell(int row, int column) {
        this.column = column;
        this.row = row;

        points = new ArrayList<>();
        neighbours = new ArrayList<>();
    }

    /**
     * Returns the live list, so changes made by callers change this cell.
     */
    public List<PointF> getPoints() {
        return points;
    }

    public List<GridCell> getNeighbours() {
        return neighbours;
    }

    public void addPoint(PointF p) {
        points.add(p);
    }

    /**
     * The shared MagneticLassoView.DEFAULT_CELL is never stored; the check is by identity.
     */
    public void addNeighbour(GridCell cell) {
        if (cell != MagneticLassoView.DEFAULT_CELL)
            neighbours.add(cell);
    }

    @Override
    public String toString() {
        return "Indices: " + row + ", " + column + " ";
    }

    public void clearPoints() {
        points.clear();
    }
}
