package com.pb.spectrum.platform.stages.externalws.mapping;

/**
 * Maps a node to a record field. A node that is not exposed is not mapped.
 */
public class FieldMap {
	private String fieldName;
	private boolean exposed;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public boolean isExposed() {
		return exposed;
	}

	public void setExposed(boolean exposed) {
		this.exposed = exposed;
	}
}
