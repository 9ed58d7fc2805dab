// Stand-in for the host platform that loads this module: a nested record type.
package com.g1.dcg.stage.metadata;

import java.util.List;

public class SchemaFieldType extends FieldType {
	private final String name;
	private final List<Field> fields;

	public SchemaFieldType(String name, List<Field> fields) {
		this.name = name;
		this.fields = fields;
	}

	@Override
	public String getName() {
		return name;
	}

	public List<Field> getFields() {
		return fields;
	}
}
