/*
 * Is a checked failure that carries a message key and named parameters, besides the usual message
 * or cause.
 */
package com.pb.spectrum.platform.stages.externalws.api.runtime;

import java.util.Collections;
import java.util.Map;

/**
 * A failure of the runtime, with a message key and its parameters for the user's message.
 */
public class ExternalWSRuntimeException extends Exception {
	private final String messageKey;
	private final Map<String, ?> parameters;

	public ExternalWSRuntimeException(String message, String messageKey) {
		// Passes an empty, immutable map, so getParameters never returns null from this
		// constructor.
		this(message, messageKey, Collections.emptyMap());
	}

	public ExternalWSRuntimeException(String message, String messageKey, Map<String, ?> parameters) {
		super(message);
		this.messageKey = messageKey;
		this.parameters = parameters;
	}

	public ExternalWSRuntimeException(Throwable cause, String messageKey) {
		// Uses an empty immutable map here too; callers must not try to add parameters to it
		// later.
		this(cause, messageKey, Collections.emptyMap());
	}

	public ExternalWSRuntimeException(Throwable cause, String messageKey, Map<String, ?> parameters) {
		// With only a cause, Exception takes the cause's toString as its message.
		super(cause);
		this.messageKey = messageKey;
		this.parameters = parameters;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Map<String, ?> getParameters() {
		return parameters;
	}
}
