package uk.co.senab.photoview;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * A PhotoViewAttacher that can hand one-finger touches to an editing tool. While editing is on,
 * every event of a one-finger gesture goes to the listener first; what the listener consumes does
 * not pan the image. Two fingers always pinch and pan. When the listener pauses editing for a
 * pinch (editing false, paused true), editing comes back when that gesture ends.
 */
public class EditablePhotoViewAttacher extends PhotoViewAttacher {

    public interface OnEditTouchListener {
        /**
         * @return true when the event was used by the tool and must not move the image
         */
        boolean onEditTouch(View v, MotionEvent e);
    }

    /** A tool is active: one-finger gestures go to the listener. */
    public boolean editing = false;
    /** Editing was switched off by a multi-finger gesture and returns when it ends. */
    public boolean paused = false;

    private final OnEditTouchListener listener;

    public EditablePhotoViewAttacher(OnEditTouchListener listener, ImageView imageView) {
        super(imageView);
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        boolean used = false;
        if (editing && listener != null) {
            used = listener.onEditTouch(v, ev);
        }
        boolean handled = used || super.onTouch(v, ev);
        // PhotoViewAttacher stops the parents from watching the gesture after its finger-down; while
        // a tool is on, the magnifier around the image follows the whole gesture.
        if (editing && v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(false);
        int action = ev.getActionMasked();
        if (paused && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            paused = false;
            editing = true;
        }
        return handled;
    }

    /**
     * Shows the image view's current pixels again after a tool changed them, keeping the zoom.
     */
    public void refreshDisplay() {
        ImageView imageView = getImageView();
        if (imageView == null) return;
        imageView.setImageMatrix(getDrawMatrix());
        imageView.invalidate();
    }
}
