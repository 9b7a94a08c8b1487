/*
 * An Animation that swings the view out about a vertical axis, going from flat at the start to
 * turned 90 degrees edge-on at the end. The framework calls initialize first, which captures the
 * view size and creates the Camera and Matrix that applyTransformation reuses on every frame.
 */
package gdut.bsx.videoreverser.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 离开动画
 */
public class FlipOutAnimation extends Animation {

    private Camera camera;
    private int viewHeight;
    private int viewWidth;
    private Matrix matrix;

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
        matrix = new Matrix();
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        camera.save();
        camera.translate(viewWidth - (viewWidth * interpolatedTime), 0, 0);
        camera.rotateY(-90 * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.postTranslate(0, viewHeight /2);
        // The right edge at mid-height is the rotation axis; at t = 0 the offsets cancel and the
        // view is untouched, and at t = 1 that edge sits at x = 0, so the view moves left by its
        // width while turning away.
        matrix.preTranslate(-viewWidth, -(viewHeight /2));
        t.getMatrix().postConcat(matrix);
    }
}
