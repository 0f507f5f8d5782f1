/*
 * Maps numeric result codes to Chinese display messages through one enum whose constants each pair
 * a code with a text. Lookups by number scan the constants in declaration order and return the
 * first match or null. NetworkManager uses WBErrorInternalServerError's code and text as its
 * default result pair.
 */
package com.bellano.library.utility;

/**
 * 错误代码
 *
 */
public class ErrorCode {

	// 定义一个作为对象属性的值，而整个enum类最后一个字段必须带上分号
	public enum WBErrorCode{
		/**
		 * Codes fall into groups: 0 and 1 are generic, 401 to 503 mirror HTTP statuses, 10000
		 * upward cover system failures, 20100 upward are server-defined errors, and 2 to 6 are
		 * failures raised in the app itself.
		 */
		WBErrorCodeSuccess(0, "成功"),
		WBErrorCodeError(1, "未知错误"),
		
		/**标准错误码**/
		/** 客户端需要认证 */
		WBErrorUnAuthorized(401, "未授权"),
		/** 客户端未被授权 */
		WBErrorForbidden(403, "操作被禁止"),
		/** 请求的资源未找到 */
		WBErrorPageNotFound(404, "请求的页面不存在"),
		/** 不支持的包含媒体类型 */
		WBErrorContentType(415, "不支持的媒体类型"),
		/** 提交的实体无法再服务器端处理，例如参数错误 */
		WBErrorUnprocessableRequest(422, "不能处理的请求"),
		/** 服务器在执行数据信息时发生错误 */
		WBErrorInternalServerError(500, "服务器内部错误"),
		/** 服务器当前不能处理请求，尝试稍候会恢复 */
		WBErrorNoServerError(503, "请求太多,无服务"),
		/** 系统错误 */
		WBErrorSystemError(10000, "系统错误"),
		/** 系统服务暂停 */
		WBErrorServiceUnavailable(10001, "系统服务暂停"),
		/** 系统服务连接失败 */
		WBErrorServiceConnFail(10002, "系统服务连接失败"),
		
		/**自定义错误码**/
		/** Json语法错误 */
		WBErrorCodeJsonParseError(20100, "Json语法错误"),
		/** 数据库操作失败 */
		WBErrorCodeDataBaseOpError(20101, "数据库操作失败"),
		/** 文件类型不支持 */
		WBErrorCodeFileTypeNotSurpport(20103, "文件类型不支持"),
		/** 地区语法错误 */
		WBErrorCodeAreaError(20104, "地区语法错误"),
		/** 请求的文件不存在 */
		WBErrorCodeRequestFileNotExist(20105, "请求的文件不存在"),
		/** 没有数据返回 */
		WBErrorCodeNoResult(20167, "没有数据返回"),
		/** 要注册的用户名已存在 */
		WBErrorCodeUserExist(20200, "要注册的用户名已存在"),
		/** 登陆失败 */
		WBErrorCodeLoginError(20201, "登陆失败，用户名不存在或者密码不正确"),
		/** 请求的页面已过期 */
		WBErrorCodeRequestPageExpired(20202, "请求的页面已过期"),
		/** 要修改的用户id未提供 */
		WBErrorCodeInvalidUserId(20203, "要修改的用户id未提供"),
		/** 要修改的用户id未提供 */
		WBErrorCodeInvalidUser(20204, "要修改的用户id未提供"),
		/** 密码不能为空 */
		WBErrorCodeInvalidPwd(20206, "密码不能为空"),
		/** 删除线路收藏失败 */
		WBErrorCodeInvalidFav(20202, "删除线路收藏失败"),
		/** 要修改的公交线路id未提供 */
		WBErrorCodeInvalidModifyBusLineId(20300, "要修改的公交线路id未提供"),
		/** 区域吗不能为空 */
		WBErrorCodeAreaNull(20301, "区域吗不能为空"),
		/** 经度不能为空 */
		WBErrorCodeLngNull(20302, "经度不能为空"),
		/** 纬度不能为空 */
		WBErrorCodeLatNull(20303, "纬度不能为空"),
		/** 公交线路线路id不能为空 */
		WBErrorCodeBusLineIdNull(20304, "公交线路线路id不能为空"),
		/** 公交车id不能为空 */
		WBErrorCodeBusIdNull(20305, "公交车id不能为空"),
		/** 查询的公交线路不存在 */
		WBErrorCodeBusLineSearchNotExsit(20306, "查询的公交线路不存在"),
		
		/**APP错误码**/
		/** 参数错误 */
		WBErrorCodeParamError(2, "参数错误"),
		/** 存档失败 */
		WBErrorCodeSaveFail(3, "存档失败"),
		/** 网络连接失败 */
		WBErrorCodeServerFail(4, "网络连接失败"),
		/** IO失败 */
		WBErrorCodeReadWriteFail(5, "IO失败"),
		/** 数据解析失败 */
		WBErrorCodeParseFail(6, "数据解析失败");

		// 成员变量
		private String displayName;
		private int code;

		// 构造方法
		private WBErrorCode(int code, String displayName) {
			this.displayName = displayName;
			this.code = code;
		}

		// 普通方法
		public static String getDisplayName(int code) {
			// Linear scan over values(). A code shared by two constants, such as 20202, resolves
			// to the earlier one, WBErrorCodeRequestPageExpired, and a code not listed yields
			// null.
			for (WBErrorCode c : WBErrorCode.values()) {
				if (c.getCode() == code) {
					return c.displayName;
				}
			}
			return null;
		}
		/**
		 * Same scan as getDisplayName, so 20202 also returns WBErrorCodeRequestPageExpired, and
		 * callers must handle null for unlisted codes.
		 */
		public static WBErrorCode getWBErrorCode(int code) {
			for (WBErrorCode c : WBErrorCode.values()) {
				if (c.getCode() == code) {
					return c;
				}
			}
			return null;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Each constant is a single instance shared across the process, so this setter and setCode
		 * change what every later lookup and caller sees.
		 */
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}
	}

}
