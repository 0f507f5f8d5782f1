/*
 * Lets the user view and edit two server addresses: a central one kept through the preference
 * manager, and a region one stored on the current region record in the database. onCreate fills
 * both fields and wires the right button, which checks that neither trimmed value is empty, saves
 * both and then closes the screen.
 */
package com.bellano.library.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.dao.WBDatabaseHelper;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.WBPreferenceManager;
import com.bellano.library.utility.WBUtils;

public class WBServerConfigAct extends  WBBaseLyAct{
	
	EditText mCentralServerEdit;
	EditText mRegionServerEdit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater.from(this).inflate(
				R.layout.wb_server_config_test, mBodyLy, true);
		mCentralServerEdit = (EditText)findViewById(R.id.central_server);
		mCentralServerEdit.setText(WBPreferenceManager.getCentralServer());
		mRegionServerEdit = (EditText)findViewById(R.id.region_server);
		// The region address comes from the current region record; when it is null or empty, the
		// field shows a fixed default host instead.
		String server = WBUtils.instance(this).getRegionManager().getCurrentRegion().getServerAddress();
		if(server!=null&&!server.equals("")){
			mRegionServerEdit.setText(server);
		}else{
			mRegionServerEdit.setText("www.central-server.example");
		}
			
		
		mRightBtn.setText("完成");
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String centralServer = mCentralServerEdit.getText().toString().trim();
				String regionServer = mRegionServerEdit.getText().toString().trim();
				// The inputs are trimmed first, so a value made only of spaces counts as empty;
				// the first empty field gets its own toast and nothing is saved.
				if(centralServer == null || centralServer.length()<1)
				{
					mUtils.showShort("请输入中心服务器地址");
				}else if(regionServer == null || regionServer.length()<1)
				{
					mUtils.showShort("请输入区域服务器地址");
				}else{
					
					// The central address is written before the region record, and finish runs
					// only after both writes return.
					WBPreferenceManager.instance(WBServerConfigAct.this).updateCentralServer(centralServer);
					
					MoRegion region = WBUtils.instance(WBServerConfigAct.this).getRegionManager().getCurrentRegion();
					region.setServerAddress(regionServer);
					RuntimeExceptionDao<MoRegion, Integer> regionDao = WBDatabaseHelper
							.instance(WBServerConfigAct.this).getRuntimeExceptionDao(
									MoRegion.class);
					// ORMLite's createOrUpdate inserts the region row when its id is not yet in
					// the table and updates the row otherwise.
					regionDao.createOrUpdate(region);
					
					WBServerConfigAct.this.finish();
				}
			}
		});
	}
}
