/*
 * Draws a rounded box holding one or more lines of text over the photo shown by the
 * BitmapScaleView parent, lets the user drag that box within the photo, and can render the same
 * box into a full-size copy of the photo. onDraw and getFinalBitmap both go through drawTextBox.
 * On screen it divides every size by the parent's scale; for the saved copy it divides by 1, so
 * sizes there are in photo pixels. The box centre is kept in view coordinates and is converted
 * with mapX and mapY only for the copy.
 */
package io.calrivel.global.textoverlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import io.calrivel.global.views.BitmapScaleView;

public class TextOverPhotoView extends BitmapScaleView {

    private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect textBounds = new Rect();
    private RectF boxRect = new RectF();

    /**
     * Centre of the text box in view coordinates. Drags move it, and it is clamped to
     * offsetX..maxX and offsetY..maxY.
     */
    private float touchX;
    private float touchY;
    private float maxX = 600;
    private float maxY = 600;

    private String text = "Your Name\nDate: 2019-01-01";

    private int paddingX = 100;
    private int paddingY = 10;
    private int textSize = 30;
    private int cornerRadius = 5;

    /**
     * Distance from the finger to the box centre at ACTION_DOWN, so a drag moves the box by the
     * finger's motion instead of snapping its centre under the finger.
     */
    private float dragOffsetX;
    private float dragOffsetY;


    public TextOverPhotoView(Context context) {
        super(context);
        initPaints();
    }

    public TextOverPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TextOverPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Draws the box centred at (x, y), with textSize, paddingX, paddingY and cornerRadius all
     * divided by dp. For example, with dp 2 a textSize of 30 draws at 15, and a paddingX of 100
     * reaches 50 past each side of the widest line. Draws nothing when text is null or empty.
     */
    private void drawTextBox(Canvas canvas, float dp, float x, float y) {

        if (TextUtils.isEmpty(text)) return;

        // Measure text
        textPaint.setTextSize(textSize / dp);

        String maxTextStr = text;
        String[] lines = maxTextStr.split("\n");
        float extraHeight = 0;
        // With several lines, the widest line sets the box width, and extraHeight adds one line
        // height per extra line. For example, 3 lines with a line height of 40 add 80.
        if (lines.length > 1) {
            extraHeight = (lines.length-1) * (textPaint.descent() - textPaint.ascent()) ;
            float maxTextWidth = 0;
            for (String line : lines) {
                textPaint.getTextBounds(line, 0, line.length(), textBounds);
                float tWidth = textBounds.width();
                if (tWidth > maxTextWidth) {
                    maxTextStr = line;
                    maxTextWidth = tWidth;
                }
            }
        }

        // Measured from the widest line, so with several lines the box height before extraHeight
        // is that line's height, not the whole block's.
        textPaint.getTextBounds(maxTextStr, 0, maxTextStr.length(), textBounds);

        // Box size

        float width = (float) textBounds.width() / 2;
        float left = Math.round(x - width - (float) paddingX / dp);
        float right = Math.round(x + width + (float) paddingX / dp);

        float height = (float) textBounds.height() / 2;
        float top = Math.round(y - height - (float) paddingY / dp);
        // extraHeight is added only at the bottom, so the box grows downwards from the first line.
        float bottom = Math.round(y + height + (float) paddingY / dp + extraHeight);

        // Draw box
        boxRect.set(left, top, right, bottom);
        canvas.drawRoundRect(boxRect,(float) cornerRadius/dp,(float) cornerRadius/dp,bgPaint);

        // Draw text

        float textLeft = x-textBounds.exactCenterX();
        float textTop = y-textBounds.exactCenterY();

        for (String line : lines) {
            canvas.drawText(line, textLeft, textTop, textPaint);
            textTop += (textPaint.descent() - textPaint.ascent());
        }
    }

