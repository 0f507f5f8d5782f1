/*
 * Hand-drawn vertical picker whose state is mCurrentItem plus mOffset, a pixel shift kept within
 * half a row. scrollItems is the single path that moves them: it rolls whole rows into the index,
 * clamps at both ends and reports changes through changeCurrent. A drag feeds it finger movements.
 * A fling hands the release velocity to a Scroller, and computeScroll feeds that Scroller's
 * positions back in. Both paths end by zeroing mOffset so the current item rests centred in the
 * highlight.
 */
package com.bellano.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.Scroller;

import com.bellano.library.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Vertical picker showing a few items of a WheelAdapter around the current one, which sits in the
 * highlighted middle row. Dragging or flinging moves the items; when the motion stops the nearest
 * item becomes current.
 */
public class WheelView extends View {
	private static final int TEXT_SIZE_SP = 18;
	private static final int PADDING_DP = 10;

	private WheelAdapter mAdapter;
	/**
	 * Sets the measured height in rows; onDraw also draws one partial row beyond it on each side.
	 */
	private int mVisibleItems = 5;
	private int mCurrentItem;
	/** How far the items are moved down from the rest position, within half an item. */
	private float mOffset;
	/**
	 * Called in the order added, with no removal; a listener added twice is called twice.
	 */
	private List<OnWheelChangedListener> mListeners = new LinkedList<OnWheelChangedListener>();

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mItemHeight;
	private int mPadding;
	private Drawable mBg;
	private Drawable mVal;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private float mLastY;
	private int mLastFlingY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				getResources().getDisplayMetrics()));
		mPaint.setTextAlign(Paint.Align.CENTER);
		// Each row is twice the text size: 18 sp at a scaled density of 2 is 36 px, so rows are 72
		// px and five rows measure 360 px.
		mItemHeight = (int) (mPaint.getTextSize() * 2);
		mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP,
				getResources().getDisplayMetrics());
		mBg = getResources().getDrawable(R.drawable.wheel_bg);
		mVal = getResources().getDrawable(R.drawable.wheel_val);
		mScroller = new Scroller(context);
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	/** Shows the adapter's items from the first one. */
	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		mCurrentItem = 0;
		mOffset = 0;
		// Stops any running fling so it does not carry on through the new items.
		mScroller.forceFinished(true);
		requestLayout();
		invalidate();
	}

	/** An index outside the adapter's items is ignored. */
	public void setCurrentItem(int index) {
		if (mAdapter == null || index < 0 || index >= mAdapter.getItemsCount())
			return;
		mScroller.forceFinished(true);
		mOffset = 0;
		// The fling is stopped and the offset zeroed first, so the wheel already rests on the new
		// item when listeners hear of it.
		changeCurrent(index);
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void addChangingListener(OnWheelChangedListener l) {
		mListeners.add(l);
	}

	private void changeCurrent(int index) {
		// Listeners hear only real changes, so setting the same index again is silent.
		int old = mCurrentItem;
		mCurrentItem = index;
		if (old != index) {
			for (OnWheelChangedListener l : mListeners)
				l.onChanged(this, old, index);
		}
	}

	private int count() {
		return mAdapter != null ? mAdapter.getItemsCount() : 0;
	}

	/** Moves the items down by dy pixels (up when negative), stopping at the first and last item. */
	private void scrollItems(float dy) {
		// With 72 px rows, current 5 and offset 0, dy 100 gives 100 > 36, so current becomes 4 and
		// offset 28; dy -100 gives current 6 and offset -28.
		float offset = mOffset + dy;
		int current = mCurrentItem;
		while (offset > mItemHeight / 2f && current > 0) {
			current--;
			offset -= mItemHeight;
		}
		while (offset < -mItemHeight / 2f && current < count() - 1) {
			current++;
			offset += mItemHeight;
		}
		// Past either end the offset would show blank space, so it is cut to 0 and any fling stops
		// instead of pushing further.
		if ((current == 0 && offset > 0) || (current == count() - 1 && offset < 0)) {
			offset = 0;
			mScroller.forceFinished(true);
		}
		mOffset = offset;
		// Called on every step, so listeners fire for each item passed during a drag or fling, not
		// only where it stops.
		changeCurrent(current);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = 0;
		for (int i = 0; i < count(); i++) {
			String item = mAdapter.getItem(i);
			if (item != null)
				textWidth = Math.max(textWidth, mPaint.measureText(item));
		}
		// The widest item plus four paddings; at a density of 2, 10 dp is 20 px, so 80 px is
		// added.
		int w = (int) Math.ceil(textWidth) + mPadding * 4;
		int h = mItemHeight * mVisibleItems;
		// resolveSize lets an exact parent size, or a smaller AT_MOST limit, override the wanted
		// size.
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		mBg.setBounds(0, 0, w, h);
		mBg.draw(canvas);
		float center = h / 2f;
		// The highlight is exactly one row tall and centred, which is where the current item rests
		// when mOffset is 0.
		mVal.setBounds(0, (int) (center - mItemHeight / 2f), w, (int) (center + mItemHeight / 2f));
		mVal.draw(canvas);

		// drawText positions the baseline, so this shift puts the middle of the glyphs on the
		// row's centre.
		float textOffset = -(mPaint.ascent() + mPaint.descent()) / 2;
		// One extra row on each side, so rows sliding in under mOffset are drawn before they
		// arrive; with 5 visible rows half is 3, drawing current-3 to current+3.
		int half = mVisibleItems / 2 + 1;
		for (int i = mCurrentItem - half; i <= mCurrentItem + half; i++) {
			if (i < 0 || i >= count())
				continue;
			String item = mAdapter.getItem(i);
			if (item == null)
				continue;
			boolean current = i == mCurrentItem;
			mPaint.setColor(current ? Color.BLACK : Color.GRAY);
			mPaint.setFakeBoldText(current);
			// Row i sits (i - current) rows from the centre, shifted down by mOffset.
			canvas.drawText(item, w / 2f, center + (i - mCurrentItem) * mItemHeight + mOffset + textOffset, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no items the touch is not consumed, so the parent can handle it.
		if (count() == 0)
			return false;
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Items follow the finger: a 30 px move down shifts them 30 px down.
			scrollItems(event.getY() - mLastY);
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity in pixels per second, compared below with the platform's minimum fling
			// speed.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) mVelocityTracker.getYVelocity();
			// Recycled on every up or cancel; the next down obtains a fresh tracker.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
				mLastFlingY = 0;
				// Starts at 0 with nearly unbounded limits, because scrollItems does the end
				// clamping; mLastFlingY is reset so the first delta is measured from 0.
				mScroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				invalidate();
			} else {
				// A slow release snaps to the current item, which is already the nearest because
				// the offset stays within half a row.
				mOffset = 0;
				invalidate();
			}
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.isFinished())
			return;
		if (mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			// The Scroller reports absolute positions from 0, so only the change since the last
			// frame is applied.
			scrollItems(y - mLastFlingY);
			mLastFlingY = y;
		}
		if (mScroller.isFinished()) {
			// The fling is over: settle on the current item.
			mOffset = 0;
		}
		// Keeps frames coming so computeScroll runs again, including one last redraw with the
		// zeroed offset.
		invalidate();
	}
}
