/*
 * Serializes a parser tree as JSON through the injected Jackson ObjectMapper; the type annotations
 * on DataNodeParser add an @type property that names the parser kind. setObjectMapper must be
 * called before marshal.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.marshal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a parser tree in its JSON form.
 */
public class DataNodeParserMarshaller {
	private ObjectMapper objectMapper;

	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	public void marshal(DataNodeParser parser, Writer writer) throws IOException {
		objectMapper.writeValue(writer, parser);
	}
}
