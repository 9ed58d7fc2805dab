package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl;

import com.pb.spectrum.platform.stages.externalws.mapping.DataType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A mapper whose document is built of maps: an object becomes a nested map, a list a list of maps
 * or of values.
 */
public abstract class AbstractMapMapper<T> implements Mapper<T> {
	private List<MapperBuilder> builders = new ArrayList<>();

	@Override
	public List<MapperBuilder> getBuilders() {
		return builders;
	}

	public void setBuilders(List<MapperBuilder> builders) {
		this.builders = builders;
	}

	/**
	 * Puts what the builders map from the context into the target. Nothing is put where nothing is
	 * found.
	 */
	protected void map(List<MapperBuilder> builders, Node context, Map<String, Object> target) {
		for (MapperBuilder builder : builders) {
			List<Object> values = new ArrayList<>();
			if (builder.getType().isPrimitive()) {
				for (String text : ((AbstractPrimitiveMapperBuilder) builder).values(context)) {
					values.add(value(builder.getType(), text));
				}
			} else {
				for (Node node : builder.nodes(context)) {
					Map<String, Object> content = new LinkedHashMap<>();
					map(builder.contentBuilders(), node, content);
					values.add(content);
				}
			}
			if (!values.isEmpty()) {
				target.put(builder.getFieldName(), builder.getType().isList() ? values : values.get(0));
			}
		}
	}

	/**
	 * The typed value of a text: numbers and booleans become Java numbers and booleans, anything
	 * else stays text.
	 */
	protected Object value(DataType type, String text) {
		switch (type) {
			case Integer:
			case ListOfInteger:
				return java.lang.Integer.valueOf(text.trim());
			case Long:
			case ListOfLong:
				return java.lang.Long.valueOf(text.trim());
			case Float:
			case ListOfFloat:
				return java.lang.Float.valueOf(text.trim());
			case Double:
			case ListOfDouble:
				return java.lang.Double.valueOf(text.trim());
			case Boolean:
			case ListOfBoolean:
				return java.lang.Boolean.valueOf(text.trim());
			default:
				return text;
		}
	}
}
