/*
 * Personal-centre screen showing the user's avatar, with buttons for account, password, favourite
 * sync and logout. A long press on the card launches the camera, and a click opens the gallery.
 * onActivityResult checks the chosen image, stores its path on the login user, shows it and
 * uploads it. imageFilePath is state shared by initModelData, the long-press handler and
 * onActivityResult.
 */
package com.bellano.library.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.WBActManager;
import com.bellano.library.utility.WBUserManager;

import java.io.File;

public class WBUserHomeAct extends WBBaseLyAct{
	private WBUserManager mUserMgr;
	private ImageView mPortraitIV;
	private MoUserInfo userInfo;
	private String[] imageFileTypes;
	/**
	 * Path of the avatar image currently in use: first the login user's avatar path, then replaced
	 * by the portrait path before a capture or by a gallery pick.
	 */
	private String imageFilePath;
	
	public ImageView getPortraitIV() {
		return mPortraitIV;
	}

	public void setPortraitIV(ImageView mPortraitIV) {
		this.mPortraitIV = mPortraitIV;
	}

	public String getImageFilePath() {
		return imageFilePath;
	}

	public void setImageFilePath(String imageFilePath) {
		this.imageFilePath = imageFilePath;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mUserMgr must already be assigned by initModelData here. When the intent carries
		// login=true, favourites are synced once on opening.
		if(this.getIntent().getBooleanExtra("login", false)){
			mUserMgr.syncFav(this);
		}
	}
	
	@Override
	protected void initModelData() {
		super.initModelData();
		mUserMgr=mUtils.getUserManager();
		// Both the initial image path and userInfo come from the user manager's login user data.
		imageFilePath = mUserMgr.getLoginUserData().getAvatarPath();
		// Allowed filename endings for an avatar, used both to check gallery picks and to build
		// the wrong-type message.
		imageFileTypes =getResources().getStringArray(R.array.file_upload_type);
		userInfo = mUserMgr.getLoginUserData();
	}

