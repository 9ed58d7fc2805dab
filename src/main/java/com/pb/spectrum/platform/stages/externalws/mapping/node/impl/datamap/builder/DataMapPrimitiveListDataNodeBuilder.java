/*
 * Builds a record-parser builder for a field that holds a list of values.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.datamap.builder;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.platform.stages.externalws.mapping.DataType;

import java.util.ArrayList;

/**
 * Reads a list of values.
 */
@JsonTypeName("datamapPrimitiveList")
public class DataMapPrimitiveListDataNodeBuilder extends DataMapDataNodeBuilder {

	public DataMapPrimitiveListDataNodeBuilder(String fieldName, DataType type) {
		// The type must be a primitive list: otherwise parse calls get(0) on this empty list.
		super(fieldName, type, new ArrayList<>());
	}
}
