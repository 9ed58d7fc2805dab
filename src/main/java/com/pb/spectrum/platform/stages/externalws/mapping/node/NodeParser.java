package com.pb.spectrum.platform.stages.externalws.mapping.node;

import com.pb.spectrum.platform.stages.externalws.mapping.DataType;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.DataNodeParserBuilder;

import java.util.List;

/**
 * One level of a parser tree: the name that it reads, its type, how it maps to a record field,
 * and the builders of its children.
 */
public interface NodeParser {

	String getFieldName();

	DataType getType();

	FieldMap getFieldMap();

	List<? extends DataNodeParserBuilder> getBuilders();
}
