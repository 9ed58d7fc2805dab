// Stand-in for the host platform that loads this module: a list of values of one type.
package com.g1.dcg.stage.metadata;

public class ListFieldType extends FieldType {
	private final String name;
	private final FieldType fieldType;

	public ListFieldType(String name, FieldType fieldType) {
		this.name = name;
		this.fieldType = fieldType;
	}

	@Override
	public String getName() {
		return name != null ? name : "list<" + fieldType.getName() + ">";
	}

	public FieldType getFieldType() {
		return fieldType;
	}
}
