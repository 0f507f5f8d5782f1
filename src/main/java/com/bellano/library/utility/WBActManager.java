/*
 * Central navigation helper: each method builds an explicit Intent for one screen, or a gallery
 * pick, and starts it. Screens that must answer are started with startActivityForResult and one of
 * the request codes declared here, so the caller's onActivityResult can tell which flow returned.
 * Optional Bundles are copied into the Intent as extras. The only state is the lazily created
 * shared instance.
 */
package com.bellano.library.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.bellano.library.activity.WBCitySwitchAct;
import com.bellano.library.activity.WBLoginAct;
import com.bellano.library.activity.WBRegistAct;
import com.bellano.library.activity.WBUserAccountAct;
import com.bellano.library.activity.WBUserHomeAct;
import com.bellano.library.activity.WBUserPswAct;
import com.bellano.library.activity.bus.WBBusAdminLineSearchAct;
import com.bellano.library.activity.bus.WBBusFavAct;
import com.bellano.library.activity.bus.WBBusInfoAct;
import com.bellano.library.activity.bus.WBBusLineContentAct;
import com.bellano.library.activity.bus.WBBusMainAct;
import com.bellano.library.activity.bus.WBBusPlanChooseListAct;
import com.bellano.library.activity.bus.WBBusSearchAct;
import com.bellano.library.activity.bus.WBBusTransContentAct;
import com.bellano.library.activity.bus.WBBusTransPlanMapAct;
import com.bellano.library.model.user.MoUserInfo;

/**
 * 本类用于界面跳转管理
 *
 */
public class WBActManager {
	/**
	 * Created on the first call to instance(); the check-then-create has no locking, so it relies
	 * on calls from one thread, such as the UI thread.
	 */
	private static WBActManager mActSwitch;
	public static final String TRANS_LOC = "trans_loc";
	
	/**
	 * Package-private, so code outside this package cannot reach the shared instance through this
	 * method.
	 */
	static WBActManager instance() {
		if (null == mActSwitch) {
			mActSwitch = new WBActManager();
		}
		return mActSwitch;
	}
	
	/**
	 * Codes are hex, so 0x10 is 16 and decimal 10 to 15 are skipped; all values from 0x1 to 0x17
	 * differ. They must stay non-negative, because a negative code makes startActivityForResult
	 * return no result.
	 */
	public static final int LOGIN_CODE = 0x1;  // 用于登录跳转标志
	public static final int REGIST_CODE = 0x2;  // 用于注册跳转标志
	public static final int GET_SPECIFIC_BUSLINE = 0x3;  // 用于从公交线路管理界面跳转标志
	public static final int CITY_SWITCH_CODE = 0x4;  // 用于城市切换标志
	public static final int GET_BUSLINE_FAV_CODE = 0x5;  // 获取一条公交线路配置
	public static final int GET_BUSLINE_FAV_LIST_CODE = 0x6;  // 获取所有公交线路配置的列表
	public static final int UPDATE_BUSLINE_FAV_CODE = 0x7;  // 更改公交线路配置
	public static final int GET_SPECIFIC_BUSPLAN = 0x8;  // 用于公交规划线路比较列表跳转
	public static final int GET_BUSPLAN_FAV_CODE = 0x9;  // 获取一条公交换乘方案配置
	public static final int GET_GALLERY_AVATAR_CODE = 0x10;  // 获取本地头像
	public static final int AVATAR_CAPTURE_CODE = 0x11;  // 拍照更新头像标志
	public static final int GET_START_POSITION_CODE = 0x12;  // 获取起始点标志
	public static final int GET_END_POSITION_CODE = 0x13;  // 获取目标点标志
	public static final int EDIT_BUS_PROPOSAL_CODE = 0x14;  // 常用路线编辑标志
	public static final int FAV_LOGIN_CODE = 0x15;  // 配置登录跳转标志
	public static final int GET_BICYCYLE_STATION_CODE = 0x16;  // 获取租赁点编辑标志
	public static final int TAXI_LOGIN_CODE = 0x17;  // 打车服务登录跳转标志
	
	/**
	 * 跳转登录界面
	 * @param act
	 * @param requestCode 请求码
	 */
	public void toLogin(Activity act, int requestCode) {
		// The caller picks the code, e.g. LOGIN_CODE, FAV_LOGIN_CODE or TAXI_LOGIN_CODE, so the
		// result handler knows which flow asked for login.
		act.startActivityForResult(new Intent(act, WBLoginAct.class), requestCode);
	}
	
	/**
	 * 跳转注册界面
	 * @param act
	 */
	public void toRegist(Activity act) {
		// Always uses REGIST_CODE, so the caller's result handler must check for that value.
		act.startActivityForResult(new Intent(act, WBRegistAct.class), REGIST_CODE);
	}
	
	/**
	 * 跳转到公交查询首界面
	 * @param ctx
	 */
	public void toBusMain(Context ctx) {
		// Default target for all users without the admin type, including when no one is logged in.
		Intent in = null;
		in = new Intent(ctx, WBBusMainAct.class);
		// A bus administrator (the "busadmin" login, user type "a") gets the monitor of whole lines.
		MoUserInfo user = WBUtils.instance(ctx).getUserManager().getLoginUserData();
		// A null user or null type falls through to the normal screen; "a".equals also handles a
		// null type.
		if (user != null && "a".equals(user.getUserType())) {
			in = new Intent(ctx, WBBusAdminLineSearchAct.class);
		}
		// ctx should be an Activity; starting an activity from another kind of Context needs
		// FLAG_ACTIVITY_NEW_TASK, and that flag is not set here.
		ctx.startActivity(in);
	}
	
