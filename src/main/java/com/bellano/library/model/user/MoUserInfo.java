/*
 * Maps the account to an ORMLite table keyed by id. Every other field is a nullable column with a
 * plain getter and setter; id alone has no setter, so it comes only from the database or a parser.
 * isMale is a Boolean so that an unknown sex can be stored as null.
 */
package com.bellano.library.model.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The logged-in user's account, kept as the single row of its table. WBUserManager.setUserInfo
 * updates the profile fields by reflection, through the String setters and getters declared
 * here (userName, email, cellphone, name, nickname, cityCode).
 */
@DatabaseTable
public class MoUserInfo {

	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String userName;

	@DatabaseField
	private String userPwd;

	/** "a" 管理员, "b" 普通用户 */
	@DatabaseField
	private String userType;

	@DatabaseField
	private String portraitId;

	/** 本地头像文件路径 */
	@DatabaseField
	private String avatarPath;

	@DatabaseField
	private String email;

	@DatabaseField
	private String cellphone;

	@DatabaseField
	private String name;

	@DatabaseField
	private String nickname;

	@DatabaseField
	private String cityCode;

	@DatabaseField
	private Boolean isMale;

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Renaming any of the String getters or setters for userName, email, cellphone, name, nickname
	 * or cityCode breaks the reflective update, which finds them by name at run time, so the
	 * compiler won't report it.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getPortraitId() {
		return portraitId;
	}

	public void setPortraitId(String portraitId) {
		this.portraitId = portraitId;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	/**
	 * Returns null when the sex was never set; unboxing that into a boolean throws
	 * NullPointerException.
	 */
	public Boolean getIsMale() {
		return isMale;
	}

	public void setIsMale(Boolean isMale) {
		this.isMale = isMale;
	}
}
