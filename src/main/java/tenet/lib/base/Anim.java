/*
 * Creator is an immutable builder: duration and linear return copies. Its factory methods make
 * scale or translate animations measured in fractions of the animated view's own size. Each then
 * applies the duration only if it is 0 or more and the interpolator only if one is set, so
 * CREATOR's -1 and null keep Animation's defaults. MultiAnim wraps an Animation, registers itself
 * as its listener and offers chaining setters and start. Its listener methods are empty, so
 * subclasses override the ones they need. AnimList adds nothing to MultiAnim.
 */
package tenet.lib.base;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * View animations: CREATOR makes them (sizes relative to the view), AnimList runs one and reports
 * its end.
 */
public class Anim {
    /**
     * -1 means no duration is set.
     */
    public static final Creator CREATOR = new Creator(-1, null);

    /** Immutable: duration() and linear() return a new creator, so CREATOR itself never changes. */
    public static class Creator {
        private final long mDuration;
        private final Interpolator mInterpolator;

        Creator(long duration, Interpolator interpolator) {
            mDuration = duration;
            mInterpolator = interpolator;
        }

        public Creator duration(long duration) {
            return new Creator(duration, mInterpolator);
        }

        public Creator linear() {
            return new Creator(mDuration, new LinearInterpolator());
        }

        private Animation apply(Animation anim) {
            // A duration of 0 is applied; only negative values are skipped.
            if (mDuration >= 0) anim.setDuration(mDuration);
            if (mInterpolator != null) anim.setInterpolator(mInterpolator);
            return anim;
        }

        public Animation scaleCenterRel(float from, float to) {
            // Both pivots are 0.5 of the view's own size, which is its center, and from/to scale
            // both axes alike. For example, 0 to 1 grows the view from its center point to full
            // size.
            return apply(new ScaleAnimation(from, to, from, to,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        }

        public Animation vertTranslateRel(float from, float to) {
            // from and to are fractions of the view's height, and x stays 0. For example, 0 to 1
            // slides the view down by its own height.
            return apply(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to));
        }

        public Animation horzTranslateRel(float from, float to) {
            // from and to are fractions of the view's width. For example, -1 to 0 slides the view
            // in from one width to the left.
            return apply(new TranslateAnimation(Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f));
        }
    }

    /** An animation with its listener; the setters chain and start() runs it on a view. */
    public static class MultiAnim implements Animation.AnimationListener {
        protected final Animation mAnim;

        public MultiAnim(Animation anim) {
            mAnim = anim;
            // An Animation holds one listener, so this replaces any listener set on it before.
            mAnim.setAnimationListener(this);
        }

        public MultiAnim setRepeat(boolean repeat) {
            // INFINITE repeats until the animation is cancelled; 0 plays it once.
            mAnim.setRepeatCount(repeat ? Animation.INFINITE : 0);
            return this;
        }

        public MultiAnim linear() {
            mAnim.setInterpolator(new LinearInterpolator());
            return this;
        }

        public MultiAnim duration(long duration) {
            mAnim.setDuration(duration);
            return this;
        }

        public MultiAnim start(View view) {
            view.startAnimation(mAnim);
            return this;
        }

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) { }

        @Override
        public void onAnimationRepeat(Animation animation) { }
    }

    /**
     * Inherits the empty onAnimationEnd, so it reports nothing unless a subclass overrides it.
     */
    public static class AnimList extends MultiAnim {
        public AnimList(Animation anim) {
            super(anim);
        }
    }
}
