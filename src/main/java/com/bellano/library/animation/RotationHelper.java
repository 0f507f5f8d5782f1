/*
 * Runs a two-stage 3D flip of a container view. applyRotation turns it from start to end with
 * acceleration. When that ends, a posted SwapViews tells the listener which face to show and turns
 * the view from plus or minus 90 back to 0 with deceleration. Both stages pivot on the container's
 * center, last 500 ms and keep their final transform.
 */
package com.bellano.library.animation;

import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public class RotationHelper {
	public static final int POSITION_FRONT_SIDE = 0;
	public static final int POSITION_BACK_SIDE = -1;
	private ViewGroup mContainer;
	private OnSwapViewListener mOnSwapViewListener;
	
	public RotationHelper(ViewGroup layout) {
		this.mContainer = layout;
	}
	
	/**
	 * Needs a laid-out container: before layout getWidth and getHeight return 0, so both center
	 * values would be 0.
	 */
	public void applyRotation(int position, float start, float end) {
		// Find the center of image
		final float centerX = mContainer.getWidth() / 2.0f;
		final float centerY = mContainer.getHeight() / 2.0f;
		
		// Create a new 3d rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = 
			new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));
		
		mContainer.startAnimation(rotation);
	}
	
	public void setOnSwapViewListener(OnSwapViewListener listener) {
		mOnSwapViewListener = listener;
	}
	
	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;
		
		private DisplayNextView(int position) {
			mPosition = position;
		}
		
		public void onAnimationStart(Animation animation) {
			
		}
		
		public void onAnimationEnd(Animation animation) {
			// Posted rather than run directly, so the face swap and second stage start in a later
			// message-loop pass instead of inside this callback.
			mContainer.post(new SwapViews());
		}
		
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		private final class SwapViews implements Runnable {
			public void run() {
				final float centerX = mContainer.getWidth() / 2.0f;
				final float centerY = mContainer.getHeight() / 2.0f;
				Rotate3dAnimation rotation;
				
				// Example: POSITION_FRONT_SIDE (0) is above -1, so OnBackSide fires and the view
				// turns in from -90; POSITION_BACK_SIDE (-1) takes the else branch and turns in
				// from 90. With no listener set, only the animation runs.
				if (mPosition > POSITION_BACK_SIDE) {
					if (mOnSwapViewListener != null) {
						mOnSwapViewListener.OnBackSide();
					}
					rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310, false);
				} else {
					if (mOnSwapViewListener != null) {
						mOnSwapViewListener.OnFrontSide();
					}
					rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310, false);
				}
				
				rotation.setDuration(500);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new DecelerateInterpolator());
				mContainer.startAnimation(rotation);
			}
		}
	}
	
	public interface OnSwapViewListener {
		public void OnBackSide();
		public void OnFrontSide();
	}


}
