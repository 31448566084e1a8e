/*
 * A one-shot fade animation for an ImageView that can also swap in a new image matrix partway
 * through. In MODE_TRIANGLE the alpha runs from mFromAlpha to mToAlpha up to a break point and
 * then back, and the matrix from setDisplayMatrix is applied once, at the first frame past that
 * point. Any other mode leaves the transformation untouched.
 */
package com.taltevel.common.zoomimagegroup;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class GalleryDisplayAnimation extends Animation {

    private ImageView mView;

    public static final int MODE_TRIANGLE = 0;

    /**
     * Stays 0 for any mode other than MODE_TRIANGLE, and applyTransformation ignores it then.
     */
    private float mTriangleBreakPoint = 0.0f;

    public static final float DEFAULT_BREAK_POINT_FADEIN_TO_FADEOUT = 0.4f;

    private int alphaMode;

    private float mFromAlpha;

    private float mToAlpha;

    private Matrix mMatrix;

    private boolean hasSetMatrix = false;


    public GalleryDisplayAnimation(ImageView v, float fromAlpha, float toAlpha, int mode) {

        mView = v;

        alphaMode = mode;

        setBreakPoints(mode);

        mFromAlpha = fromAlpha;

        mToAlpha = toAlpha;

    }

    private void setBreakPoints(int mode) {

        switch (mode) {

            case MODE_TRIANGLE:

                mTriangleBreakPoint = DEFAULT_BREAK_POINT_FADEIN_TO_FADEOUT;

                break;

            default:

                break;

        }

    }


    public void setDisplayMatrix(Matrix matrix) {

        mMatrix = matrix;

        // Clears the flag so the next frame past the break point pushes this matrix to the view
        // again, even on a reused animation.
        hasSetMatrix = false;

    }

    @Override

    protected void applyTransformation(float interpolatedTime, Transformation t) {

        float alpha = mFromAlpha;

        switch (alphaMode) {

            case MODE_TRIANGLE:

                // Rising phase, e.g. from 0 to 1 with break point 0.4: at t=0.2 the alpha is
                // 1*0.2/0.4+0 = 0.5.
                if (interpolatedTime < mTriangleBreakPoint) {

                    float rate = mTriangleBreakPoint - 0.0f;

                    t.setAlpha((mToAlpha - alpha) * interpolatedTime / rate + alpha);

                } else if (mMatrix != null) {

                    // The flag keeps setImageMatrix to one call per run, not one per frame.
                    if (!hasSetMatrix) {

                        mView.setImageMatrix(mMatrix);

                        hasSetMatrix = true;

                    }

                    // Falling phase over the remaining 0.6 of the run, e.g. at t=0.7 the alpha is
                    // 1-1*0.3/0.6 = 0.5, returning to mFromAlpha at t=1; with no matrix set this
                    // phase sets no alpha at all.
                    float rate = 1.0f - mTriangleBreakPoint;

                    t.setAlpha(mToAlpha - (mToAlpha - alpha)
                            * (interpolatedTime - mTriangleBreakPoint) / rate);

                }

                break;

            default:

                break;

        }

    }

    @Override

    public boolean willChangeTransformationMatrix() {

        // Only the alpha is changed; the image matrix is set straight on the view instead.
        return false;

    }

    @Override

    public boolean willChangeBounds() {

        return false;

    }

}
