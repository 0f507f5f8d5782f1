/*
 * Shows the details of one announcement, proposal or complaint passed in the launching intent's
 * extras. initModelData reads each model it finds, and initView inflates the detail layout into
 * the body and fills the owner, title, content and time fields. Each setter does nothing when its
 * model is null, so only the models that were passed are shown.
 */
package com.bellano.library.activity.bus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.model.bus.MoBusAnnouncement;
import com.bellano.library.model.bus.MoBusComplaint;
import com.bellano.library.model.bus.MoBusProposal;

import java.text.SimpleDateFormat;

public class WBBusInformDetailAct extends WBBusBaseLyAct{

	private MoBusAnnouncement mBusAnnouncement;
	private MoBusProposal mBusProposal;
	private MoBusComplaint mBusComplaint;
	private TextView mOwnerTv;
	private TextView mTitleTv;
	private TextView mContentTv;
	private TextView mTimeTv;
	
	@Override
	protected void initModelData() {
		super.initModelData();
		Bundle bundle=getIntent().getExtras();
		// Each key is checked on its own, so more than one model can be set at once.
		if(bundle.containsKey("announce"))
			mBusAnnouncement=(MoBusAnnouncement) bundle.getSerializable("announce");
		if(bundle.containsKey("proposal"))
			mBusProposal=(MoBusProposal) bundle.getSerializable("proposal");
		if(bundle.containsKey("complaint"))
			mBusComplaint=(MoBusComplaint) bundle.getSerializable("complaint");
	}
	
	@Override
	protected void initView() {
		super.initView();
		// The layout is inflated straight into the body layout, so the findViewById calls below
		// find its text views.
		LayoutInflater.from(this).inflate(R.layout.wb_bus_inform_detail, mBodyLy);
		mOwnerTv=(TextView)findViewById(R.id.bus_inform_owner);
		mTitleTv=(TextView)findViewById(R.id.bus_inform_title);
		mContentTv=(TextView)findViewById(R.id.bus_inform_content);
		mTimeTv=(TextView)findViewById(R.id.bus_inform_time);
		// The setters run in this order and write to the same four views, so if several models
		// were passed, the last non-null one (complaint, then proposal, then announcement) decides
		// what is shown.
		setAnnounceText();
		setProposalText();
		setComplaintText();
	}
	
	@Override
	protected void initTitle() {
		super.initTitle();
		mRightBtn.setVisibility(View.GONE);
	}
	
	private void setAnnounceText() {
		if(mBusAnnouncement!=null){
			mOwnerTv.setText(mBusAnnouncement.getPublisher());
			mTitleTv.setText(mBusAnnouncement.getTitle());
			mContentTv.setText(mBusAnnouncement.getContent());
			// The pattern puts the time of day before the date, with two spaces between them and a
			// unit character after each field; a new formatter is built on each call.
			mTimeTv.setText(new SimpleDateFormat("HH时mm分ss秒  yyyy年MM月dd日")
			.format(mBusAnnouncement.getUpdateTime()));
		}
	}
	
	private void setProposalText() {
		if(mBusProposal!=null){
			// Proposals and complaints show the logged-in user's name as owner rather than a field
			// of the model.
			mOwnerTv.setText(mUtils.getUserManager().getLoginUserData().getUserName());
			mTitleTv.setText(mBusProposal.getTitle());
			mContentTv.setText(mBusProposal.getContent());
			mTimeTv.setText(new SimpleDateFormat("HH时mm分ss秒  yyyy年MM月dd日")
			.format(mBusProposal.getUpdateTime()));
		}
	}
	
	private void setComplaintText() {
		if(mBusComplaint!=null){
			mOwnerTv.setText(mUtils.getUserManager().getLoginUserData().getUserName());
			mTitleTv.setText(mBusComplaint.getTitle());
			mContentTv.setText(mBusComplaint.getContent());
			mTimeTv.setText(new SimpleDateFormat("HH时mm分ss秒  yyyy年MM月dd日")
			.format(mBusComplaint.getUpdateTime()));
		}
	}
}
