package com.pb.spectrum.platform.stages.externalws.mapping.mapper;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.json.JsonMapperImpl;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml.XmlMapperImpl;
import com.pb.spectrum.platform.stages.externalws.mapping.node.Node;

/**
 * The root of a mapper tree, which turns a Node tree into a document of type T. The query paths of
 * its builders are relative to the node that they map from.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = XmlMapperImpl.class, name = "xml"),
		@JsonSubTypes.Type(value = JsonMapperImpl.class, name = "json") })
public interface Mapper<T> extends NodeMapper {

	/**
	 * Builds a new document.
	 */
	T map(Node node);

	/**
	 * Writes into an existing document.
	 */
	void map(Node node, T target);
}
