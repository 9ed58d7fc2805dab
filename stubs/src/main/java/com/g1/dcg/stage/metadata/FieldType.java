// Stand-in for the host platform that loads this module: the type of a field.
package com.g1.dcg.stage.metadata;

public abstract class FieldType {

	public abstract String getName();

	/** Types of the same kind and name are equivalent. */
	public boolean checkEquivalent(FieldType other) {
		return other != null && getClass() == other.getClass() && getName().equals(other.getName());
	}
}
