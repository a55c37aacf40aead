package np.com.njs.autophotos.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Draws a tint rectangle over the area the bitmap takes up on screen.
 */
public class TintedImageView extends AppCompatImageView {
    private Paint tintPaint;
    private RectF bitmapRect;
    private RectF mappedRect;

    public TintedImageView(Context context) {
        super(context);

        tintPaint = new Paint();
        bitmapRect = new RectF();
        mappedRect = new RectF();
    }

    public TintedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        tintPaint = new Paint();
        bitmapRect = new RectF();
        mappedRect = new RectF();
    }

    public TintedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        tintPaint = new Paint();
        bitmapRect = new RectF();
        mappedRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rectangle is empty until a bitmap is set, so nothing extra shows.
        // Mapped again with the matrix the bitmap was just drawn with, which layout may have
        // changed, and shifted by the padding as ImageView shifts the bitmap.
        getImageMatrix().mapRect(mappedRect, bitmapRect);
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(mappedRect, tintPaint);
        canvas.restore();
    }


    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // Each new bitmap resets the tint to translucent green, replacing any earlier
                // setTintColor.
                tintPaint.setColor(0x9900FF00);

                // Maps the bitmap bounds through the current image matrix into view coordinates.
                getImageMatrix().mapRect(mappedRect, bitmapRect);

                invalidate();
            }
        }

    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // Keeps the tint over the bitmap when the matrix changes. It uses the bounds from the last
        // setImageBitmap, since other setImage calls leave them as they were.
        // A null matrix stands for the identity; onDraw maps the tint with it then.
        if (matrix != null)
            matrix.mapRect(mappedRect, bitmapRect);
        super.setImageMatrix(matrix);
    }

    public void setTintColor(int color) {
        tintPaint.setColor(color);

        invalidate();
    }
}
