package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.datamap;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.platform.stages.externalws.mapping.DataType;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

import java.util.List;

/**
 * Puts a list of maps in the record field named by its field name. Its single element child maps
 * each item.
 */
@JsonTypeName("datamapObjectList")
public class DataMapObjectListMapperBuilder extends MapperBuilder {

	public DataMapObjectListMapperBuilder(String queryPath, String fieldName, List<MapperBuilder> builders, FieldMap fieldMap) {
		super(queryPath, fieldName, DataType.ListOfObject, builders, fieldMap);
	}
}
