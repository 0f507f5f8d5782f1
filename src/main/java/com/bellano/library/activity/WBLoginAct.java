/*
 * Shows a login form with user name and password fields and sends the entered credentials to the
 * central server. On a reply whose user matches the typed name, it records that user as logged in
 * and returns RESULT_OK with a login extra to its caller. The title bar's right button opens a
 * dialog that asks only for a user name and requests a password reset for it. That dialog changes
 * its own mShowing field through reflection so that a failed check leaves it open. A successful
 * registration started from here also ends this screen with RESULT_OK.
 */
package com.bellano.library.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.EditUtil;
import com.bellano.library.utility.NetDef;
import com.bellano.library.utility.WBActManager;
import com.bellano.library.view.Listener.WBTextWatch;

import java.lang.reflect.Field;

public class WBLoginAct extends WBBaseLyAct{
	private final static int USER_EDITTEXT_SIZE=14;

	private EditText mUname;
	private EditText mPassword;

	private static final int TEXTSIZE = 12;
	/**
	 * Reassigned each time initAlertDialogView builds a dialog, so it always points at the user
	 * name field of the most recently opened reset dialog; ResetPasswordListener reads it from
	 * there.
	 */
	private EditText mUserEdit;
	
	/**
	 * Class that the login reply is parsed into, passed as the result class to WBApi.getPar; only
	 * user is read below.
	 */
	public class RestLogin{
		String accessKey;
		MoUserInfo user;
	}
	
	private void doLogin(){
		final String name = mUname.getText().toString().trim();
		String pwd = mPassword.getText().toString().trim();

		// Both fields are trimmed first, so input of only spaces counts as empty; the name is
		// checked before the password, so only one message shows at a time.
		if(name.length()==0){
			mUtils.showShort("请输入用户名");
			return;
		}else if(pwd.length()==0){
			mUtils.showShort("请输入密码");
			return;
		}
		String url = NetDef.getCenterServerUrl(NetDef.userLoginUrl);
		MoUserInfo user = new MoUserInfo();
		user.setUserName(name);
		user.setUserPwd(pwd);
		user.setUserType("b");
		ApiParam param = WBApi.getPar(new BaseServerMsgHandler() {
			@Override
			public void handleMessage(Object modelObj) {
				super.handleMessage(modelObj);
				// Replies of any other type are ignored, and so is a returned user whose name
				// differs from the typed one; in both cases the screen stays open.
				if(modelObj instanceof RestLogin){
					RestLogin loginData = (RestLogin)modelObj;
					MoUserInfo user = loginData.user;
					if(user.getUserName().equals(name)){
						// The account named busadmin is stored locally with type a instead of the
						// b that was sent in the request.
						if(name.equals("busadmin")){
							user.setUserType("a");
						}
						mUtils.getUserManager().login(user);
						mUtils.showShort("用户登录成功");
						Intent i = new Intent();
						// WBMainAct opens the user home when it gets RESULT_OK for LOGIN_CODE.
						i.putExtra("login", true);
						setResult(RESULT_OK,i);
						finish();

					}
				}
			}
		}, url, WBApi.REST, RestLogin.class,user);
		reqNetData(param);
	}

	@Override
	protected void initView(){
		super.initView();
		LayoutInflater.from(this).inflate(R.layout.wb_login_body, mBodyLy,true);
		View inputLy = findViewById(R.id.login_uname_ly);
		mUname = (EditText)inputLy.findViewById(R.id.base_input);

		inputLy = findViewById(R.id.login_password_ly);
		((TextView)inputLy.findViewById(R.id.base_input_text)).setText("密    码");
		mPassword = (EditText)inputLy.findViewById(R.id.base_input);
		mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);

