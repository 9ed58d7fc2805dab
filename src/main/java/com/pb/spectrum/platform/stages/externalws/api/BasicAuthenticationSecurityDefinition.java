/*
 * Carries the user name and password for HTTP basic authentication. Its TYPE value "Basic" is the
 * JSON "type" that selects this class when a security definition is read.
 */
package com.pb.spectrum.platform.stages.externalws.api;

/**
 * HTTP basic authentication.
 */
public class BasicAuthenticationSecurityDefinition extends SecurityDefinition {
	public static final String TYPE = "Basic";
	private String username;
	private String password;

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
}
