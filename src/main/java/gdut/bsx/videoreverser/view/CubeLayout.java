package gdut.bsx.videoreverser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * Two faces, the first child in front and the second behind, that turn like a cube: open turns
 * the front face out and the back face in, close turns them back. The listener gets the start
 * and end of the face that turns in.
 */
public class CubeLayout extends FrameLayout {

    private static final long DURATION = 500;

    public CubeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startOpenAnimation(Animation.AnimationListener listener) {
        turn(getChildAt(0), getChildAt(1), listener);
    }

    public void startCloseAnimation(Animation.AnimationListener listener) {
        turn(getChildAt(1), getChildAt(0), listener);
    }

    private void turn(View outFace, View inFace, Animation.AnimationListener listener) {
        Animation out = new FlipOutAnimation();
        out.setDuration(DURATION);
        out.setFillAfter(true);
        Animation in = new FlipInAnimation();
        in.setDuration(DURATION);
        in.setFillAfter(true);
        in.setAnimationListener(listener);
        outFace.startAnimation(out);
        inFace.startAnimation(in);
    }
}
