/*
 * Serializes a Mapper tree as JSON by handing it to the injected Jackson ObjectMapper, which
 * writes it to the given writer; setObjectMapper must be called before marshal.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.marshal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a mapper tree in its JSON form.
 */
public class MapperMarshaller {
	private ObjectMapper objectMapper;

	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	public void marshal(Mapper mapper, Writer writer) throws IOException {
		objectMapper.writeValue(writer, mapper);
	}
}
