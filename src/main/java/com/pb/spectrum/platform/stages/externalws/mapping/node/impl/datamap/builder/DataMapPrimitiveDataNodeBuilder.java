/*
 * Builds a record-parser builder for one scalar field from its name and type.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.datamap.builder;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.platform.stages.externalws.mapping.DataType;

/**
 * Reads one value. It has no children.
 */
@JsonTypeName("datamapPrimitive")
public class DataMapPrimitiveDataNodeBuilder extends DataMapDataNodeBuilder {

	public DataMapPrimitiveDataNodeBuilder(String fieldName, DataType type) {
		// Children stay null: for a primitive type the parser only sets the node's text.
		super(fieldName, type, null);
	}
}
