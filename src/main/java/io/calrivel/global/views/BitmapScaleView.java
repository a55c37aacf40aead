/*
 * Fits a bitmap inside the view at its own aspect ratio, centred along the axis it does not fill,
 * and keeps the factors that map view coordinates to bitmap pixels and back. updateDestRect
 * computes the rectangles, offsets and scales only when srcRect is null, so setBitmap and
 * onSizeChanged clear srcRect to force a fresh layout. onDraw refreshes this geometry and paints
 * nothing itself.
 */
package io.calrivel.global.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BitmapScaleView extends View {
    protected float offsetX = 0;
    protected float offsetY = 0;
    /**
     * Filled with the view's window position each time the geometry is recomputed.
     */
    protected int[] location = new int[2];
    protected Bitmap bitmap;
    protected Rect srcRect;
    protected Rect destRect;
    protected RectF destRectF;
    /**
     * Bitmap pixels per view pixel along x; stays 1 until a bitmap has been laid out.
     */
    protected float scaleX = 1;
    protected float scaleY = 1;
    protected float scale = 1;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);


    public BitmapScaleView(Context context) {
        super(context);
    }

    public BitmapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BitmapScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Subtracts the border offset, then scales. Example: a 1000x500 bitmap in a 500x500 view gives
     * offsetY 125 and scale 2, so mapY(125) is 0 and mapX(250) is 500.
     */
    protected float mapX(float x) {
        return (x - offsetX) * scaleX;
    }

    protected float mapY(float y) {
        return (y - offsetY) * scaleY;
    }

    /**
     * Only the bitmap is cleared; srcRect and the scales keep their last values.
     */
    public void releaseBitmap() {
        if(bitmap != null){
            bitmap.recycle();
        }
        bitmap = null;
    }

    /**
     * Inverse of mapX: scales back to view size, then adds the border offset.
     */
    protected float unmapX(float x) {
        return (x / scaleX) + offsetX;
    }

    protected float unmapY(float y) {
        return (y / scaleY) + offsetY;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateDestRect();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // Forces updateDestRect to lay out again for the new size.
        srcRect = null;
        updateDestRect();
        invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        srcRect = null;
        invalidate();
    }

    protected void updateDestRect(){
        // A null srcRect marks the geometry as stale; without a bitmap nothing changes.
        if(bitmap != null && srcRect == null){
            srcRect = new Rect();
            destRect = new Rect();
            destRectF = new RectF();

            getLocationInWindow(location);

            float ratioBitmap = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            float ratioView = (float) getWidth() / (float) getHeight();
            float width, height;
            // A relatively wider bitmap fills the width and is centred vertically; otherwise it
            // fills the height and is centred horizontally.
            if (ratioBitmap >= ratioView) {
                width = getWidth();
                height = getWidth() / ratioBitmap;
                offsetX = 0;
                offsetY = (getHeight() - height) / 2;
            } else {
                width = getHeight() * ratioBitmap;
                height = getHeight();
                offsetX = (getWidth() - width) / 2;
                offsetY = 0;
            }
            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            //Rect will likely be the same as Rectf, in most cases
            destRect.set(Math.round(offsetX), Math.round(offsetY), Math.round(offsetX + width), Math.round(offsetY + height));
            destRectF.set(offsetX, offsetY, offsetX + width, offsetY + height);
            // Uses the float rectangle so rounding in destRect does not skew the mapping.
            scaleX = srcRect.width() / destRectF.width();
            scaleY = srcRect.height() / destRectF.height();
            scale = (scaleX + scaleY) / 2;
        }

    }
}
