// Stand-in for the host platform that loads this module: a named, typed field of a schema.
package com.g1.dcg.stage.metadata;

public class Field {
	private final String name;
	private FieldType type;

	public Field(String name) {
		this.name = name;
	}

	public Field(String name, FieldType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}
}
