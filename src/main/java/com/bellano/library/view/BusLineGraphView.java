/*
 * Measures itself to one row per station. It draws a vertical link through the station node
 * centres, then each node with its numbered name, then the bus icons in a column to the left. The
 * station list, the marked indexes and the bus list are set separately. Only a new station list
 * changes the height, so only setBusLine requests a layout. One Paint is shared by every step, so
 * each step sets its style, colour and stroke width before drawing.
 */
package com.bellano.library.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bellano.library.R;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusRTInfo;
import com.bellano.library.model.bus.MoBusStationInfo;

import java.util.List;

/**
 * A line's stations drawn top to bottom as nodes on a vertical link, one row each, with the up and
 * down stations marked and the buses drawn left of the link at their graph positions (a
 * fractional station index, see MoBusRTInfo.getGraphPosition).
 */
public class BusLineGraphView extends View {
	private List<MoBusStationInfo> mStations;
	private List<MoBusRTInfo> mBuses;
	private int mUpIndex = -1;
	private int mDownIndex = -1;

	private float mRowHeight, mRadius, mLinkSize, mNodeLineSize;
	private int mColor;
	private Drawable mBusIcon, mTrackIcon;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BusLineGraphView(Context context) {
		super(context);
		Resources res = context.getResources();
		mRowHeight = res.getDimension(R.dimen.busline_graph_row_height);
		mRadius = res.getDimension(R.dimen.busline_graph_node_radius);
		mLinkSize = res.getDimension(R.dimen.busline_graph_link_size);
		mNodeLineSize = res.getDimension(R.dimen.busline_graph_node_line_size);
		mColor = res.getColor(R.color.busline_graph_color);
		mPaint.setTextSize(res.getDimension(R.dimen.busline_graph_node_text_size));
		mBusIcon = res.getDrawable(R.drawable.bus);
		mTrackIcon = res.getDrawable(R.drawable.bus_tar);
	}

	public void setBusLine(MoBusLineInfo line) {
		mStations = line != null ? line.getStations() : null;
		requestLayout();
		invalidate();
	}

	/** Station indexes; -1 means none. */
	public void setUpDownStations(int up, int down) {
		mUpIndex = up;
		mDownIndex = down;
		invalidate();
	}

	/** null or empty removes the buses. */
	public void updateBuses(List<MoBusRTInfo> buses) {
		mBuses = buses;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int rows = mStations != null ? mStations.size() : 0;
		// For example, 10 stations with a 48 px row height and 8 px of padding top and bottom ask
		// for 496 px, and the parent's spec may still limit that.
		int h = (int) Math.ceil(rows * mRowHeight) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	private float rowCenter(float index) {
		// Index 0 is centred half a row below the top padding. A fractional index such as 1.5
		// falls midway between the second and third station centres.
		return getPaddingTop() + (index + 0.5f) * mRowHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mStations == null || mStations.isEmpty())
			return;
		int n = mStations.size();
		// The left column of one row height holds the buses.
		float x = getPaddingLeft() + mRowHeight;

		mPaint.setColor(mColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mLinkSize);
		// One line runs from the first node centre to the last; with a single station it has zero
		// length.
		canvas.drawLine(x, rowCenter(0), x, rowCenter(n - 1), mPaint);

		float textX = x + mRadius * 2;
		// Shifts the baseline so that the text's vertical centre meets the node centre.
		float textOffset = -(mPaint.ascent() + mPaint.descent()) / 2;
		for (int i = 0; i < n; i++) {
			float y = rowCenter(i);
			boolean marked = i == mUpIndex || i == mDownIndex;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(marked ? mColor : Color.WHITE);
			// Each node is filled first and outlined second, so the outline lies on top of the
			// fill. Marked nodes are filled in the line colour, others in white.
			canvas.drawCircle(x, y, mRadius, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mNodeLineSize);
			mPaint.setColor(mColor);
			canvas.drawCircle(x, y, mRadius, mPaint);

			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setFakeBoldText(marked);
			mPaint.setColor(Color.BLACK);
			String name = (i + 1) + ". " + mStations.get(i).getStationName();
			canvas.drawText(name, textX, y + textOffset, mPaint);
			if (marked) {
				mPaint.setColor(mColor);
				// When one station is both the up and the down station, only the up label is
				// drawn.
				canvas.drawText(i == mUpIndex ? "  上车" : "  下车", textX + mPaint.measureText(name), y + textOffset,
						mPaint);
			}
			mPaint.setFakeBoldText(false);
		}

		if (mBuses == null)
			return;
		// Bus icons are squares 0.8 rows wide, centred in the left column at their graph position.
		int half = (int) (mRowHeight * 0.4f);
		int cx = (int) (getPaddingLeft() + mRowHeight / 2);
		for (MoBusRTInfo bus : mBuses) {
			Drawable d = bus.isTrack() ? mTrackIcon : mBusIcon;
			int cy = (int) rowCenter(bus.getGraphPosition());
			d.setBounds(cx - half, cy - half, cx + half, cy + half);
			d.draw(canvas);
		}
	}
}
