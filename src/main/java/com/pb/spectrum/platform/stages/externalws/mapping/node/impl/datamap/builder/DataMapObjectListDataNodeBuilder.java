package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.datamap.builder;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.platform.stages.externalws.mapping.DataType;

import java.util.List;

/**
 * Reads a list of maps. Its single element child describes each item.
 */
@JsonTypeName("datamapObjectList")
public class DataMapObjectListDataNodeBuilder extends DataMapDataNodeBuilder {

	public DataMapObjectListDataNodeBuilder(String fieldName, DataType type, List<DataMapDataNodeBuilder> builders) {
		super(fieldName, type, builders);
	}
}
