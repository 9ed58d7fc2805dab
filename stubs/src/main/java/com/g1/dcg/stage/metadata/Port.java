// Stand-in for the host platform that loads this module: a named port and the schema of its records.
package com.g1.dcg.stage.metadata;

public class Port {
	private final String name;
	private Schema schema;

	public Port(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}
}
