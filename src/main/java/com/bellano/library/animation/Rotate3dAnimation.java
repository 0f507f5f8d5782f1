/*
 * Builds each frame's transform for a turn about the Y axis with a depth shift. The angle moves
 * linearly from fromDegrees to toDegrees, and the Camera turns that angle and the Z offset into
 * the frame's matrix; since the Camera is created in initialize, applyTransformation relies on
 * initialize having run first.
 */
package com.bellano.library.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY), from fromDegrees to toDegrees.
 * With reverse the view recedes to depthZ as it turns; without, it comes forward from depthZ.
 */
public class Rotate3dAnimation extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	private Camera mCamera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float depthZ, boolean reverse) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		Matrix matrix = t.getMatrix();
		// Saving and restoring around these calls keeps each frame's translation and rotation from
		// adding to those of the frame before.
		mCamera.save();
		// With depthZ 300 and reverse false, time 0.25 gives 300 × 0.75 = 225, falling to 0 at the
		// end; with reverse the offset rises from 0 to 300.
		mCamera.translate(0, 0, mDepthZ * (mReverse ? interpolatedTime : 1 - interpolatedTime));
		mCamera.rotateY(mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// turn about the centre instead of the top left corner
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
