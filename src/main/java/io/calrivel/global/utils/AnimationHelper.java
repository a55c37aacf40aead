/*
 * Builds view animations for fading, flashing, sliding, scaling and rotating, and applies some of
 * them to views while switching visibility. Each factory returns a new, unstarted Animation with
 * its duration, any start offset and an interpolator set, and slide distances are multiples of the
 * view's own size. The View helpers call these factories. Each first clears any running animation
 * on the view, then starts the new one and sets visibility so the view ends shown or hidden. The
 * hide helpers use HIDE_THRESHOLD both as the shortest duration they animate and as how early the
 * view is hidden before its slide ends.
 */
package io.calrivel.global.utils;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {

    /**
     * Has two roles in the hide helpers: durations below 20 ms hide the view at once without
     * animating, and longer ones hide it 20 ms before the slide finishes.
     */
    private static final int HIDE_THRESHOLD = 20;

    // ----------------- Fade -----------------
    public static Animation fadeIn(long duration) {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        animation.setFillAfter(false);
        return animation;
    }

    public static Animation fadeInWithDelay(long duration, long offset) {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        // Total time from start to end is offset plus duration, e.g. 200 + 300 gives 500 ms.
        animation.setStartOffset(offset);
        animation.setFillAfter(false);
        return animation;
    }

    public static Animation fadeOut(long duration) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(duration);
        // With fillAfter false the view is drawn fully opaque again once the fade ends, unless the
        // caller hides it, as fadeOutWithDelayView does.
        animation.setFillAfter(false);
        return animation;
    }

    public static Animation fadeOutWithDelay(long duration, long offset) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(duration);
        animation.setStartOffset(offset);
        animation.setFillAfter(false);
        return animation;
    }

    /**
     * A camera-like flash: the view blinks out and back once, e.g. 300 ms gives 150 ms out and 150
     * ms back in.
     */
    public static Animation flash(long duration) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0.2f);
        // Each leg gets half the duration by integer division, so an odd value loses a
        // millisecond, e.g. 301 gives two 150 ms legs. Alpha only drops to 0.2, so the view dims
        // rather than vanishing.
        animation.setDuration(duration / 2);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        animation.setFillAfter(false);
        return animation;
    }

    // ----------------- Slide -----------------
    public static Animation slideUp(Long duration) {
        // Y runs from two view heights below to the resting place. The Long duration is unboxed,
        // so passing null throws NullPointerException.
        Animation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 2,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        return animation;
    }

    public static Animation slideDown(Long duration) {
        // Ends two view heights below the view's place. There is no fillAfter, so the view is
        // drawn back in place when done unless it is hidden first, as hideWithSlideDown does.
        Animation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 2);
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        return animation;
    }

    public static Animation slideUpWithDelay(Long duration, Long delay) {
        Animation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 2,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        animation.setDuration(duration);
        animation.setStartOffset(delay);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        return animation;
    }

    public static Animation slideInFromTop(Long duration) {
        // Starts exactly one view height above, so the view's bottom edge begins at its own top
        // edge.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(duration);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        return anim;
    }

    public static Animation slideInFromTopWithDelay(Long duration, Long delay) {
        // Starts 1.2 heights above, a bit further than slideInFromTop, e.g. 120 px up for a 100 px
        // tall view.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.2f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(duration);
        anim.setStartOffset(delay);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        return anim;
    }

    public static Animation slideOutUp(long duration) {
        // Moves up by one view height, ending just above the view's original top edge.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1);
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        return animation;
    }

    public static Animation slideFromRight(Long duration) {
        // Starts four view widths to the right. The overshoot interpolator with tension 1.2
        // carries it slightly past its place before it settles back.
        Animation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 4,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        animation.setDuration(duration);
        animation.setInterpolator(new OvershootInterpolator(1.2f));
        return animation;
    }

    public static Animation slideFromRightWithDelay(Long duration, Long delay) {
        Animation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 4,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        animation.setDuration(duration);
        animation.setStartOffset(delay);
        // Unlike slideFromRight, this version decelerates into place with no overshoot.
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    // ----------------- Scale -----------------
    public static Animation scaleIn(Long duration) {
        // Horizontal scale runs from -1 (mirrored) to 1 around the centre while vertical scale
        // stays 1, so the view flips through zero width. fillAfter keeps the final, unscaled
        // state.
        ScaleAnimation scale = new ScaleAnimation(
                -1, 1f,
                1, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setFillAfter(true);
        scale.setDuration(duration);
        scale.setInterpolator(new DecelerateInterpolator());
        return scale;
    }

    // ----------------- Rotation -----------------
    public static Animation rotate(float fromDegrees, float toDegrees, float pivotX, float pivotY, Long duration) {
        // This constructor treats pivotX and pivotY as absolute pixel offsets from the view's left
        // and top, not as fractions of its size.
        RotateAnimation rotate = new RotateAnimation(
                fromDegrees,
                toDegrees,
                pivotX,
                pivotY
        );

        // With fill disabled the rotation is not kept after it ends, and the view is drawn
        // unrotated again.
        rotate.setFillEnabled(false);
        rotate.setFillAfter(false);
        rotate.setDuration(duration);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        return rotate;
    }

    // ----------------- View Helpers -----------------

    public static void hideWithSlideDown(final View view, long duration) {
        // Cancels any animation already running so the new one does not start on top of it.
        view.clearAnimation();
        // Very short durations skip the animation and hide the view straight away, even if it was
        // not visible.
        if (duration < HIDE_THRESHOLD) {
            view.setVisibility(View.GONE);
            return;
        }
        // Only a visible view is animated; a view that is already hidden is left as it is.
        if (view.getVisibility() != View.VISIBLE) return;

        view.startAnimation(slideDown(duration));
        // Hiding slightly early, e.g. at 280 ms for a 300 ms slide, makes the view gone before the
        // animation ends, when it would otherwise be drawn back at its place. The posted hide
        // still runs even if another animation starts on the view first.
        view.postDelayed(() -> view.setVisibility(View.GONE), duration - HIDE_THRESHOLD);
    }

    /**
     * Same flow as hideWithSlideDown, but INVISIBLE keeps the view's space in the layout.
     */
    public static void hideWithSlideDownKeepSpace(final View view, long duration) {
        view.clearAnimation();
        if (duration < HIDE_THRESHOLD) {
            view.setVisibility(View.INVISIBLE);
            return;
        }
        if (view.getVisibility() != View.VISIBLE) return;

        view.startAnimation(slideDown(duration));
        view.postDelayed(() -> view.setVisibility(View.INVISIBLE), duration - HIDE_THRESHOLD);
    }

    /**
     * Same flow again, sliding upward by one height and keeping the view's layout space.
     */
    public static void hideWithSlideOutUp(final View view, long duration) {
        view.clearAnimation();
        if (duration < HIDE_THRESHOLD) {
            view.setVisibility(View.INVISIBLE);
            return;
        }
        if (view.getVisibility() != View.VISIBLE) return;

        view.startAnimation(slideOutUp(duration));
        view.postDelayed(() -> view.setVisibility(View.INVISIBLE), duration - HIDE_THRESHOLD);
    }

    public static void fadeInWithDelayView(View view, long duration, long delay) {
        view.clearAnimation();
        // Both visibility changes happen before the next frame, so only the final VISIBLE state is
        // drawn, with the animation attached.
        view.setVisibility(View.INVISIBLE);
        view.startAnimation(fadeInWithDelay(duration, delay));
        view.setVisibility(View.VISIBLE);
    }

    public static void fadeOutWithDelayView(View view, long duration, long delay) {
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        view.startAnimation(fadeOutWithDelay(duration, delay));
        // Set right after starting. A parent ViewGroup still draws a child that has an animation
        // attached, so the fade plays and the view stays hidden afterwards.
        view.setVisibility(View.INVISIBLE);
    }


    public static void slideInFromTopView(View view, long duration, long delay) {
        view.clearAnimation();
        view.setVisibility(View.INVISIBLE);
        Animation slideFromTop = slideInFromTopWithDelay(duration, delay);
        view.startAnimation(slideFromTop);
        view.setVisibility(View.VISIBLE);
    }

    public static void slideInFromRightView(View view, long duration, long delay) {
        view.clearAnimation();
        // Uses GONE here instead of INVISIBLE, but the view is VISIBLE again before the next draw.
        view.setVisibility(View.GONE);
        Animation slideFromRight = slideFromRightWithDelay(duration, delay);
        view.startAnimation(slideFromRight);
        view.setVisibility(View.VISIBLE);
    }


    public static void slideUpWithDelayView(View view, long duration, long delay) {
        view.clearAnimation();
        // The view reaches its resting place only after delay plus duration.
        view.setVisibility(View.INVISIBLE);
        Animation slideUp = slideUpWithDelay(duration, delay);
        view.startAnimation(slideUp);
        view.setVisibility(View.VISIBLE);
    }


}