		Button loginBtn = (Button)findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		Button registBtn = (Button)findViewById(R.id.register_btn);
		registBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUtils.getActManager().toRegist(WBLoginAct.this);
			}
		});
	}
	@Override
	protected void initTitle(){
		super.initTitle();
		setWBTitle("登录");
		((LinearLayout.LayoutParams)mRightBtn.getLayoutParams()).width = LinearLayout.LayoutParams.WRAP_CONTENT;
		mRightBtn.setText(getString(R.string.get_miss_psw));
		mRightBtn.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				// A new content view, and with it a new mUserEdit, is built on every click, so
				// text typed into an earlier dialog is not carried over.
				Context self = v.getContext();
				AlertDialog.Builder builder = new AlertDialog.Builder(self);
				View dialogView = 
						initAlertDialogView(self);
				builder.setTitle(getString(R.string.get_miss_psw))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(dialogView)
				.setPositiveButton("确定", new ResetPasswordListener())
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sets mShowing back to true in case the positive button left it false, so
						// dismiss actually closes the dialog.
						try {
							Field field = dialog.getClass().getSuperclass()  
									.getDeclaredField("mShowing");  
							field.setAccessible(true);  
							// 将mShowing变量设为true，使对话框可以正常关闭  
							field.set(dialog, true);  
						} catch (Exception e) {  
							e.printStackTrace();  
						} 
						dialog.dismiss(); 
					}
				})
				.show();
			}
		});
	}
	/**
	 * Setting mShowing to false first turns the dialog's own dismiss after this click into a
	 * no-op, so when validCheck fails the dialog stays open with its text; only after a request is
	 * sent is the flag restored and the dialog dismissed.
	 */
	public class ResetPasswordListener implements android.content.DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {  
				Field field =  dialog.getClass().getSuperclass()  
						.getDeclaredField("mShowing");  
				field.setAccessible(true);  
				// 将mShowing变量设为false，表示对话框已关闭  
				field.set(dialog, false);  
			} catch (Exception e) {  
				e.printStackTrace();  
			}  
			String emailAddr = null;
			if(validCheck()){
				String url = NetDef.getCenterServerUrl(NetDef.userFindPwdByEmailUrl(mUserEdit.getText().toString(), emailAddr));
				ApiParam apiParam = WBApi.getPar(new BaseServerMsgHandler() {

					@Override
					public void serverErr(int what, Object errorMsg) {
						super.serverErr(what, errorMsg);
						mUtils.showShort(errorMsg.toString());
					}

					@Override
					public void doFinish() {

					}

					@Override
					public void processResult(Object modelObj) {
						// Whatever text the server returns is shown as a toast; errors arrive
						// through serverErr instead.
						Log.i(tagClassName, modelObj.toString());
						mUtils.showShort(modelObj.toString());
					}
				}, url, WBApi.REST,String.class);
				reqNetData(apiParam);
				// The dialog closes right after the request is queued, without waiting for the
				// reply.
				try {  
					Field field =  dialog.getClass().getSuperclass()  
							.getDeclaredField("mShowing");  
					field.setAccessible(true);  
					// 将mShowing变量设为true，使对话框可以正常关闭  
					field.set(dialog, true);  
					dialog.dismiss(); 
				} catch (Exception e) {  
					e.printStackTrace();  
				}  
			}
		}
		private boolean validCheck() {
			boolean isValid = false;
			// Returns true only when the name is non-blank and EditUtil.validLength accepts it
			// against usernameLengthRange; the first rule that fails shows its own message.
			if(mUserEdit.getText()==null || mUserEdit.getText().toString().trim().length()<1){
				mUtils.showShort("用户名不能为空");
			}else if(!EditUtil.validLength(mUserEdit, EditUtil.usernameLengthRange)){
				mUtils.showShort("用户名长度在"+EditUtil.usernameLengthRange[0]+"到"+EditUtil.usernameLengthRange[1]+"之间");
			}else{
				isValid = true;
			}
			return isValid;
		}
	};
	public View initAlertDialogView(Context context) {
		 LayoutInflater li = LayoutInflater.from(context);
		 View view = li.inflate(R.layout.wb_user_missing_psw, null, false);
		 TextView unameTxt = (TextView)view.findViewById(R.id.psw_username).findViewById(R.id.base_input_text);
			unameTxt.setText(R.string.username);
			unameTxt.setTextColor(Color.WHITE);
		
		 mUserEdit = ((EditText)view.findViewById(R.id.psw_username).findViewById(R.id.base_input));
		 mUserEdit.setHint(this.getString(R.string.username_input_hint, EditUtil.usernameLengthRange[0],EditUtil.usernameLengthRange[1]));
		 mUserEdit.addTextChangedListener(new WBTextWatch(mUtils,R.string.input_text_valid_char));
		 mUserEdit.setTextSize(USER_EDITTEXT_SIZE);
		return view;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful registration has already logged the user in (WBRegistAct calls login), so
		// this screen also finishes with RESULT_OK, though without the login extra.
		if(requestCode == WBActManager.REGIST_CODE){
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
