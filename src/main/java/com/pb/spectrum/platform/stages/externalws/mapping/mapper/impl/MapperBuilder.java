package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.pb.spectrum.platform.stages.externalws.mapping.DataType;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.NodeMapper;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.json.JsonObjectMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.json.JsonPrimitiveMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml.XmlObjectMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml.XmlPrimitiveMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.Node;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A builder of a mapper tree. It writes what its query path reaches under its field name. A list
 * builder has a single element child, which describes each item and adds no level of its own.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@builderType")
@JsonSubTypes({
		@JsonSubTypes.Type(value = XmlObjectMapperBuilder.class, name = "xmlObject"),
		@JsonSubTypes.Type(value = XmlPrimitiveMapperBuilder.class, name = "xmlPrimitive"),
		@JsonSubTypes.Type(value = JsonObjectMapperBuilder.class, name = "jsonObject"),
		@JsonSubTypes.Type(value = JsonPrimitiveMapperBuilder.class, name = "jsonPrimitive") })
public abstract class MapperBuilder implements NodeMapper {
	private String queryPath;
	private String fieldName;
	private DataType type;
	private FieldMap fieldMap;
	private List<MapperBuilder> builders;

	protected MapperBuilder() {
	}

	protected MapperBuilder(String queryPath, String fieldName, DataType type, List<MapperBuilder> builders, FieldMap fieldMap) {
		this.queryPath = queryPath;
		this.fieldName = fieldName;
		this.type = type;
		this.builders = builders;
		this.fieldMap = fieldMap;
	}

	/**
	 * The nodes whose content this builder maps from the context: the first one, or for an object
	 * list each node that its element reaches from the nodes of the list.
	 */
	public List<Node> nodes(Node context) {
		List<Node> nodes = context.query(queryPath);
		if (!type.isList()) {
			return nodes.isEmpty() ? nodes : nodes.subList(0, 1);
		}
		String itemPath = builders.get(0).getQueryPath();
		return nodes.stream().flatMap(node -> node.query(itemPath).stream()).collect(Collectors.toList());
	}

	/**
	 * The builders of each node's content: for an object list, those of its element.
	 */
	public List<MapperBuilder> contentBuilders() {
		List<MapperBuilder> content = type.isList() ? builders.get(0).getBuilders() : builders;
		return content != null ? content : Collections.emptyList();
	}

	public String getQueryPath() {
		return queryPath;
	}

	public void setQueryPath(String queryPath) {
		this.queryPath = queryPath;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public DataType getType() {
		return type;
	}

	public void setType(DataType type) {
		this.type = type;
	}

	public FieldMap getFieldMap() {
		return fieldMap;
	}

	public void setFieldMap(FieldMap fieldMap) {
		this.fieldMap = fieldMap;
	}

	@Override
	public List<MapperBuilder> getBuilders() {
		return builders;
	}

	public void setBuilders(List<MapperBuilder> builders) {
		this.builders = builders;
	}
}
