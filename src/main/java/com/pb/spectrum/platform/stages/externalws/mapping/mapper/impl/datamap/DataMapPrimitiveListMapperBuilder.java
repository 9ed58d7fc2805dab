/*
 * Builds a value builder whose caller chooses the type. With a ListOf type, values returns every
 * value the query path reaches and the field gets a list. Any other type keeps only the first
 * value and writes it alone.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.datamap;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.platform.stages.externalws.mapping.DataType;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.AbstractPrimitiveMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

import java.util.List;

/**
 * Puts a list of values in the record field named by its field name.
 */
@JsonTypeName("datamapPrimitiveList")
public class DataMapPrimitiveListMapperBuilder extends AbstractPrimitiveMapperBuilder {

	public DataMapPrimitiveListMapperBuilder(String queryPath, String fieldName, DataType type, List<MapperBuilder> builders, FieldMap fieldMap) {
		super(queryPath, fieldName, type, builders, fieldMap);
	}
}
