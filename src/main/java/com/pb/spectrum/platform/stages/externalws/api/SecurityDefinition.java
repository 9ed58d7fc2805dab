/*
 * Is the base of the ways a call can authenticate. When reading, Jackson takes the existing "type"
 * property and picks the subclass whose registered name matches it: None, Basic or WSSecurity.
 */
package com.pb.spectrum.platform.stages.externalws.api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * How a web service call authenticates. Its JSON form names the subtype under "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = NullSecurityDefinition.class, name = NullSecurityDefinition.TYPE),
		@JsonSubTypes.Type(value = BasicAuthenticationSecurityDefinition.class, name = BasicAuthenticationSecurityDefinition.TYPE),
		@JsonSubTypes.Type(value = WSSecurityDefinition.class, name = WSSecurityDefinition.TYPE) })
public abstract class SecurityDefinition {

	// Must return the subtype name registered above, because this value is also what gets written
	// as "type".
	public abstract String getType();
}
