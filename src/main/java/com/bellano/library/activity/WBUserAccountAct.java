/*
 * Edit screen for the logged-in user's profile: username, email, cellphone, name, nickname, sex
 * and location. initModelData loads the login user and the phone hint, and initView fills every
 * field from that user. The location field opens a city picker popup instead of a keyboard and
 * keeps the chosen city code in its view tag. The right button checks username length, email
 * format and phone length. It then writes any sex change straight onto the user object and passes
 * the text fields to the user manager as a map, sending an update only when something changed and
 * otherwise just closing.
 */
package com.bellano.library.activity;

import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.EditUtil;
import com.bellano.library.utility.WBRegionManager;
import com.bellano.library.view.Listener.WBTextWatch;
import com.bellano.library.view.SegmentedRadioGroup;
import com.bellano.library.view.WBCitySelectPopView;

import java.util.ArrayList;
import java.util.HashMap;

public class WBUserAccountAct extends WBBaseLyAct implements View.OnFocusChangeListener, View.OnClickListener{
	/**
	 * Exact digit count a non-empty phone number must have; it is also formatted into the phone
	 * hint shown on the field and in the error toast.
	 */
	private static int phoneNumLength =11;
	
	private EditText mUname;	
	private EditText mEmail;	
	private EditText mCellPhone;		
	private EditText mName;	
	private EditText mNickName;	
	private SegmentedRadioGroup mSex;

	private WBCitySelectPopView mCitySelectView;	
	private EditText mLocation;	
	
	private String toastTip;
	
	private MoUserInfo mUserInfo;
	private String phoneAlert;

	
	@Override
	protected void initModelData() {
		super.initModelData();
		// initView reads both phoneAlert and mUserInfo, so both must be set before it runs.
		phoneAlert=getString(R.string.phone_hint, phoneNumLength);
		mUserInfo = mUtils.getUserManager().getLoginUserData();
	}
	
	@Override
	protected void initView() {
		super.initView();
		LayoutInflater.from(this).inflate(R.layout.wb_user_account, mBodyLy, true);
		View inputLy  = findViewById(R.id.account_uname_ly);
		((TextView) inputLy.findViewById(R.id.base_input_text)).setText("用户名");
		mUname = (EditText) inputLy.findViewById(R.id.base_input);
		mUname.setText(mUserInfo.getUserName());
		mUname.addTextChangedListener(new WBTextWatch(mUtils,R.string.input_text_valid_char));
		// The hint shows the allowed username length, with the minimum taken from index 0 and the
		// maximum from index 1 of EditUtil.usernameLengthRange.
		mUname.setHint(getString(R.string.username_input_hint,EditUtil.usernameLengthRange[0],EditUtil.usernameLengthRange[1]));
		
		
		inputLy  = findViewById(R.id.account_email_ly);
		((TextView) inputLy.findViewById(R.id.base_input_text)).setText("邮    箱");
		mEmail = (EditText) inputLy.findViewById(R.id.base_input);
		mEmail.setText(mUserInfo.getEmail());
		mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mEmail.setHint(R.string.email_hint);
		mEmail.setTextSize(12);
		mEmail.addTextChangedListener(new WBTextWatch(mUtils,R.string.email_text_valid_char));
		
		inputLy  = findViewById(R.id.account_cellphone_ly);
		((TextView) inputLy.findViewById(R.id.base_input_text)).setText("手    机");
		// The cellphone row uses its own phone input view, made visible here, while the row's
		// generic base_input is hidden just below.
		mCellPhone = (EditText) inputLy.findViewById(R.id.base_phone_input);
		mCellPhone.setText(mUserInfo.getCellphone());
		mCellPhone.setVisibility(View.VISIBLE);
		mCellPhone.setTextSize(12);
		mCellPhone.setHint(phoneAlert);
		
		
		(inputLy.findViewById(R.id.base_input)).setVisibility(View.GONE);
		inputLy  = findViewById(R.id.user_info_nickname_ly);
		((TextView) inputLy.findViewById(R.id.base_input_text)).setText("昵    称");
		mNickName = (EditText) inputLy.findViewById(R.id.base_input);
		mNickName.setText(mUserInfo.getNickname());
		mNickName.addTextChangedListener(new WBTextWatch(mUtils,R.string.input_text_valid_char));
		
		inputLy  = findViewById(R.id.user_info_name_ly);
		((TextView) inputLy.findViewById(R.id.base_input_text)).setText("姓    名");
		mName = (EditText) inputLy.findViewById(R.id.base_input);
		mName.setText(mUserInfo.getName());
		mName.addTextChangedListener(new WBTextWatch(mUtils,R.string.name_text_valid_char));

		inputLy  = findViewById(R.id.user_info_sex_ly);
		mSex = (SegmentedRadioGroup) inputLy.findViewById(R.id.sex_segment_group);
		// Female is checked only when the stored value is explicitly false; a null or true value
		// leaves the group at its layout default.
		if(mUserInfo.getIsMale()!=null&&(!mUserInfo.getIsMale())){
			mSex.check(R.id.button_female);		
		}
		
		inputLy  = findViewById(R.id.user_info_location_ly);
		((TextView) inputLy.findViewById(R.id.base_input_text)).setText("所在地");
		mLocation = (EditText) inputLy.findViewById(R.id.base_input);
		
		// When the lookup finds names for the stored code, the first one is shown and the code is
		// kept as a string in the tag that the save step reads. When it returns null, the field
		// stays empty and the tag unset.
		ArrayList<String> cityNames = WBRegionManager.instance(this).getCityNameFromCode(mUserInfo.getCityCode());
		if(cityNames!=null)
		{
			mLocation.setText(cityNames.get(0));
			mLocation.setTag(mUserInfo.getCityCode().toString());
		}
		

		// TYPE_NULL keeps the soft keyboard from opening, so the focus and click listeners set
		// next are the only way to change this field.
		mLocation.setInputType(InputType.TYPE_NULL);
		mLocation.setOnFocusChangeListener(this);
		mLocation.setOnClickListener(this);
		
		mCitySelectView = new WBCitySelectPopView(this);
		mCitySelectView.setOnCitySelectedListener(new WBCitySelectPopView.OnCitySelectedListener() {			
			@Override
			public void onCitySelected(String province, String city,Integer cityCode) {
				// A new selection overwrites both the shown city name and the tagged code, so the
				// save step always sends the last choice.
				mLocation.setText(city);
				mLocation.setTag(cityCode.toString());
			}
		});
	}
	
