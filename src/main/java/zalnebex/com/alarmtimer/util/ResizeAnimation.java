/*
 * Grows or shrinks a view's layout height from a start value by a fixed amount, writing each
 * frame's height into its layout params and requesting layout. The end callback is fired from
 * applyTransformation, once per run, when interpolated time reaches 1.
 */
package zalnebex.com.alarmtimer.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * リサイズのアニメーション
 */

public class ResizeAnimation extends Animation {
    private static final String TAG = "zalnebex.com.alarmtimer.util.ResizeAnimation";
    private static final boolean DBG = false;

    private View mView;
    private int mStartHeight;
    private final int mAddHeight;
    private Animation.AnimationListener mListener;
    private boolean mIsAnimationNotify = false;

    public ResizeAnimation(View v, int addHeight, int startHeight) {
        this.mView = v;
        this.mAddHeight = addHeight;
        this.mStartHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime により、単調増加関数のように　0 〜 1 の Float を返してくる
        int newHeight = (int) (mStartHeight + mAddHeight * interpolatedTime);
        // E.g. start 100 and add 50 at time 0.5 gives 125.
        mView.getLayoutParams().height = newHeight;
        mView.requestLayout();

        // A frame at time 0 marks a new run and clears the flag, so the end callback can fire
        // again.
        if (interpolatedTime == 0f) {
            mIsAnimationNotify = false;
        }

        if (mListener != null && !mIsAnimationNotify && interpolatedTime == 1f) {
            mListener.onAnimationEnd(this);
            mIsAnimationNotify = true;
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public void setAnimationListener(Animation.AnimationListener listener) {
        // The listener is not passed to super, so only onAnimationEnd is called, and only from
        // applyTransformation.
        mListener = listener;
    }
}
