/*
 * Base activity that only declares a protected user manager and user info for subclasses.
 */
package com.bellano.library.activity;

import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.WBUserManager;

public class WBUserBaseAct extends WBBaseLyAct {
	
	protected WBUserManager mUserManager;
	protected MoUserInfo mUserInfo;
}
