package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.datamap;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.AbstractDataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.datamap.builder.DataMapDataNodeBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads a record. Each builder reads its own field: an object a nested map, an object list a list
 * of maps, a primitive list a list of values. Values become text, date-times in ISO form.
 */
@JsonTypeName("datamap")
public class DataMapDataNodeParser extends AbstractDataNodeParser<DataMap, Object, DataMapDataNodeBuilder> {

	public DataMapDataNodeParser(List<DataMapDataNodeBuilder> builders) {
		super(builders);
	}

	@Override
	protected Object source(DataMap document) {
		return document;
	}

	@Override
	protected List<Object> read(Object source, DataMapDataNodeBuilder builder) {
		Object value = ((Map) source).get(builder.getFieldName());
		if (value == null) {
			return Collections.emptyList();
		}
		return builder.getType().isList() ? (List<Object>) value : Collections.singletonList(value);
	}

	@Override
	protected String text(Object value) {
		if (value instanceof DateTime) {
			return new org.joda.time.DateTime(((DateTime) value).getTimeInMilliSeconds()).toString();
		}
		return value.toString();
	}

	@Override
	public String marshal(DataMap document) {
		return String.valueOf(document);
	}
}
