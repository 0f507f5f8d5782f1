/*
 * Keeps the logged-in user as a singleton, backed by one row in a local database table, and runs
 * portrait loading, portrait upload and profile updates against the central server. checkLogin
 * restores the session from the table, login writes the row and logout deletes it; checkLogin and
 * logout also post messages to the shared WBApp.mBusFavHandler. Portrait methods compare a
 * "userId:portraitId" key kept in preferences with the current user to choose between the file at
 * getPortraitPath and a server download. Most methods read mUserData directly, so they expect a
 * user to be logged in.
 */
package com.bellano.library.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.WBApp;
import com.bellano.library.activity.WBBaseLyAct;
import com.bellano.library.activity.WBUserAccountAct;
import com.bellano.library.activity.WBUserHomeAct;
import com.bellano.library.activity.WBUserPswAct;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.api.WBNetHandler;
import com.bellano.library.dao.WBDatabaseHelper;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.model.user.MoUserPortrait;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WBUserManager {

	/**
	 * Shared instance, created lazily by instance.
	 */
	private static WBUserManager mManager;

    /**
     * In-memory copy of the logged-in user; null after logout or when checkLogin finds no stored
     * row.
     */
    private MoUserInfo mUserData;

    /**
     * Flag returned by isLogin; it is set by checkLogin, login and logout.
     */
    private boolean mIsLogin;

    private WBDatabaseHelper mDBHelper;

    private WBBitmapFactory mBitmapFactory;

    private Context mCtx;

    private WBPreferenceManager mPreMgr;

    /**
     * Private so that instance is the only way to build the manager; it fetches the other
     * singleton helpers once.
     */
    private WBUserManager(Context context) {
        mCtx = context;
        mDBHelper = WBDatabaseHelper.instance(mCtx);
        mBitmapFactory = WBBitmapFactory.instance(mCtx);
        mPreMgr = WBPreferenceManager.instance(context);
    }

    /**
     * Lazy accessor with no synchronization; the context from the first call is kept for the life
     * of the instance, and contexts passed later are ignored.
     */
    static WBUserManager instance(Context context) {
        if (mManager == null) {
            mManager = new WBUserManager(context);
        }
        return mManager;
    }

    /**
     * The progress dialog cannot be cancelled. The dialog and the activity are stored on the
     * handler before message 3 is posted, so the handler already holds them when it processes that
     * message.
     */
    public void syncFav(WBBaseLyAct act) {
        WBApp.mBusFavHandler.setProgressDialog(ProgressDialog.show(act, "同步收藏", "正在同步您的收藏，请稍候", false, false));
        WBApp.mBusFavHandler.setAct(act);
        WBApp.mBusFavHandler.sendEmptyMessage(3);
    }

    public MoUserInfo getLoginUserData() {
        return mUserData;
    }

    public void setLoginUserData(MoUserInfo user) {
        mUserData = user;
    }

    /**
     * Restores the session from the local table: the first row becomes the logged-in user, and an
     * empty table clears both the flag and the user.
     */
    public boolean checkLogin() {
        RuntimeExceptionDao<MoUserInfo, String> userInfoDao = mDBHelper.getRuntimeExceptionDao(MoUserInfo.class);
        List<MoUserInfo> users = userInfoDao.queryForAll();

        if (users.isEmpty()) {
            mIsLogin = false;
            mUserData = null;
        } else {
            mIsLogin = true;
            setLoginUserData(users.get(0));
            // The user named "busadmin" gets user type "a" only in memory; the change is not
            // written back to the table here.
            if (mUserData.getUserName().equals("busadmin")) {
                mUserData.setUserType("a");
            }
            
            // Message 1 is posted only when a stored user was found.
            WBApp.mBusFavHandler.sendEmptyMessage(1);
        }
        return this.mIsLogin;
    }

    public boolean isLogin() {
        return this.mIsLogin;
    }

    /**
     * The user is set in memory first, then createOrUpdate is called, so logging in again with the
     * same id replaces the stored row instead of adding a second one.
     */
    public void login(MoUserInfo user) {
        setLoginUserData(user);
        RuntimeExceptionDao<MoUserInfo, String> userInfoDao = mDBHelper.getRuntimeExceptionDao(MoUserInfo.class);
        userInfoDao.createOrUpdate(user);
        mIsLogin = true;
    }

    /**
     * Deletes the stored row by the current user's id and posts message 2; mUserData must be
     * non-null, since it is dereferenced first.
     */
    public void logout() {
        RuntimeExceptionDao<MoUserInfo, String> userInfoDao = mDBHelper.getRuntimeExceptionDao(MoUserInfo.class);
        userInfoDao.deleteById(mUserData.getId());
        
        Message msg = new Message();
        msg.what = 2;
        // The portrait id and the user id are attached only when the user had a portrait;
        // otherwise the message carries no data.
        if (mUserData.getPortraitId() != null) {
        	Bundle data = new Bundle();
        	data.putString("portraitId", mUserData.getPortraitId());
        	data.putString("MoUserInfo_id", mUserData.getId());
        	msg.setData(data);
        }
        WBApp.mBusFavHandler.sendMessage(msg);
        // State is cleared only after the message is built, because the bundle reads its values
        // from mUserData.
        mIsLogin = false;
        mUserData = null;
    }

    /**
     * Does nothing when the portrait id is null or blank. Any exception is printed and swallowed.
     */
    public void getPortrait(WBBaseLyAct act) {

        try {
        	if (mUserData.getPortraitId() != null && mUserData.getPortraitId().trim().length() > 0) {
        		boolean isPortrait = true;
        		boolean isPortraitLocaled = false;
                // The local copy is used only when a matching portrait file exists and the stored
                // key equals "userId:portraitId", ignoring case. For example, user "u1" with
                // portrait "p9" needs the stored key "u1:p9".
                String fullName = WBUtils.instance(mCtx).getFileUtil().hasSamePortrait();
                if (fullName != null) {
                	String userPortraitId = mUserData.getId() + ":" + mUserData.getPortraitId();
                	String lastPortraitId = mPreMgr.getPortraitId();
                	if (null != lastPortraitId) {
                		if (userPortraitId.equalsIgnoreCase(lastPortraitId)) {
                			isPortraitLocaled = true;
                		}
                	}
                }
                
                // isPortrait is never cleared, so whenever the local check fails the portrait is
                // downloaded instead.
                if (isPortraitLocaled) {
                	// The avatar path points at the shared file and is saved to the table; a
                	// WBUserHomeAct that has a portrait view then gets the path and a 150x150
                	// image.
                	mUserData.setAvatarPath(this.getPortraitPath());
                	RuntimeExceptionDao<MoUserInfo, String> userInfoDao = mDBHelper
				                .getRuntimeExceptionDao(MoUserInfo.class);
					userInfoDao.update(mUserData);
					
					if (act instanceof WBUserHomeAct && ((WBUserHomeAct) act).getPortraitIV() != null) {
						((WBUserHomeAct) act).setImageFilePath(mUserData.getAvatarPath());
		                ((WBUserHomeAct) act).setPortraitImage(mUserData.getAvatarPath(), 150, 150);
				    }
                } else if (isPortrait){
                	this.getPortraitFromServer(act);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Downloads the portrait by portraitId. The mUserData check matters because logout may clear
     * the user before the response arrives.
     */
    public void getPortraitFromServer(final WBBaseLyAct act) {

        String url = NetDef.getCenterServerUrl(NetDef.userPortraitUrl(mUserData.getPortraitId()));
        ApiParam apiParam = WBApi.getBitmapPar(new WBNetHandler() {

            public void handleMessage(Object modelObj) {
                if (modelObj != null && modelObj instanceof Bitmap && mUserData != null) {
                	mUserData.setAvatarPath(WBUserManager.this.getPortraitPath());
                    RuntimeExceptionDao<MoUserInfo, String> userInfoDao = mDBHelper.getRuntimeExceptionDao(MoUserInfo.class);
					userInfoDao.update(mUserData);
					mBitmapFactory.saveBitmap2LocalFile((Bitmap) modelObj);
					// The key is recorded only after the bitmap is saved, so a later getPortrait
					// finds a local file that matches the key.
					saveLastPortraitId(mUserData.getId() + ":" + mUserData.getPortraitId());
					
					if (act instanceof WBUserHomeAct && ((WBUserHomeAct) act).getPortraitIV() != null) {
						((WBUserHomeAct) act).setImageFilePath(mUserData.getAvatarPath());
		                ((WBUserHomeAct) act).getPortraitIV().setImageBitmap((Bitmap) modelObj);
				    }
                }
            }

			@Override
			public void serverErr(int returnCode, Object value) {
				// A server error only shows a short toast.
				WBUtils.instance(mCtx).showShort(mCtx.getString(R.string.avatar_get_failure_alert));
				if (act instanceof WBUserHomeAct) {
					
				}
			}
        }, url);
        WBApi.instance(mCtx).doRequest(apiParam);
    }

    /**
     * Shows a success toast for the password or account activities; every activity passed in is
     * finished.
     */
    public void actMultiApiFinish(final Activity act) {
        if (act instanceof WBUserPswAct) {
            WBUtils.instance(mCtx).showShort(mCtx.getString(R.string.password) + "更新成功");
        } else if (act instanceof WBUserAccountAct) {
            WBUtils.instance(mCtx).showShort(mCtx.getString(R.string.user_account) + "更新成功");
        }

        act.finish();
    }

    /**
     * Uploads the image file to a URL built from the user id, not the portrait id.
     */
    public void updatePortrait(final File imageFile, final WBBaseLyAct act) {

        String url = NetDef.getCenterServerUrl(NetDef.userPortraitUrl(mUserData.getId()));
        ApiParam apiParam = WBApi.getPar(act.new BaseServerMsgHandler() {

            public void handleMessage(Object modelObj) {
            	super.handleMessage(modelObj);
                if (modelObj != null) {
                    Log.i(this.getClass().getSimpleName(), modelObj
                            .getClass().getSimpleName());
                    if (modelObj instanceof MoUserPortrait) {
                    	Log.d(act.getClass().getSimpleName(), "avatar upload success " + imageFile.getAbsolutePath() + " " + imageFile.getName());
                    	
                    	// A copy of the uploaded file, scaled to GlobalUtil.PORTRAIT_SIZE on both
                    	// sides, becomes the shared local portrait.
                    	mBitmapFactory.saveBitmap2LocalFile(mBitmapFactory.getBitmap(imageFile.getAbsolutePath(), GlobalUtil.PORTRAIT_SIZE, GlobalUtil.PORTRAIT_SIZE));
                    	
                        if (mUserData != null) {
                            // The id returned by the server becomes the new portraitId, and the
                            // preferences key and the stored row are then updated to match it.
                            mUserData.setPortraitId(((MoUserPortrait) modelObj).getId());
                            saveLastPortraitId(mUserData.getId() + ":" + mUserData.getPortraitId());
                            RuntimeExceptionDao<MoUserInfo, String> userDao = WBUtils.instance(mCtx).getDatabaseHelper().getRuntimeExceptionDao(MoUserInfo.class);
                            userDao.createOrUpdate(mUserData);
                            if (act instanceof WBUserHomeAct) {
                            	((WBUserHomeAct) act).setImageFilePath(getPortraitPath());
                            }
                            WBUtils.instance(act).showShort(mCtx.getString(R.string.portraits_update_success_msg));
                        }
                    }
                }
            }
        }, url, WBApi.BITMAP, MoUserPortrait.class, imageFile);
        act.reqNetData(apiParam);
    }

    /**
     * Sends the whole in-memory user with a PUT to the user URL.
     */
    public void updateUserInfo(final WBBaseLyAct act) {

        String url = NetDef.getCenterServerUrl(NetDef.userUrl);
        ApiParam apiParam = WBApi.getPar(act.new BaseServerMsgHandler() {

            public void handleMessage(Object modelObj) {
            	super.handleMessage(modelObj);
                if (modelObj != null) {
                    if (modelObj instanceof MoUserInfo) {
                        RuntimeExceptionDao<MoUserInfo, String> userDao = WBDatabaseHelper.instance(mCtx).getRuntimeExceptionDao(MoUserInfo.class);
                        // The in-memory mUserData is saved to the table, not the object the server
                        // returned.
                        userDao.createOrUpdate(mUserData);
                    }
                }
                // Runs for any response that reaches this handler, so the activity finishes even
                // when the body is null.
                actMultiApiFinish(act);
            }
        }, url, WBApi.REST, MoUserInfo.class, mUserData, WBApi.DO_PUT);
        act.reqNetData(apiParam);
    }
    
    // Applies the given field values to the logged-in user via reflection; returns the number of changed fields.
    public int setUserInfo(HashMap<String, String> infos) {
        int modify = 0;
        for (Iterator<Map.Entry<String, String>> iter = infos.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            String attribute = entry.getKey();
            String value = entry.getValue();
            boolean isModify = false;

            // Capitalizes the first letter, so the key "nickName" maps to setNickName(String) and
            // getNickName(). An empty key throws StringIndexOutOfBoundsException, which none of
            // the catches below handle.
            String firstletter = attribute.substring(0, 1).toUpperCase();

            attribute = firstletter + attribute.substring(1, attribute.length());

            Method setter, getter;
            try {
                setter = MoUserInfo.class.getDeclaredMethod("set" + attribute,
                		String.class);
                getter = MoUserInfo.class.getDeclaredMethod("get" + attribute,
                        new Class[] {});

                // A field counts as changed when the current value is non-null and the new one is
                // null, when the current value is null and the new one is non-null, or when the
                // trimmed new value differs from the current value ignoring case. Current "Tom"
                // with new value " tom " is not a change; two nulls are not a change either.
                if (getter.invoke(mUserData, new Object[] {}) != null) {
                    if (value == null) {
                        isModify = true;
                    } else if (!value.trim().equalsIgnoreCase(
                            getter.invoke(mUserData, new Object[] {}).toString())) {
                        isModify = true;
                    }
                } else if (value != null) {
                    isModify = true;
                }

                if (isModify) {
                    // 设置新的字段值
                    String attr = null;
                    // The value is stored trimmed; null stays null.
                    if (value != null) {
                        attr = value.trim();
                    }
                    setter.invoke(mUserData, new Object[] { attr });
                    modify++;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return modify;
    }

    /**
     * Stored in preferences as "userId:portraitId"; getPortrait compares against this key.
     */
    public void saveLastPortraitId(String userPortraitId) {
    	mPreMgr.updatePortraitId(userPortraitId);
    }
    
    /**
     * External files directory followed by two string resources joined with no separator. The path
     * is the same for every user, so the preferences key is what tells whose portrait the file
     * holds.
     */
    public String getPortraitPath() {
    	return mCtx.getExternalFilesDir(null) + mCtx.getString(R.string.default_save_avatar_path) 
        		+ mCtx.getString(R.string.default_save_avatar_common_name);
    }
}
