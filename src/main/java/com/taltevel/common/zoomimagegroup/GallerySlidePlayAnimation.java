/*
 * Slides an ImageView's image sideways by moving its image matrix, rather than the view, from
 * start to end over the animation. Each frame translates only by the share of the distance covered
 * since the previous frame. The same Matrix object is changed in place and pushed to the view
 * every frame.
 */
package com.taltevel.common.zoomimagegroup;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class GallerySlidePlayAnimation extends Animation {

    private ImageView mView;

    private float interval;

    private float step;

    private int mStart;

    private int mEnd;

    private float lastTime;

    private Matrix mMatrix;

    public GallerySlidePlayAnimation(ImageView view, Matrix matrix, int start, int end) {
        this.mView = view;
        this.mMatrix = matrix;
        this.mStart = start;
        this.mEnd = end;
        interval = mEnd - mStart;
        lastTime = 0;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The step is the distance for the time elapsed since the last frame, so the steps add up
        // to end-start: start 0 and end 300 with frames at 0.5 and 1.0 give 150 then 150.
        step = interval * (interpolatedTime - lastTime);
        mMatrix.postTranslate(step, 0);
        mView.setImageMatrix(mMatrix);
        // Without this the next frame would translate from time 0 again and overshoot.
        lastTime = interpolatedTime;
    }

    public void setParams(Matrix matrix, int start, int end) {

        this.mMatrix = matrix;
        this.mStart = start;
        this.mEnd = end;
        interval = mEnd - mStart;
        // Resetting lastTime lets one instance be reused for a new slide; without it, the first
        // step would be measured from the previous run's last time.
        lastTime = 0;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }
}
