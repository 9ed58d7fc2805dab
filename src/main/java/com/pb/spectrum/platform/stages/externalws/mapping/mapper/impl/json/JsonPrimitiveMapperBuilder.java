package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.json;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.AbstractPrimitiveMapperBuilder;

/**
 * Writes a value, or for a list an array of values, under the key named by its field name.
 */
public class JsonPrimitiveMapperBuilder extends AbstractPrimitiveMapperBuilder {
}