    /**
     * The size set here is replaced by textSize / dp on every draw; setTextBgColor also requests a
     * redraw.
     */
    private void initPaints() {
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(30);

        maskPaint.setColor(0xFFCCCCCC);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        setTextBgColor(0xFFCCCCCC);
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Draws into a mutable ARGB_8888 copy so the displayed bitmap stays unchanged, with dp 1 and
     * the box centre mapped to photo coordinates. Returns null when no photo is set.
     */
    public Bitmap getFinalBitmap() {
        if (bitmap == null) return null;

        Bitmap copyBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawTextBox(new Canvas(copyBitmap), 1, mapX(touchX), mapY(touchY));
        return copyBitmap;
    }

    public int getPaddingX() {
        return paddingX;
    }

    public int getPaddingY() {
        return paddingY;
    }

    public String getText() {
        return text;
    }

    public int getTextBgColor() {
        return bgPaint.getColor();
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    public int getTextSize() {
        return textSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (bitmap == null) return;

        // Only the box centre is clamped while dragging, so clipping to the photo's destination
        // rectangle hides any part of the box past the photo edge.
        if (destRect != null)
            canvas.clipRect(destRect.left, destRect.top, destRect.right, destRect.bottom);
        super.onDraw(canvas);
        canvas.drawBitmap(bitmap, srcRect, destRect, paint);

        drawTextBox(canvas, scale, touchX, touchY);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragOffsetX = touchX - event.getX();
                dragOffsetY = touchY - event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = dragOffsetX + event.getX();
                touchY = dragOffsetY + event.getY();

                // Keep the text box inside the bitmap area
                if (touchX < offsetX) touchX = offsetX;
                // maxX and maxY are the view coordinates of the bitmap's right and bottom edges,
                // set in updateDestRect; offsetX and offsetY are its left and top edges.
                if (touchX > maxX) touchX = maxX;
                if (touchY < offsetY) touchY = offsetY;
                if (touchY > maxY) touchY = maxY;
                 break;
            case MotionEvent.ACTION_UP:
                dragOffsetX = dragOffsetY = 0;
                break;
        }
        invalidate();
        // Returning true for every event keeps the gesture's later MOVE and UP events coming to
        // this view.
        return true;
    }

    @Override
    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
        srcRect = null;

        // Posted so that updateDestRect and the coordinate conversions run on a later UI-thread
        // pass, not inside the caller.
        post(new Runnable() {
            @Override
            public void run() {

                updateDestRect();
                if(bitmap != null) {
                    textPaint.setTextSize(textSize / scale);
                    if (text != null)
                        textPaint.getTextBounds(text, 0, text.length(), textBounds);
                    try {
                        // Puts the box at the horizontal centre and 1/1.2 of the height, about 83%
                        // down. The text size becomes a twentieth of the photo height, e.g. 60 for
                        // a 1200-pixel-tall photo. An exception here is swallowed, and the redraw
                        // below still runs.
                        touchX = unmapX(bitmap.getWidth() / 2);
                        touchY = unmapY((float) bitmap.getHeight() / 1.2f);
                        setTextSize(bitmap.getHeight()/ 20);
                    } catch (Exception e) {}
                }
                invalidate();
            }
        });
    }

    /**
     * Each setter only stores the value and requests a redraw; the next drawTextBox uses it.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidate();
    }

    public void setPaddingX(int paddingX) {
        this.paddingX = paddingX;
        invalidate();
    }

    public void setPaddingY(int paddingY) {
        this.paddingY = paddingY;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextBgColor(int textBgColor) {
        bgPaint.setColor(textBgColor);
        invalidate();
    }

    public void setTextColor(int textColor) {
        textPaint.setColor(textColor);
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        invalidate();
    }

    @Override
    protected void updateDestRect() {
        super.updateDestRect();
        // With no bitmap, maxX and maxY keep their previous values.
        if(bitmap == null) return;
        maxX = unmapX(bitmap.getWidth());
        maxY = unmapY(bitmap.getHeight());
    }

}
