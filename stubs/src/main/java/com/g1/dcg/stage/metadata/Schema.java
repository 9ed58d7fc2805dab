// Stand-in for the host platform that loads this module: the fields of a record.
package com.g1.dcg.stage.metadata;

import java.util.ArrayList;
import java.util.List;

public class Schema {
	private final List<Field> fields = new ArrayList<>();

	public Schema(String name) {
	}

	public List<Field> getFields() {
		return fields;
	}

	public void addField(Field field) {
		fields.add(field);
	}

	public boolean hasField(String fieldName) {
		return fields.stream().anyMatch(field -> field.getName().equals(fieldName));
	}
}
