package com.pb.spectrum.platform.stages.externalws.mapping.node.impl;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.pb.spectrum.platform.stages.externalws.mapping.DataType;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.node.NodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.json.JsonDataNodeBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.XmlDataNodeBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A builder below the root of a parser tree. It reads the values named by its field name, one
 * node each. A list builder has a single element child, which describes each item and adds no
 * level of its own. B is the family's builder type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@builderType")
@JsonSubTypes({
		@JsonSubTypes.Type(value = XmlDataNodeBuilder.class, name = "xml"),
		@JsonSubTypes.Type(value = JsonDataNodeBuilder.class, name = "json") })
public abstract class DataNodeParserBuilder<B extends DataNodeParserBuilder<B>> implements NodeParser {
	private String fieldName;
	private DataType type;
	private FieldMap fieldMap;
	private List<B> builders = new ArrayList<>();

	@Override
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public DataType getType() {
		return type;
	}

	public void setType(DataType type) {
		this.type = type;
	}

	@Override
	public FieldMap getFieldMap() {
		return fieldMap;
	}

	public void setFieldMap(FieldMap fieldMap) {
		this.fieldMap = fieldMap;
	}

	@Override
	public List<B> getBuilders() {
		return builders;
	}

	public void setBuilders(List<B> builders) {
		this.builders = builders;
	}
}
