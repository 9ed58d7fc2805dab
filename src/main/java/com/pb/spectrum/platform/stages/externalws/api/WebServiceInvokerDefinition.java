/*
 * Holds the settings that REST and SOAP definitions share: a name, a location, extra HTTP headers,
 * a timeout, security, payload options and an enabled flag. Subclasses add the protocol parts and
 * report their kind through getWebServiceType. Jackson writes that value as "webServiceType" and
 * matches it against "REST" or "SOAP" when reading. The header map and security have initial
 * values, so a definition read from JSON that leaves them out still has an empty header map and no
 * authentication.
 */
package com.pb.spectrum.platform.stages.externalws.api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The definition of one external web service. Its JSON form names the subtype under
 * "webServiceType".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "webServiceType")
@JsonSubTypes({
		@JsonSubTypes.Type(value = RestWebServiceInvokerDefinition.class, name = "REST"),
		@JsonSubTypes.Type(value = SoapWebServiceInvokerDefinition.class, name = "SOAP") })
public abstract class WebServiceInvokerDefinition {
	private String name;
	private String locationURI;
	// The invoker factories add their own headers to this map, so it is never null.
	@JsonDeserialize(as = LinkedMultiValueMap.class)
	private MultiValueMap<String, String> httpHeaders = new LinkedMultiValueMap<>();
	// In seconds
	private long timeout;
	// Starts as no authentication, so getSecurity has a value before any setSecurity call.
	private SecurityDefinition security = new NullSecurityDefinition();
	private boolean includePayload;
	private String payloadFieldName;
	private boolean enabled;

	public abstract WebServiceType getWebServiceType();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocationURI() {
		return locationURI;
	}

	public void setLocationURI(String locationURI) {
		this.locationURI = locationURI;
	}

	public MultiValueMap<String, String> getHttpHeaders() {
		return httpHeaders;
	}

	// Replaces the map instance itself; a null argument would break the never-null expectation
	// noted on the field.
	public void setHttpHeaders(MultiValueMap<String, String> httpHeaders) {
		this.httpHeaders = httpHeaders;
	}

	public long getTimeout() {
		return timeout;
	}

	// Has no unit conversion here; the value stays in seconds as noted on the field.
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public SecurityDefinition getSecurity() {
		return security;
	}

	public void setSecurity(SecurityDefinition security) {
		this.security = security;
	}

	public boolean isIncludePayload() {
		return includePayload;
	}

	public void setIncludePayload(boolean includePayload) {
		this.includePayload = includePayload;
	}

	public String getPayloadFieldName() {
		return payloadFieldName;
	}

	public void setPayloadFieldName(String payloadFieldName) {
		this.payloadFieldName = payloadFieldName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		// A REST definition named quotes at /q prints as "REST quotes /q"; a null name or location
		// prints as "null".
		return getWebServiceType() + " " + name + " " + locationURI;
	}
}
