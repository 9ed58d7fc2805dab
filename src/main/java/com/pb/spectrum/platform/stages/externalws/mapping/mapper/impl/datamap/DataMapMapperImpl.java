/*
 * Turns a node tree into a list of host records. For each node the root path reaches, it creates a
 * new record, and the children of each root builder write into it through the shared map logic.
 * Date, time and date-time values are converted here; every other type falls back to the base
 * conversion.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.datamap;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.platform.stages.externalws.mapping.DataType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.AbstractMapMapper;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes records: one for each node that the root path reaches. The record itself is what each
 * root object builder maps.
 */
@JsonTypeName("datamap")
public class DataMapMapperImpl extends AbstractMapMapper<List<DataMap>> {
	private final String rootPath;

	public DataMapMapperImpl(String rootPath, List<MapperBuilder> builders) {
		this.rootPath = rootPath;
		setBuilders(builders);
	}

	@Override
	public List<DataMap> map(Node node) {
		List<DataMap> records = new ArrayList<>();
		map(node, records);
		return records;
	}

	@Override
	public void map(Node node, List<DataMap> target) {
		// If the root path reaches no node, no record is added and the target list is unchanged.
		for (Node root : node.query(rootPath)) {
			DataMap record = DataMapFactoryProvider.instance().create();
			for (MapperBuilder builder : getBuilders()) {
				// Passes the root builder's children, not the builder itself, so the root
				// builder's own field name adds no level to the record.
				map(builder.getBuilders(), root, record);
			}
			target.add(record);
		}
	}

	/**
	 * Dates, times and date-times, given in ISO form, become the host's types.
	 */
	@Override
	protected Object value(DataType type, String text) {
		switch (type) {
			case Date:
				return Date.valueOf(text.trim());
			case Time:
				return Time.valueOf(text.trim());
			case DateTime:
				// The epoch milliseconds of the parsed Joda instant build the host DateTime. Text
				// Joda cannot parse makes it throw IllegalArgumentException.
				return new DateTime(org.joda.time.DateTime.parse(text.trim()).getMillis());
			default:
				return super.value(type, text);
		}
	}
}
