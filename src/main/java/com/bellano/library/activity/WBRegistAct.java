/*
 * Registration form with user name, password and confirmation fields; the title's right button
 * checks the input and posts a new user to the central server. When the returned user has the
 * typed name, that user is logged in and the screen finishes with RESULT_OK, which in turn makes
 * WBLoginAct finish.
 */
package com.bellano.library.activity;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.EditUtil;
import com.bellano.library.utility.NetDef;
import com.bellano.library.view.Listener.WBTextWatch;

public class WBRegistAct extends WBBaseLyAct{
	private EditText mUname;
	private EditText mPassword;
	private EditText mConfirmPwd;

	/**
	 * Text size given to all three fields by setEditProperties.
	 */
	private static final float size = 12f;
	private void doRegist(){
		final String name = mUname.getText().toString().trim();
		String pwd = mPassword.getText().toString().trim();
		String pwd2 = mConfirmPwd.getText().toString().trim();

		// Emptiness is checked in field order before any length rule, and equality is checked
		// last.
		if(name.length()==0){
			mUtils.showShort("请输入用户名");
			return;
		}else if(pwd.length()==0){
			mUtils.showShort("请输入密码");
			return;
		}else if(pwd2.length()==0){
			mUtils.showShort("请确认密码");
			return;
		}
		// lengthCheck reads the fields directly rather than the trimmed strings above.
		if(!lengthCheck())
			return;
		// The comparison uses the trimmed values, so "ab " and "ab" count as the same password.
		if(!pwd.equals(pwd2)){
			mUtils.showShort("密码不一致");
			return;
		}
		String url = NetDef.getCenterServerUrl(NetDef.userUrl);
		MoUserInfo user = new MoUserInfo();
		user.setUserName(name);
		user.setUserPwd(pwd);
		user.setUserType("b");
		ApiParam param = WBApi.getPar(new BaseServerMsgHandler() {

			@Override
			public void handleMessage(Object modelObj) {
				super.handleMessage(modelObj);		
				// Replies of another type, or with a different user name, are ignored and the form
				// stays open.
				if(modelObj instanceof MoUserInfo){
					MoUserInfo user = (MoUserInfo)modelObj;
					if(user.getUserName().equals(name)){
						mUtils.showShort("用户注册成功");
						// As in login, the account named busadmin is stored locally with type a.
						if(name.equals("busadmin")){
							user.setUserType("a");
						}
						mUtils.getUserManager().login(user);
						setResult(RESULT_OK);
						finish();
					}
				}
			}
		}, url, WBApi.REST, MoUserInfo.class,user);
		reqNetData(param);
	}
	@Override
	protected  void initView(){
		super.initView();
		LayoutInflater.from(this).inflate(R.layout.wb_regist_body, mBodyLy,true);
		View inputLy = findViewById(R.id.regist_uname_ly);
		((TextView)inputLy.findViewById(R.id.base_input_text)).setText("用户名");
		mUname = (EditText)inputLy.findViewById(R.id.base_input);
		mUname.addTextChangedListener(new WBTextWatch(mUtils,R.string.input_text_valid_char));
		mUname.setHint(this.getString(R.string.username_input_hint, EditUtil.usernameLengthRange[0],EditUtil.usernameLengthRange[1]));
		
		inputLy = findViewById(R.id.regist_password_ly);
		((TextView)inputLy.findViewById(R.id.base_input_text)).setText("密    码");
		mPassword = (EditText)inputLy.findViewById(R.id.base_input);
		mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		mPassword.setHint(this.getString(R.string.psw_input_hint, EditUtil.pswRange[0],EditUtil.pswRange[1]));
		
		inputLy = findViewById(R.id.regist_confirm_password_ly);
		((TextView)inputLy.findViewById(R.id.base_input_text)).setText("确认密码");
		mConfirmPwd = (EditText)inputLy.findViewById(R.id.base_input);
		mConfirmPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		EditText[] editTexts = {mUname,mPassword,mConfirmPwd};
		setEditProperties(editTexts);
	}
	@Override
	protected void initTitle(){
		super.initTitle();
		setWBTitle("注册");
		// The back button is labelled as a way back to the login screen.
		mBackBtn.setText("登录");
		mRightBtn.setText("完成");
		mRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doRegist();
			}
		});
	}
	private void setEditProperties(EditText[] editTexts){
		for(int i=0;i<editTexts.length;i++){
			editTexts[i].setTextSize(size);
		}
	}
	private boolean lengthCheck(){
		// The user name is checked against usernameLengthRange, while both password fields use the
		// one-argument validLength; all three checks are computed before they are combined.
		boolean usernameValid = EditUtil.validLength(mUname, EditUtil.usernameLengthRange);
		boolean pwdLengthValid = EditUtil.validLength(mPassword);
		boolean confirmLengthValid = EditUtil.validLength(mConfirmPwd);
		return usernameValid&&pwdLengthValid&&confirmLengthValid;
	}
}
