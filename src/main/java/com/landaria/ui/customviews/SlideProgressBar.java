/*
 * Horizontal progress bar with a range of 0 to MAX_PROGRESS that rejects positive values below its
 * current primary progress. When animate is true, each setter runs a 1 ms ValueAnimator from the
 * current value to the target; otherwise it writes the value directly. When the animated primary
 * value reaches a breakpoint, the bar resets to 0, hides itself and notifies the ISlideProgressBar
 * listener at most once per instance. Animators are created lazily, reused on later calls and
 * cancelled on detach.
 */
package com.landaria.ui.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

import com.landaria.config.entities.AppConfig;
import com.landaria.utils.UDebug;

public class SlideProgressBar extends ProgressBar {

    /**
     * Also the bar maximum set in init, so 80 draws a full bar; larger inputs are clamped to it.
     */
    public static final int MAX_PROGRESS = 80;
    private final int ANIMATION_DURATION_MS = 1;
    private static final Interpolator DEFAULT_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    private ISlideProgressBar mCallback;
    /**
     * Set only after a non-null listener has been notified and never reset in this class, so
     * onProgressBarFinished fires at most once per instance.
     */
    private boolean isProgressBarFinished;
    private ValueAnimator animator;
    private ValueAnimator animatorSecondary;
    /**
     * When false, values are written directly and the end-of-load breakpoint never fires, since
     * only the primary animator's update listener checks it.
     */
    private boolean animate = true;
    public boolean isAnimate() {
        return animate;
    }
    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public interface ISlideProgressBar{
        void onProgressBarFinished();
    }

    public SlideProgressBar(Context context) {
        super(context);
        init();
    }

    public SlideProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlideProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Delegates to {@link #setVisibility(int, boolean)} without forcing.
     *
     * @param visibility - new visibility state
     */
    @Override
    public void setVisibility(int visibility) {
        setVisibility(visibility, false);
    }

    /**
     * Sets the visibility state, optionally forcing it.
     *
     * @param visibility - new visibility state
     * @param force - if visibility state should be forced.
     */
    public void setVisibility(int visibility, boolean force) {
        /* if visibility state is forced to take new value- just set requested state. */
        if (force) {
            super.setVisibility(visibility);
            return;
        }

        if ((visibility == VISIBLE) && (getProgress() < MAX_PROGRESS)) {
            super.setVisibility(visibility);
            return;
        }

        super.setVisibility(visibility);
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Forward-only rule: a positive value below the current progress is ignored, while 0
        // always passes. Example: at 50, setProgress(30) does nothing, setProgress(0) animates
        // back to 0 and setProgress(120) is clamped to 80.
        if (progress > 0 && progress<getProgress()){
            return;
        }
        if (progress > MAX_PROGRESS)
            progress = MAX_PROGRESS;
        if (getVisibility() == INVISIBLE)
            setVisibility(VISIBLE);
        if (!animate){
            super.setProgress(progress);
            return;
        }

        // A running animation is cancelled so the new one starts from the value already reached.
        if (animator != null) {
            animator.cancel();
        }
        if (animator == null) {
            animator = ValueAnimator.ofInt(getProgress(), progress);
            animator.setDuration(ANIMATION_DURATION_MS);
            animator.setInterpolator(DEFAULT_INTERPOLATOR);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    SlideProgressBar.super.setProgress((Integer) valueAnimator.getAnimatedValue());
                    // The breakpoint is 90 when the config has no tab items and main-page
                    // preloading is on, and 80 otherwise; reaching it ends the load cycle.
                    Integer progressBreakpoint = (AppConfig.instance().tab.items.isEmpty() && AppConfig.instance().general.preloadMainPageUrl == true) ? 90 : MAX_PROGRESS;
                    if ((Integer)valueAnimator.getAnimatedValue() >= progressBreakpoint)
                        onProgressAnimationEnded();
                }
            });
        } else {
            animator.setIntValues(getProgress(), progress);
        }
        animator.start();
    }

    @Override
    public synchronized void setSecondaryProgress(int progress) {
        // Same forward-only and clamping rules as setProgress, but both the comparison and the
        // animation start use the primary progress, not the secondary one.
        if (progress > 0 && progress<getProgress()){
            return;
        }
        if (progress > MAX_PROGRESS)
            progress = MAX_PROGRESS;
        if (getVisibility() == INVISIBLE)
            setVisibility(VISIBLE);
        if (!animate){
            super.setSecondaryProgress(progress);
            return;
        }

        if (animatorSecondary != null) {
            animatorSecondary.cancel();
        }
        if (animatorSecondary == null) {
            animatorSecondary = ValueAnimator.ofInt(getProgress(), progress);
            animatorSecondary.setInterpolator(DEFAULT_INTERPOLATOR);
            animatorSecondary.setDuration(ANIMATION_DURATION_MS);
            animatorSecondary.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    SlideProgressBar.super.setSecondaryProgress((Integer) valueAnimator.getAnimatedValue());
                }
            });
        } else {
            animatorSecondary.setIntValues(getProgress(), progress);
        }
        animatorSecondary.start();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops animations so no update callback reaches the bar or the listener after it leaves
        // the window.
        if (animator != null) {
            animator.cancel();
        }
        if (animatorSecondary!=null){
            animatorSecondary.cancel();
        }
    }

    public void setProgressListener(ISlideProgressBar activityInterface){
        this.mCallback = activityInterface;
    }

    public void setProgressColor(int color){
        getProgressDrawable().setColorFilter(
                color, PorterDuff.Mode.SRC_IN);
    }

    public void finishLoadingImmediately(){
        // Goes through setProgress, so clamping and animation apply; with the default breakpoint
        // of 80 the animated value reaches it and the finishing steps run.
        setProgress(MAX_PROGRESS);
    }

    public void resetProgress(){
        // Bypasses the override, so the forward-only rule and animation are skipped and the value
        // drops to 0 at once.
        super.setProgress(0);
    }

    private void init() {
        setMax(MAX_PROGRESS);
        setIndeterminate(false);
    }

    private void onProgressAnimationEnded() {
        UDebug.log("onProgressAnimationEnded");
        resetProgress();
        // INVISIBLE keeps the layout space, and the next setProgress call makes the bar visible
        // again.
        setVisibility(INVISIBLE);
        if (mCallback != null && !isProgressBarFinished) {
            mCallback.onProgressBarFinished();
            isProgressBarFinished = true;
        }
    }
}
