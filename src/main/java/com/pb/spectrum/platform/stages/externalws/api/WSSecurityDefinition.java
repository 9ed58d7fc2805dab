/*
 * Carries the user name, password and password type of a WS-Security UsernameToken. TYPE
 * "WSSecurity" is the JSON "type" value that selects this class.
 */
package com.pb.spectrum.platform.stages.externalws.api;

/**
 * A WS-Security UsernameToken. The password type is a WSS4J name such as PasswordText.
 */
public class WSSecurityDefinition extends SecurityDefinition {
	public static final String TYPE = "WSSecurity";
	private String username;
	private String password;
	private String passwordType;

	@Override
	public String getType() {
		return TYPE;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPasswordType() {
		return passwordType;
	}

	/**
	 * The value is kept as given; nothing here checks it against the WSS4J names.
	 */
	public void setPasswordType(String passwordType) {
		this.passwordType = passwordType;
	}
}
