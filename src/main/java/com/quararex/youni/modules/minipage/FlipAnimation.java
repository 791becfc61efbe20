/*
 * Rotates a view about its Y axis with a 3D camera while moving it along the depth axis, which
 * gives a flip transition. initialize creates the Camera that applyTransformation uses on every
 * frame, so frames depend on initialize having run first.
 */
package com.quararex.youni.modules.minipage;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class FlipAnimation extends Animation {
    private final float startDegrees;
    private final float endDegrees;
    private final float depth;
    private final float pivotX;
    private final float pivotY;
    private final boolean reverse;
    private Camera camera;

    public FlipAnimation(float startDegrees, float endDegrees, float pivotX, float pivotY, float depth, boolean reverse) {
        this.startDegrees = startDegrees;
        this.endDegrees = endDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        // Depth is always 310 units, whatever value the depth argument carries.
        this.depth = 310.0f;
        this.reverse = reverse;
    }

    @Override
    public final void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.camera = new Camera();
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        float pivotX = this.pivotX;
        float pivotY = this.pivotY;
        Camera camera = this.camera;
        Matrix matrix = t.getMatrix();
        camera.save();
        if (this.reverse) {
            // With reverse set, the view moves from 0 out to 310 units as time runs from 0 to 1.
            // Otherwise it comes in from 310 to 0.
            camera.translate(0.0f, 0.0f, this.depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, this.depth * (1.0f - interpolatedTime));
        }
        // The angle is a linear blend. For example, rotating from 0 to 90 degrees at
        // interpolatedTime 0.5 gives 45.
        camera.rotateY(this.startDegrees + ((this.endDegrees - this.startDegrees) * interpolatedTime));
        camera.getMatrix(matrix);
        camera.restore();
        // The pre- and post-translations move the pivot to the origin and back, so the rotation
        // turns around (pivotX, pivotY) rather than the view's top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }
}
