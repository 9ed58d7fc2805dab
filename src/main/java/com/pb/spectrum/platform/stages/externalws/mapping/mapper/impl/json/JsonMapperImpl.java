/*
 * Builds a JSON object from a node tree. The shared map logic fills an ordered map, and Jackson
 * turns that map into a tree and merges it into the target.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.AbstractMapMapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.Node;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a JSON object. Numbers and booleans go out as JSON numbers and booleans.
 */
public class JsonMapperImpl extends AbstractMapMapper<JsonNode> {
	/**
	 * Is one ObjectMapper shared by all instances; it is used only to create and convert nodes.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	@Override
	public JsonNode map(Node node) {
		ObjectNode document = OBJECT_MAPPER.createObjectNode();
		map(node, document);
		return document;
	}

	@Override
	public void map(Node node, JsonNode target) {
		Map<String, Object> content = new LinkedHashMap<>();
		// setAll overwrites keys already in the target. The target must be an ObjectNode, or the
		// cast throws ClassCastException.
		map(getBuilders(), node, content);
		((ObjectNode) target).setAll((ObjectNode) OBJECT_MAPPER.valueToTree(content));
	}
}
