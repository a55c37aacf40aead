package cropimage;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * A crop rectangle over the image, kept in image pixels and drawn through the view's matrix.
 */
public class CropOverlay {

    private final View view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix matrix = new Matrix();
    private RectF cropRect = new RectF();
    private Rect imageRect = new Rect();
    private boolean focused;

    public CropOverlay(View view) {
        this.view = view;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.WHITE);
    }

    public void setup(Matrix matrix, Rect imageRect, RectF cropRect) {
        this.matrix = new Matrix(matrix);
        this.imageRect = new Rect(imageRect);
        this.cropRect = new RectF(cropRect);
    }

    /**
     * The crop in image pixels, as a new Rect the caller may change.
     */
    public Rect getCropRect() {
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void invalidate() {
        view.invalidate();
    }

    void draw(Canvas canvas) {
        RectF onScreen = new RectF(cropRect);
        matrix.mapRect(onScreen);
        paint.setColor(focused ? Color.WHITE : Color.LTGRAY);
        canvas.drawRect(onScreen, paint);
    }
}
