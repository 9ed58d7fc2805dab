package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.datamap.builder;

import com.pb.spectrum.platform.stages.externalws.mapping.DataType;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.DataNodeParserBuilder;

import java.util.List;

/**
 * A builder of the record parser; its field name is the record field that it reads.
 */
public abstract class DataMapDataNodeBuilder extends DataNodeParserBuilder<DataMapDataNodeBuilder> {

	protected DataMapDataNodeBuilder(String fieldName, DataType type, List<DataMapDataNodeBuilder> builders) {
		setFieldName(fieldName);
		setType(type);
		setBuilders(builders);
	}
}
