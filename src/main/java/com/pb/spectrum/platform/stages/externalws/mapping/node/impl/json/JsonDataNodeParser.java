/*
 * Adapts Jackson JsonNode trees to the shared parsing walk: read looks up a builder's key in the
 * current node, and text turns a found value into a string.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.AbstractDataNodeParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads a JSON document. Builders read the keys of an object, and a list reads an array.
 */
public class JsonDataNodeParser extends AbstractDataNodeParser<JsonNode, JsonNode, JsonDataNodeBuilder> {

	@Override
	protected JsonNode source(JsonNode document) {
		return document;
	}

	@Override
	protected List<JsonNode> read(JsonNode source, JsonDataNodeBuilder builder) {
		JsonNode value = source.get(builder.getFieldName());
		// An absent key and an explicit JSON null both give no node.
		if (value == null || value.isNull()) {
			return Collections.emptyList();
		}
		// A list builder over a value that is not an array reads it as one item, e.g. "tags": "a"
		// gives one node.
		if (builder.getType().isList() && value.isArray()) {
			List<JsonNode> items = new ArrayList<>();
			value.forEach(items::add);
			return items;
		}
		return Collections.singletonList(value);
	}

	@Override
	protected String text(JsonNode value) {
		// Scalars give their plain text, e.g. the number 2 gives "2"; objects and arrays give
		// their JSON text.
		return value.isValueNode() ? value.asText() : value.toString();
	}

	@Override
	public String marshal(JsonNode document) {
		return String.valueOf(document);
	}
}
