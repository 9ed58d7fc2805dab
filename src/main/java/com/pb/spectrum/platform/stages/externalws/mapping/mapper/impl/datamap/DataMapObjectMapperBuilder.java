package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.datamap;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.platform.stages.externalws.mapping.DataType;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

import java.util.List;

/**
 * Puts a nested map in the record field named by its field name; as the element of an object
 * list, maps each item.
 */
@JsonTypeName("datamapObject")
public class DataMapObjectMapperBuilder extends MapperBuilder {

	public DataMapObjectMapperBuilder(String queryPath, String fieldName, List<MapperBuilder> builders, FieldMap fieldMap) {
		super(queryPath, fieldName, DataType.Object, builders, fieldMap);
	}
}
