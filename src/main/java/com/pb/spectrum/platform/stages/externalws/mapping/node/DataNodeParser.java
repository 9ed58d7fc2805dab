package com.pb.spectrum.platform.stages.externalws.mapping.node;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.json.JsonDataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.XmlDataNodeParser;

/**
 * The root of a parser tree, which turns a document of type T into a Node tree.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = XmlDataNodeParser.class, name = "xml"),
		@JsonSubTypes.Type(value = JsonDataNodeParser.class, name = "json") })
public interface DataNodeParser<T> extends NodeParser {

	Node parse(T document);

	/**
	 * The document as text.
	 */
	String marshal(T document);
}
