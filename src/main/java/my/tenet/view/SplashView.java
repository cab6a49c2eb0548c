/*
 * Runs a splash screen's intro animation and hands off to the content once both the animation
 * chain and the data load have finished. startAnim scales the text in, then slides in the toolbar
 * if one was given, then calls onEndAnimations. The two flags let whichever of onEndAnimations and
 * endLoad comes second call showEndAnim, which slides the splash out to the left and the view
 * passed to endLoad in from the right. hide skips all of this.
 */
package my.tenet.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import my.tenet.R;

import tenet.lib.base.Anim;

public class SplashView extends FrameLayout {

    private final ImageView mLogo;
    private final TextView mMyOfficeText;
    private final ProgressBar mProgressBar;
    Anim.MultiAnim mAnim;
    /**
     * Set by onEndAnimations and endLoad respectively; showEndAnim runs from whichever of the two
     * finds the other flag already set.
     */
    private boolean mAnimationsEnded = false;
    private boolean mDataLoaded = false;
    private View  mAnimateView;
    private Toolbar mToolbar;

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.splash_view, this, true);

        setBackgroundColor(Color.WHITE);

        mLogo = findViewById(R.id.mLogo);
        mMyOfficeText = findViewById(R.id.mMyOfficeText);
        mProgressBar = findViewById(R.id.progressBar);
        // Hidden until the intro animations finish before the data has loaded.
        mProgressBar.setVisibility(INVISIBLE);
    }
    /**
     * Must be called before the text animation ends for the toolbar to take part; the toolbar
     * stays hidden until then.
     */
    public void setToolbar(Toolbar toolbar) {
        mToolbar = toolbar;
        mToolbar.setVisibility(INVISIBLE);
    }
    public void startAnim() {

        new Anim.AnimList(Anim.CREATOR.scaleCenterRel(0f, 1f)) {

            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                onTextAnimEnd();
            }

        }
                .setRepeat(false)
                .linear()
                .duration(400)
                .start(mMyOfficeText);

    }

    private void onTextAnimEnd() {
        if (mToolbar != null) {
            mToolbar.setVisibility(VISIBLE);

            new Anim.AnimList(Anim.CREATOR.vertTranslateRel(-1f, 0f)) {

                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    onEndAnimations();
                }

            }
                    .setRepeat(false)
                    .duration(500)
                    .linear()
                    .start(mToolbar);
        } else onEndAnimations();

    }

    private void onEndAnimations() {
        mAnimationsEnded = true;
        if (mDataLoaded)
            showEndAnim();
        else {
            // Data is still loading, so the progress bar slides in from below and stays until
            // endLoad triggers showEndAnim.
            mProgressBar.setVisibility(VISIBLE);
            mProgressBar.startAnimation(Anim.CREATOR.duration(200).linear().vertTranslateRel(2f, 0f));
        }
    }

    void showEndAnim() {

        new Anim.AnimList(Anim.CREATOR.horzTranslateRel(0f, -1f)) {

            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                // Once the slide-out ends the splash stops drawing but keeps its place in the
                // layout.
                setVisibility(INVISIBLE);
            }

        }
                .setRepeat(false)
                .linear()
                .duration(500)
                .start(SplashView.this);
        if (mAnimateView != null)
            mAnimateView.startAnimation(Anim.CREATOR.duration(500).linear().horzTranslateRel(1f, 0f));

    }

    /**
     * animateView may be null, in which case only the splash slides out.
     */
    public void endLoad(View animateView) {
        mAnimateView = animateView;
        mDataLoaded = true;
        if (mAnimationsEnded)
            showEndAnim();
    }

    public void hide() {
        setVisibility(INVISIBLE);
        if (mToolbar != null)
            mToolbar.setVisibility(VISIBLE);
    }
}
