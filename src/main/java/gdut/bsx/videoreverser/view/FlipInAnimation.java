/*
 * An Animation that swings the view in about a vertical axis, starting turned 90 degrees edge-on
 * and ending flat. The framework calls initialize first, which captures the view size and creates
 * the Camera and Matrix that applyTransformation reuses on every frame.
 */
package gdut.bsx.videoreverser.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 进入动画
 */
public class FlipInAnimation extends Animation {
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
        camera.translate(-viewWidth * interpolatedTime, 0, 0);
        camera.rotateY(90 - (90 * interpolatedTime));
        camera.getMatrix(matrix);
        camera.restore();
        // The left edge at mid-height is the rotation axis; the constant +viewWidth shift plus the
        // camera's -viewWidth*t puts that edge at x = viewWidth at t = 0 and at 0 at t = 1, so the
        // view slides in from the right while unfolding.
        matrix.postTranslate(viewWidth, viewHeight /2);
        matrix.preTranslate(0, -(viewHeight/2));
        t.getMatrix().postConcat(matrix);
    }
}
