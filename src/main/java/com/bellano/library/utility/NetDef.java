/*
 * Builds REST addresses for the bus and bike service. The public static fields are path segments,
 * many holding %d, %s or %f placeholders that are left in place for callers to fill. getServerUrl
 * and getCenterServerUrl prefix a segment with the http scheme, a host and the fixed
 * /server-ue/rest/ root. The helper methods return further segments built from a single argument.
 */
package com.bellano.library.utility;

public class NetDef {
	// 中心服务器地址
	public static String serverUrl = "servers/%d";
	// 获取简单公交数据
	public static String SIMPLE_BUSLINE = "buslines/simple/%d/%s";
	// 获取公交线路
	public static String BUSLINE_DETAIL = "buslines/%d/%s";
	// 公交线路收藏
	public static String BUSLINE_FAV = "busFavorites/";
	// 公交线路未确定状态
	public static String BUSLINE_FAV_UNCERTAIN = "busFavorites/uncertain";
	// 获取根据线路获取公交实时信息
	public static String BUSLINE_RTINFO = "buses/busline/%d/%s";
	// 获取单辆公交实时信息
	public static String SINGLEBUS_RTINFO = "buses/%d/%s";
	// 直达换乘查询
	public static String BUSLINE_DETAIL_FROM_TRANS = "buslines/%d/%s/%s/%s";
	// 获取公交公告信息
	public static String BUS_ANNOUNCEMENTS_QUERY = "busAnnouncements/%d/%s/%d/%d";
	// 获取公交公司信息
	public static String BUS_ORGANIZATION = "organizations/%d";
	// 根据公交公司查询相关线路
	public static String SIMPLE_BUSLINE_FROM_ORG = "buslines/org/%d/%s/%d/%d";
	// 根据站点查询公交线路
	public static String SIMPLE_BUSLINE_FROM_STATION = "buslines/station/%d/%s";
	// 根据站点查询公交站
	public static String BUS_STATION_FROM_NAME = "busStations/simple/%d/%s/%d/%d";
	// 获取公交提议意见
	public static String BUS_PROPOSAL_QUERY = "busProposals/%d/%s";
	// 获取公交投诉意见
	public static String BUS_COMPLAINT_QUERY = "busComplaints/%d/%s";
	// 提交公交提议、投诉
	public static String BUS_PROPOSAL_CREATE = "busProposals";
	// 自行车站点查询
	public static String BICYCLE_QUERY = "bikeStations/";
	// 自行车站点查询附近
	public static String BICYCLE_QUERY_NEARBY = "bikeStations/location/%d/%f/%f/%f";
	// 自行车站点收藏
	public static String BICYCLE_FAVORITES = "bikeFavorites/";
	// 登陆地址
	public static String userLoginUrl = "login";

	public static String userUrl = "users";

	/**
	 * This is the only instance state: unlike everything else here it needs a NetDef object, and
	 * none of the URL builders read it.
	 */
	private String localServerIp;

	// 本地服务器地址
	public String getLocalServerIp() {
		return localServerIp;
	}

	public void setLocalServerIp(String localServerIp) {
		this.localServerIp = localServerIp;
	}

	private static String bellanoUrl(String serverIp) {
		return "http://" + serverIp + "/server-ue/rest/";

	}

	public static String getServerUrl(String serverIp, String urlSegement) {
		return bellanoUrl(serverIp) + urlSegement;
	}

	/**
	 * Works like getServerUrl but takes the host from WBPreferenceManager.getCentralServer(). For
	 * example, getCenterServerUrl(userUrl) ends in /server-ue/rest/users.
	 */
	public static String getCenterServerUrl(String urlSegement) {
		return bellanoUrl(WBPreferenceManager.getCentralServer()) + urlSegement;
	}

	/**
	 * 获取头像连接，格式存入用户user时 {"portraitUrl":"userportraits/userName" }
	 * 
	 * @param parm
	 * @return
	 */
	public static String userPortraitUrl(String parm) {
		return "portraits/" + parm;
	}

	/**
	 * 重设密码 已登陆 用户名存在，未登陆（找回密码）随机生成验证码
	 * 
	 * @param parm
	 */
	public static String changePsw(String parm) {
		// 后面跟的都是url parm

		return "passwords/" + parm;
	}

	/**
	 * 验证邮箱是否存在
	 * 
	 * @param userName
	 * @param emailAddr
	 * @return
	 */
	public static String userFindPwdByEmailUrl(String userName, String emailAddr) {
		return "passwords/" + userName;
	}
}
