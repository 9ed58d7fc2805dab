/*
 * Builds a value builder with no children. contentBuilders reads its null child list as empty. A
 * non-list type makes values keep only the first value found.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.datamap;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.platform.stages.externalws.mapping.DataType;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.AbstractPrimitiveMapperBuilder;

/**
 * Puts one value in the record field named by its field name.
 */
@JsonTypeName("datamapPrimitive")
public class DataMapPrimitiveMapperBuilder extends AbstractPrimitiveMapperBuilder {

	public DataMapPrimitiveMapperBuilder(String queryPath, String fieldName, DataType type, FieldMap fieldMap) {
		super(queryPath, fieldName, type, null, fieldMap);
	}
}
