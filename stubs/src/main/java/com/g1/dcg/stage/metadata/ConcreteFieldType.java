// Stand-in for the host platform that loads this module: a simple type such as "string" or "integer".
package com.g1.dcg.stage.metadata;

public class ConcreteFieldType extends FieldType {
	private final String name;

	public ConcreteFieldType() {
		this("string");
	}

	public ConcreteFieldType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
