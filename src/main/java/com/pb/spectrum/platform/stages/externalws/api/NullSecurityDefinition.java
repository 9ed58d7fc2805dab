/*
 * Stands for no authentication, the security every definition starts with.
 */
package com.pb.spectrum.platform.stages.externalws.api;

/**
 * No authentication.
 */
public class NullSecurityDefinition extends SecurityDefinition {
	public static final String TYPE = "None";

	@Override
	public String getType() {
		return TYPE;
	}
}
