package com.pb.spectrum.platform.stages.externalws.mapping.mapper;

/**
 * A mapper tree that cannot be built or a document that cannot be written.
 */
public class MapperException extends RuntimeException {

	public MapperException(String message) {
		super(message);
	}

	public MapperException(String message, Throwable cause) {
		super(message, cause);
	}
}
