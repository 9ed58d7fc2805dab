package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.AbstractPrimitiveMapperBuilder;

/**
 * Writes an element named by its field name that holds a value, once per value of a list.
 */
public class XmlPrimitiveMapperBuilder extends AbstractPrimitiveMapperBuilder {
	private String namespace;

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
