/*
 * Fades a view in or out with a single AlphaAnimation of the given length, easing at both ends.
 * The view's visibility is set before the animation starts.
 */
package gdut.bsx.videoreverser.utils;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationUtils {
    public enum AnimationState {
        STATE_SHOW,
        STATE_HIDDEN
    }

    public static void animateVisibility(final View view, AnimationState state, long duration) {
        float fromA = 0.0f;
        float toA = 1.0f;
        // STATE_SHOW keeps the initial 0 to 1 range; STATE_HIDDEN swaps it to 1 to 0. A null state
        // reaches the last branch and animates 0 to 0.
        if (state == AnimationState.STATE_SHOW) {
            //假如状态是想要显示，则开始时alpha值应该是0，结束时是1
            view.setVisibility(View.VISIBLE);
        } else if (state == AnimationState.STATE_HIDDEN) {
            view.setVisibility(View.GONE);
            fromA = 1.0f;
            toA = 0.0f;
        } else {
            toA = 0.0f;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromA, toA);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);          //停在动画结束的状态
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing at the end drops the held final alpha from setFillAfter, leaving the
                // visibility set before the animation.
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.setAnimation(alphaAnimation);

        alphaAnimation.start();
    }
}