	@Override
	protected void initTitle() {
		super.initTitle();
		setWBTitle("我的账号");
		
		initRightBtn();
		
	}
	
	private void initRightBtn(){
		mRightBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {	
				// The username length is checked first. After that, email format is checked only
				// when the email field is non-empty, and the phone only when it is non-empty and
				// its length differs from phoneNumLength. For example, 10 digits trigger the
				// phoneAlert toast.
				if(!EditUtil.validLength(mUname, EditUtil.usernameLengthRange)){
					
				}else if(mEmail.getText()!=null&&mEmail.getText().length()>0&&!EditUtil.isEmailValid(mEmail.getText().toString(),getText(R.string.email_text_format).toString())){
					mUtils.showShort(getText(R.string.email_format_invalid_alert).toString());
				}else if(mCellPhone.getText()!=null&&mCellPhone.getText().length()>0&&mCellPhone.getText().toString().length()!=phoneNumLength){
					
					mUtils.showShort(phoneAlert);
				}
				else{
					// isMaleModify stays true unless the stored sex matches the checked button.
					// For example, stored true with female checked sets the flag to false and
					// keeps isMaleModify true. When the stored value is null, it is always set
					// from the selection and counts as a change.
					boolean isMaleModify = true;
					if(mUserInfo.getIsMale()!=null){
						if(mUserInfo.getIsMale()){
							if(mSex.getCheckedRadioButtonId()==R.id.button_male){
								isMaleModify = false;
							}else{
								mUserInfo.setIsMale(false);
							}
						}else if(mSex.getCheckedRadioButtonId()==R.id.button_female){
							isMaleModify = false;
						}else{
							mUserInfo.setIsMale(true);
						}
					}else if(mSex.getCheckedRadioButtonId()==R.id.button_female){
						mUserInfo.setIsMale(false);
					}else{
						mUserInfo.setIsMale(true);
					}
					
					// The map carries the five text fields plus cityCode, which is null when no
					// city was loaded or picked.
					HashMap<String, String> params= new HashMap<String, String>(6);
					params.put("userName", mUtils.getText(mUname));
					params.put("email", mUtils.getText(mEmail));
					params.put("cellphone", mUtils.getText(mCellPhone));
					params.put("name", mUtils.getText(mName));
					params.put("nickname", mUtils.getText(mNickName));
					params.put("cityCode",(String) mLocation.getTag());
					// An update request is sent when setUserInfo returns a positive value or the
					// sex changed; otherwise nothing is sent and the screen simply closes.
					if(mUtils.getUserManager().setUserInfo(params)>0||isMaleModify)
					{
						mUtils.getUserManager().updateUserInfo(WBUserAccountAct.this);
					}else{
						finish();
					}
					
				}
			}			
		});
		mRightBtn.setText(getResources().getString(R.string.accomplished_btn));
	}
		
	/**
	 * The popup is anchored at the bottom centre and shown only when it is not already showing, so
	 * focus and click arriving together open it once.
	 */
	private void showCitySelectWindow()
	{
		if(!mCitySelectView.isShowing()){
			mCitySelectView.showAtLocation(mLocation, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}
	
	/**
	 * Only mLocation registers this activity as its click listener, so any click here opens the
	 * city picker.
	 */
	@Override
	public void onClick(View v) {
		showCitySelectWindow();		
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only gaining focus opens the picker; losing focus does nothing.
		if(hasFocus)
			showCitySelectWindow();
	}
	
	
}
