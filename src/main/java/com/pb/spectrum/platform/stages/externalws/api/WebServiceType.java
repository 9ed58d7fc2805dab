package com.pb.spectrum.platform.stages.externalws.api;

/**
 * The kinds of web service that a definition can call.
 */
public enum WebServiceType {
	REST, SOAP
}
