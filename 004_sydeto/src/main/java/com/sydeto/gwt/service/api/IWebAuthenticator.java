/*
 * Contract for web login by password with a remember-me flag, by OAuth code with client and
 * redirect data, or by OpenID profile, each returning a User, plus logout.
 */
package com.sydeto.gwt.service.api;

import com.sydeto.dbmaster.core.User;

public interface IWebAuthenticator {
	
	public User login(String login, String password, boolean rememberMe);
	
	public User oauth(String authType, String code, String clientId,
	        		  String redirectUri, String errorMessage, String error);
	
	public User openId(String id, String email, String firstName, String lastName, String fullName, String nickname);
	
	void logout(); // invalidation
}
