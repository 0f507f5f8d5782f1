/*
 * Collects a taxi destination, a carpool choice and a tip, then returns them to the calling
 * activity as a result. initView inflates the form into the base layout's body and routes the
 * three tip buttons and the call button to onClick. onClick keeps mTip within 0 to 50 and mirrors
 * it in the tip label. The call button packs "dest", "bonus" and "share" into the result intent.
 */
package com.bellano.library.activity.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseLyAct;

public class WBPublishSettingAct extends WBBaseLyAct implements View.OnClickListener {

	/**
	 * Clamp bounds for mTip. For example, 46 plus 10 gives 56, which is cut to 50.
	 */
	private static final int MAX_TIP_COUNT = 50;
	private static final int MIN_TIP_COUNT = 0;
	private EditText mDestInput;
	private CheckBox mCarpooling;
	private TextView mTipCount;
	private Button mCallDriverBtn;
	/**
	 * The tip label is only rewritten after a tip button press.
	 */
	private int mTip = 0;
	private boolean mCanCarpool;
	
	@Override
    protected void setNaviBg() {
        setTopNaviBg(R.drawable.navi_taxi);
    }
	
	@Override
	protected void initTitle() {
		super.initTitle();
		setWBTitle(getString(R.string.taxi_publish_setting));
		mRightBtn.setVisibility(View.GONE);
		mBackBtn.setBackgroundResource(R.drawable.navi_button_back_taxi);
	}

	@Override
	protected void initView() {
		super.initView();
		
		// Attaching into mBodyLy must happen before the findViewById calls below, or they find
		// none of these views.
		LayoutInflater.from(this).inflate(R.layout.wb_taxi_publish_setting, mBodyLy, true);
		
		mDestInput = (EditText) findViewById(R.id.input_dst);
		mCarpooling = (CheckBox) findViewById(R.id.check_carpooling);
		
		Button btnMinusTip2 = (Button) findViewById(R.id.minus_tip2);
		btnMinusTip2.setOnClickListener(this);
		Button btnPlusTip2 = (Button) findViewById(R.id.plus_tip2);
		btnPlusTip2.setOnClickListener(this);
		Button btnPlusTip10 = (Button) findViewById(R.id.plus_tip10);
		btnPlusTip10.setOnClickListener(this);
		mTipCount = (TextView) findViewById(R.id.tip_count);
		
		mCallDriverBtn = (Button) findViewById(R.id.call_driver);
		mCallDriverBtn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.minus_tip2) {
			mTip -= 2;
			// The tip never goes below zero. Pressing minus at 0 leaves it at 0.
			if (mTip < MIN_TIP_COUNT) {
				mTip = MIN_TIP_COUNT;
			}
			mTipCount.setText(String.valueOf(mTip));
		}else if (v.getId() == R.id.plus_tip2) {
			mTip += 2;
			// Adding 2 to 50 gives 52, which is cut back to 50.
			if (mTip > MAX_TIP_COUNT) {
				mTip = MAX_TIP_COUNT;
			}
			mTipCount.setText(String.valueOf(mTip));
		}else if (v.getId() == R.id.plus_tip10) {
			mTip += 10;
			if (mTip > MAX_TIP_COUNT) {
				mTip = MAX_TIP_COUNT;
			}
			mTipCount.setText(String.valueOf(mTip));
		}else if (v.getId() == R.id.call_driver) {
			// The checkbox is read only here, when the user confirms.
			mCanCarpool = mCarpooling.isChecked();
			
			Bundle bundle = new Bundle();
			bundle.putString("dest", mDestInput.getText().toString());
			bundle.putInt("bonus", mTip);
			bundle.putBoolean("share", mCanCarpool);
			
			Intent intent = new Intent();
			intent.putExtras(bundle);
			// The result must be set before finish so the caller receives these extras with
			// RESULT_OK.
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
}
