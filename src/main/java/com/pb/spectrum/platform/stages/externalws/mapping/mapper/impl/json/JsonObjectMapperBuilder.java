package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.json;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

/**
 * Writes an object, or for an object list an array of objects, under the key named by its field
 * name.
 */
public class JsonObjectMapperBuilder extends MapperBuilder {
}
