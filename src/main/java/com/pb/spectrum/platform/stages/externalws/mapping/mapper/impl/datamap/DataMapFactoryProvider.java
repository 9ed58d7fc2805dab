/*
 * Holds one DataMapFactory, created when the class loads, and gives the same instance to every
 * caller. The private constructor prevents instances of the holder.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.datamap;

import com.g1.dcg.stage.DataMapFactory;

/**
 * Gives the host's record factory.
 */
public final class DataMapFactoryProvider {
	private static final DataMapFactory INSTANCE = new DataMapFactory();

	private DataMapFactoryProvider() {
	}

	public static DataMapFactory instance() {
		return INSTANCE;
	}
}
