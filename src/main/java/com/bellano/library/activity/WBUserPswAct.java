/*
 * Lets the logged-in user change their password. initView builds three labelled password fields,
 * and initTitle wires the title bar's right button. A click on that button runs three checks in
 * turn, and only if all pass does changePsw hand the new value to the user manager. The old
 * password is compared against the user row in the local ORMLite database, keyed by the login
 * user's id.
 */
package com.bellano.library.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.EditUtil;

public class WBUserPswAct extends WBBaseLyAct {
		

	private EditText mOrigPswEdit;
	private EditText mNewPswEdit;
	private EditText mConfirmEdit;



	@Override
	protected void initView() {
		super.initView();
		LayoutInflater.from(this).inflate(R.layout.wb_user_psw, mBodyLy, true);
		
		View inputLy = findViewById(R.id.account_orig_psw);
		((TextView)inputLy.findViewById(R.id.base_psw_input_text)).setText("旧密码");
		mOrigPswEdit = ((EditText)inputLy.findViewById(R.id.base_psw_edit));
		// Only the old-password field gets the length-range hint, filled in from
		// EditUtil.pswRange.
		mOrigPswEdit.setHint(getString(R.string.psw_input_hint, EditUtil.pswRange[0],EditUtil.pswRange[1]));
		
		inputLy = findViewById(R.id.account_new_psw);
		((TextView)inputLy.findViewById(R.id.base_psw_input_text)).setText("新密码");
		mNewPswEdit = ((EditText)inputLy.findViewById(R.id.base_psw_edit));
		
		inputLy = findViewById(R.id.account_confirm_psw);
		((TextView)inputLy.findViewById(R.id.base_psw_input_text)).setText("确认密码");
		mConfirmEdit = ((EditText)inputLy.findViewById(R.id.base_psw_edit));
		
		EditText[] editTexts = new EditText[]{mOrigPswEdit,mNewPswEdit,mConfirmEdit};
		setEditProperties(editTexts);
	}

	@Override
	protected void initTitle() {
		super.initTitle();
		setWBTitle("修改密码");
		initRightBtn();
	}
	
	private void initRightBtn() {
		mRightBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// && short-circuits, so the first failing check stops the rest; e.g. a wrong old
				// password shows only its own message and confirmSame never runs.
				if(lengthCheck() && origSame() && confirmSame()){
					changePsw();
				}
			}
			
		});
		mRightBtn.setText(getText(R.string.accomplished_btn));
	}
	


	/**
	 * All three validLength calls run before the results are combined, so every field is checked
	 * even when the first one fails.
	 */
	private boolean lengthCheck() {
		boolean origLengthValid = EditUtil.validLength(mOrigPswEdit);
		boolean newLengthValid = EditUtil.validLength(mNewPswEdit);
		boolean confirmLengthValid = EditUtil.validLength(mConfirmEdit);
		return origLengthValid && newLengthValid && confirmLengthValid;
	}
	
	private boolean confirmSame(){
		boolean isSame = false;
		if(mNewPswEdit.getText() != null && mConfirmEdit.getText() != null && 
		   mNewPswEdit.getText().toString().equals(mConfirmEdit.getText().toString())){
			isSame = true;
		}
		if(!isSame){
			mUtils.showShort("两次输入的密码不一致，请重试");
		}
		return isSame;	
	}
	
	private boolean origSame(){
		boolean isSame = false;
		RuntimeExceptionDao<MoUserInfo,String> userDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoUserInfo.class);
		// Compares against the stored row rather than the in-memory login data; a missing row or a
		// null stored password counts as a mismatch.
		MoUserInfo user = userDao.queryForId(mUtils.getUserManager().getLoginUserData().getId());
		if(user != null && user.getUserPwd() != null && 
		   mOrigPswEdit.getText() != null && user.getUserPwd().equals(mOrigPswEdit.getText().toString())){
			isSame = true;
		}
		if(!isSame){
			mUtils.showShort("原始密码输入错误，请重试");
		}
		return isSame;
	}
	
	private void setEditProperties(EditText[] editTexts){
		
		for(int i = 0; i < editTexts.length; i++){
			EditText editText = editTexts[i];
			// Clears any error marker on a field as soon as it regains focus.
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus && v instanceof EditText){
						((EditText)v).setError(null);
					}
				}
			});
		}
	}
	
	private void changePsw(){
		// The confirm text equals the new-password text here, because confirmSame has already
		// passed.
		mUtils.getUserManager().getLoginUserData().setUserPwd(mConfirmEdit.getText().toString());
		mUtils.getUserManager().updateUserInfo(this);  
	}
	

}