	@Override
	protected void initView() {
		super.initView();
		LayoutInflater.from(this).inflate(R.layout.wb_user_home, mBodyLy,true);
		initAvatarView();			
		Button accountBtn = (Button)findViewById(R.id.user_account_btn);
		accountBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mUtils.getActManager().toUserAccount(WBUserHomeAct.this);
			}
		});
		
		Button changePwdBtn = (Button)findViewById(R.id.change_password_btn);
		changePwdBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mUtils.getActManager().toUserPsw(WBUserHomeAct.this);
			}
		});
		
		Button syncFavBtn = (Button)findViewById(R.id.sync_fav_btn);
		syncFavBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mUserMgr.syncFav(WBUserHomeAct.this);
			}
		});
		
		Button logoutBtn = (Button)findViewById(R.id.logout_btn);
		logoutBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The user manager logs out first, then the screen closes.
				mUserMgr.logout();
				finish();
			}
		});
		initPortraitImageView(); 
		mUtils.showShort("长按<个人名片>可替换头像");
	}
	
	private void initAvatarView(){
		TextView infoBtn = (TextView)findViewById(R.id.user_info_btn);
		infoBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mUtils.getActManager().toGallery(WBUserHomeAct.this);
			}
		});
		infoBtn.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// imageFilePath is set to the portrait path before the camera starts, because the
				// camera result (AVATAR_CAPTURE_CODE) uses this path and carries no path of its own.
				imageFilePath=mUserMgr.getPortraitPath();
				// EXTRA_OUTPUT makes the camera write the photo into the portrait file rather than
				// return it in the result intent.
				Uri uri = Uri.fromFile(mUtils.getFileUtil().getPortraitFile());
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		
				mUtils.getActManager().toPhoto(WBUserHomeAct.this, intent);
				return true;
			}
		});
	}
	
	private void initPortraitImageView(){
		mPortraitIV = (ImageView)findViewById(R.id.user_avatar_iv);	
		mPortraitIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a portrait id the user gets a toast. With one, the portrait is fetched
				// from the server only when the current path differs, ignoring case, from the
				// portrait path.
				if (mUserMgr.getLoginUserData().getPortraitId() == null
						|| mUserMgr.getLoginUserData().getPortraitId().length() < 1) {
					String alert = getString(R.string.no_avatar_alert, getString(R.string.business_card));
					mUtils.showShort(alert);
				} else {
					if (imageFilePath==null
							|| !imageFilePath.equalsIgnoreCase(mUserMgr
									.getPortraitPath()))
						mUserMgr.getPortraitFromServer(WBUserHomeAct.this);
				}
			}
		});
		
		// A known local path is decoded at 150x150; with no path, the user manager is asked to
		// load the portrait.
		if(imageFilePath != null && imageFilePath.length() > 0)
			setPortraitImage( imageFilePath, 150, 150);
		else
			mUtils.getUserManager().getPortrait(this);
	}
	
	/**
	 * An OutOfMemoryError during decoding is caught and printed, leaving the view's previous image
	 * in place.
	 */
	public void setPortraitImage(String imageFilePath, int width, int height){
		try {
			mPortraitIV.setImageBitmap(mUtils.getBitmapFactory().getBitmap(imageFilePath, width, height));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
		
	@Override
	protected void initTitle() {
		super.initTitle();
		mRightBtn.setVisibility(View.GONE);
		setWBTitle("个人中心");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// isCapture marks "a new image was accepted" for both request codes, and alertMsgId starts
		// as the wrong-type message.
		boolean isCapture = false;
		int alertMsgId=R.string.avatar_wrong_type_alert;
		switch (requestCode) {
		// picked from gallery
		case WBActManager.GET_GALLERY_AVATAR_CODE:
			if (resultCode == RESULT_OK) {
				Uri currImageURI = data.getData();
				String newImgPath = mUtils.getFileUtil().getRealPathFromURI(currImageURI, this);
				// Picking the file already in use shows a toast and returns before any type check,
				// save or upload.
				if(imageFilePath != null && imageFilePath.equalsIgnoreCase(newImgPath)){
					alertMsgId = R.string.same_image_alert;
					mUtils.showShort(getString(alertMsgId));
					return;
				}
				if (newImgPath != null && newImgPath.length() > 0) {
					String lowerPath = newImgPath.toLowerCase();
					// Endings are matched against the lower-cased path. For example, "/x/A.JPG"
					// becomes "/x/a.jpg", which is accepted if the array holds "jpg".
					for (int i = 0; i < imageFileTypes.length; i++) {
						if (lowerPath.endsWith(imageFileTypes[i])){
							isCapture = true;
							break;
						}
					}
					if(!isCapture)
					{
						mUtils.showShort(getString(alertMsgId, getImageTypeAlert()));
						return;
					}
					imageFilePath = newImgPath;
				}else{
					mUtils.showShort("照片选择失败，请重试！");
					return;
				}
			}
			break;
		// taken with camera
		case WBActManager.AVATAR_CAPTURE_CODE:
			// The camera result carries no path, so acceptance relies on imageFilePath having been
			// set by the long press.
			if (resultCode == RESULT_OK) {
				isCapture = true;
			}
			break;
		}
		
		// An accepted image is stored on the login user and decoded at the view's current size. It
		// is uploaded only when the path names an existing regular file.
		if(isCapture){
			mUserMgr.getLoginUserData().setAvatarPath(imageFilePath);
			setPortraitImage(imageFilePath, mPortraitIV.getWidth(),
					mPortraitIV.getHeight());
			File imageFile = new File(imageFilePath);
			if (imageFile != null && imageFile.isFile()) {
				mUserMgr.updatePortrait(imageFile, this);
			}
		}
	}
	
	private String getImageTypeAlert(){
		// Joins all allowed types with commas, e.g. "jpg" and "png" give "jpg,png"; it expects the
		// array to hold at least one entry.
		StringBuilder alertBuilder = new StringBuilder(imageFileTypes[0]);
		for (int i = 1; i < imageFileTypes.length; i++) {
			alertBuilder.append(","+imageFileTypes[i]);
		}
		
		return alertBuilder.toString();
	}
}
