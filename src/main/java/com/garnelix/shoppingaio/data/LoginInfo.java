/*
 * Holds the session id, cookie string, user id, user name and login-kind flag as public fields
 * that the constructor fills in.
 */
package com.garnelix.shoppingaio.data;

public class LoginInfo {
	public String sessionId;
	public String cookies;
	public String uid;
	public String userName;
	public Boolean isFacebookLogin;

	public LoginInfo(String sessionId, String cookies, String uid,
			String userName, Boolean isFacebookLogin) {
		this.sessionId = sessionId;
		this.cookies = cookies;
		this.uid = uid;
		this.userName = userName;
		this.isFacebookLogin = isFacebookLogin;
	}
}
