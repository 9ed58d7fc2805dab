package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.datamap.builder;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.platform.stages.externalws.mapping.DataType;

import java.util.List;

/**
 * Reads a nested map; as the element of an object list, describes each item.
 */
@JsonTypeName("datamapObject")
public class DataMapObjectDataNodeBuilder extends DataMapDataNodeBuilder {

	public DataMapObjectDataNodeBuilder(String fieldName, List<DataMapDataNodeBuilder> builders) {
		super(fieldName, DataType.Object, builders);
	}
}