	/**
	 * 跳转到用户首页
	 * @param ctx
	 */
	public void toUserHome(Context ctx) {
		Intent in = null;
		in = new Intent(ctx, WBUserHomeAct.class);
		// Plain start with no extras and no result expected.
		ctx.startActivity(in);
	}
	
	/**
	 * 跳转到用户详细信息页
	 * @param ctx
	 */
	public void toUserAccount(Context ctx) {
		Intent in = null;
		in = new Intent(ctx, WBUserAccountAct.class);
		ctx.startActivity(in);
	}
	
	/**
	 * 跳转到城市切换界面
	 * @param act
	 */
	public void toCitySwitch(Activity act) {
		// Uses CITY_SWITCH_CODE; the overload lets a caller pass its own code to tell several city
		// pickers apart.
		toCitySwitch(act, CITY_SWITCH_CODE);
	}
	
	/**
	 * 跳转到城市切换界面
	 * @param act
	 */
	public void toCitySwitch(Activity act, final int code) {
		act.startActivityForResult(new Intent(act, WBCitySwitchAct.class), code);
	}
	
	/**
	 * 跳转到公交关键字搜索界面
	 * @param ctx
	 * @param bundle 待传入的Bundle，可为null
	 */
	public void toBusSearch(Context ctx, Bundle bundle) {
		// A null bundle starts the screen with no extras; otherwise all its keys are copied into
		// the Intent.
		Intent in = new Intent(ctx, WBBusSearchAct.class);
		if (bundle != null) {
			in.putExtras(bundle);
		}
		ctx.startActivity(in);
	}
	
	/**
	 * 查看具体路线信息
	 * @param ctx
	 * @param bundle 待传入的Bundle，可为null
	 */
	public void toBusLineContent(Context ctx, Bundle bundle) {
		Intent in = new Intent(ctx, WBBusLineContentAct.class);
		if (bundle != null) {
			in.putExtras(bundle);
		}
		ctx.startActivity(in);
	}
	
	/**
	 * 管理公交线路配置
	 * @param ctx
	 * @param bundle 待传入的Bundle，可为null
	 */
	public void toBusFav(Context ctx, Bundle bundle) {
		Intent in = new Intent(ctx, WBBusFavAct.class);
		if (bundle != null) {
			in.putExtras(bundle);
		}
		ctx.startActivity(in);
	}
	
	/**
	 * 查看换乘方案内容
	 * @param ctx
	 * @param bundle
	 */
	public void toBusTransContent(Context ctx, Bundle bundle) {
		// Same pattern as the other bundle-taking starters: optional extras, no result.
		Intent in = new Intent(ctx, WBBusTransContentAct.class);
		if (bundle != null) {
			in.putExtras(bundle);
		}
		ctx.startActivity(in);
	}
	
	/**
	 * 查看换乘方案在地图上展示
	 * @param ctx
	 * @param bundle
	 */
	public void toBusTransPlanMap(Context ctx, Bundle bundle) {
		Intent in = new Intent(ctx, WBBusTransPlanMapAct.class);
		if (bundle != null) {
			in.putExtras(bundle);
		}
		ctx.startActivity(in);
	}
	
	/**
	 * 比较公交换乘方案列表
	 * @param act
	 * @param bundle
	 */
	public void toBusPlanChooseList(Activity act, Bundle bundle) {
		// The chosen plan comes back to act's onActivityResult under GET_SPECIFIC_BUSPLAN.
		Intent i = new Intent(act, WBBusPlanChooseListAct.class);
		if (bundle != null) {
			i.putExtras(bundle);
		}
		act.startActivityForResult(i, GET_SPECIFIC_BUSPLAN);
	}
	
	/**
	 * 查看公交线路在地图上展示
	 * @param ctx
	 * @param bundle
	 */
	public void toBusInfo(Context ctx, Bundle bundle) {
		Intent in = new Intent(ctx, WBBusInfoAct.class);
		if (bundle != null) {
			in.putExtras(bundle);
		}
		ctx.startActivity(in);
	}
	
	/**
	 * 收藏同步
	 */
	public void syncFav() {
	}
	
	public void toGallery(Activity activity){
		// ACTION_PICK on external images returns a content URI in the result data;
		// WBFileUtil.getRealPathFromURI can turn that URI into a file path.
		Intent getAlbum = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(getAlbum, GET_GALLERY_AVATAR_CODE);
	}
	
	public void toPhoto(Activity activity, Intent intent){
		// The caller builds the capture Intent, such as its camera action and output target; only
		// the request code is fixed here.
		activity.startActivityForResult(intent, AVATAR_CAPTURE_CODE);
	}
	
	public void toUserPsw(WBUserHomeAct wbUserHomeAct) {
		// Takes the user home screen type, so only that screen can call it.
		Intent i = new Intent(wbUserHomeAct, WBUserPswAct.class);
		wbUserHomeAct.startActivity(i);
	}
}
