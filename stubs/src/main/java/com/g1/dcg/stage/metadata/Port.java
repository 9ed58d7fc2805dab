// Stand-in for the host platform that loads this module: a port and the schema of its records.
package com.g1.dcg.stage.metadata;

public class Port {
	private Schema schema;

	public Port(String name) {
	}

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}
}
