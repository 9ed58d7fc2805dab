package com.pb.spectrum.platform.stages.externalws.mapping;

/**
 * The type of a node, named in the JSON form by the constant's name.
 */
public enum DataType {
	String, Integer, Long, Float, Double, Boolean, Date, Time, DateTime,
	ListOfString, ListOfInteger, ListOfLong, ListOfFloat, ListOfDouble, ListOfBoolean,
	Object, ListOfObject;

	public boolean isPrimitive() {
		return this != Object && this != ListOfObject;
	}

	public boolean isList() {
		return name().startsWith("ListOf");
	}
}
