package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

/**
 * Writes an element named by its field name, once, or for an object list once per item.
 */
public class XmlObjectMapperBuilder extends MapperBuilder {
	private String namespace;

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
