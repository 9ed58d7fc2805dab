package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl;

import com.pb.spectrum.platform.stages.externalws.mapping.DataType;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.node.Node;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A builder of values. Where its query path finds nothing, it writes its default value, if it has
 * one.
 */
public abstract class AbstractPrimitiveMapperBuilder extends MapperBuilder {
	private boolean hasDefault;
	private String defaultValue;

	protected AbstractPrimitiveMapperBuilder() {
	}

	protected AbstractPrimitiveMapperBuilder(String queryPath, String fieldName, DataType type, List<MapperBuilder> builders, FieldMap fieldMap) {
		super(queryPath, fieldName, type, builders, fieldMap);
	}

	/**
	 * The values that this builder writes from the context: all that its query path reaches for a
	 * list, otherwise the first.
	 */
	public List<String> values(Node context) {
		List<String> values = context.query(getQueryPath()).stream().map(Node::getValue).filter(Objects::nonNull).collect(Collectors.toList());
		if (values.isEmpty() && hasDefault) {
			return Collections.singletonList(defaultValue);
		}
		return getType().isList() || values.isEmpty() ? values : values.subList(0, 1);
	}

	public boolean isHasDefault() {
		return hasDefault;
	}

	public void setHasDefault(boolean hasDefault) {
		this.hasDefault = hasDefault;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
