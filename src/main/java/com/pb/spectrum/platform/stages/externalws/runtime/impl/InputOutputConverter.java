/*
 * Converts rows between plain maps and stage data maps, using the schema of the stage interface's
 * first input or output port. In the input direction, strings and numbers become typed values such
 * as dates, datetimes, numerics and byte arrays. In the output direction, date, time and datetime
 * values are formatted back to strings. List and schema fields recurse element by element or field
 * by field. Keys that no top-level schema field covers are copied through unchanged.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.FieldType;
import com.g1.dcg.stage.metadata.ListFieldType;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.SchemaFieldType;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class InputOutputConverter {

	/**
	 * Matches an ISO datetime with a numeric offset and no fractional seconds, such as
	 * 2001-12-25T20:37:28-05:00.
	 */
	private static final String STD_DATETIME_PATTERN = "\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[\\+\\-]\\d\\d:\\d\\d";
	/**
	 * Matches the UTC form ending in a literal Z, such as 2019-10-10T06:23:56Z.
	 */
	private static final String STD_DATETIME_PATTERN_2 = "\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ";

	//Data types from com.g1.dcg.stage.metadata.ConcreteFieldType
	private static final String DATETIME_TYPE = "datetime";
	/**
	 * These strings are compared with the field type name in the switch cases; any other name
	 * takes the default pass-through branch.
	 */
	private static final String DATE_TYPE = "date";
	private static final String TIME_TYPE = "time";
	private static final String BIGDECIMAL_TYPE = "bigdecimal";
	private static final String BOOLEAN_TYPE = "boolean";
	private static final String LONG_TYPE = "long";
	private static final String DOUBLE_TYPE = "double";
	private static final String INTEGER_TYPE = "integer";
	private static final String FLOAT_TYPE = "float";
	private static final String STRING_TYPE = "string";
	private static final String BYTEARRAY_TYPE = "bytearray";

	/**
	 * Needed only by getInputDataMap; the output direction builds a plain HashMap.
	 */
	private DataMapFactory dataMapFactory;

	public void setDataMapFactory(DataMapFactory dataMapFactory) {
		this.dataMapFactory = dataMapFactory;
	}

	/**
	 * Schema fields whose value is absent or null are skipped. A value that converts to null is
	 * still stored under its key, so the raw copy below will not restore it; for example, a date
	 * field "2019" stays null.
	 */
	public DataMap getInputDataMap(Map<String, Object> inputData, StageInterface stageInterface) {
		Map<String, Object> newDataMap = new HashMap<String, Object>();
		List<Field> inputFields = this.getInputFields(stageInterface);
		for (Field field : inputFields) {
			Object value = inputData.get(field.getName());
			if (value != null) {
				newDataMap.put(field.getName(), convertInputValueToObject(value, field));
			}
		}

		// Copy over values that were not converted by a schema field
		for (String key : inputData.keySet()) {
			if (!newDataMap.containsKey(key)) {
				newDataMap.put(key, inputData.get(key));
			}
		}
		return dataMapFactory.create(newDataMap);
	}

	/**
	 * Mirrors getInputDataMap, but returns a plain map and stringifies each data map key when
	 * copying leftovers.
	 */
	public Map<String, Object> getOutputDataMap(DataMap outputData, StageInterface stageInterface) {
		Map<String, Object> newDataMap = new HashMap<>();
		List<Field> outputFields = this.getOutputFields(stageInterface);
		for (Field field : outputFields) {
			Object value = outputData.get(field.getName());
			if (value != null) {
				newDataMap.put(field.getName(), convertOutputValueToObject(value, field));
			}
		}

		// Copy over values that were not converted by a schema field
		for (Object key : outputData.keySet()) {
			if (!newDataMap.containsKey(key.toString())) {
				newDataMap.put(key.toString(), outputData.get(key));
			}
		}
		return newDataMap;
	}

	/**
	 * The three instanceof checks are independent, so a field type matching none of them yields
	 * null, and that null is stored.
	 */
	private Object convertInputValueToObject(Object value, Field field) {
		Object ret = null;
		if (field.getType() instanceof ConcreteFieldType) {
			ret = convertInputConcreteFieldValue(value, field.getType().getName());
		}

		if (field.getType() instanceof ListFieldType) {
			ret = convertListFieldValue(value, field, true);
		}

		if (field.getType() instanceof SchemaFieldType) {
			ret = convertSchemaFieldValue(value, field, true);
		}

		return ret;
	}

	private Object convertOutputValueToObject(Object value, Field field) {
		Object ret = null;
		if (field.getType() instanceof ConcreteFieldType) {
			ret = convertOutputConcreteFieldValue(value, field.getType().getName());
		}

		if (field.getType() instanceof ListFieldType) {
			ret = convertListFieldValue(value, field, false);
		}

		if (field.getType() instanceof SchemaFieldType) {
			ret = convertSchemaFieldValue(value, field, false);
		}

		return ret;
	}

	/**
	 * Date, time, datetime and byte array values must be Strings, and numeric types must be
	 * Numbers; anything else throws ClassCastException.
	 */
	private Object convertInputConcreteFieldValue(Object value, String type) {
		if (value == null) {
			return null;
		}

		Object ret = null;
		switch (type) {
			case DATE_TYPE: {
				String s = (String) value;
				// Keeps the first ten characters, so "2019-10-10T06:23:56Z" becomes the date
				// 2019-10-10; a shorter string leaves null.
				if (s.length() >= 10)
					ret = Date.valueOf(s.substring(0, 10));
				break;
			}

			case TIME_TYPE: {
				String s = (String) value;
				// Keeps the first eight characters, so "06:23:56.123" becomes 06:23:56.
				if (s.length() >= 8)
					ret = Time.valueOf(s.substring(0, 8));
				break;
			}

			case DATETIME_TYPE: {
				String s = (String) value;
				// An all-digit string is read as epoch milliseconds, for example "1570688636000";
				// a leading minus sign fails this test.
				if (StringUtils.isNumeric(s)) {
					ret = new DateTime(Long.parseLong(s));
					break;
				}
				// Strings shorter than 19 characters give null without error, while longer ones
				// must match one of the two patterns or be rejected.
				if (s.length() >= 19) {
					if (Pattern.matches(STD_DATETIME_PATTERN, s)) {
						org.joda.time.DateTime dt = new org.joda.time.DateTime(s);
						ret = new DateTime(dt.getMillis());
					} else if (Pattern.matches(STD_DATETIME_PATTERN_2, s)) {
						// "2019-10-10T06:23:56Z"
						DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
						org.joda.time.DateTime dt = org.joda.time.DateTime.parse(s, formatter);
						ret = new DateTime(dt.getMillis());
					} else {
						throw new IllegalArgumentException("Invalid DateTime string: \"" + s
								+ "\" Expected ISO DateTime format string: \"" + " For example 2001-12-25T20:37:28-05:00 or 2001-12-25T20:37:28Z");
					}
				}
				break;
			}

			case BIGDECIMAL_TYPE:
				// Goes through double, so integral values beyond 2^53 lose precision, while 0.1
				// stays "0.1" because valueOf uses the double's decimal string.
				ret = BigDecimal.valueOf(((Number) value).doubleValue());
				break;

			case LONG_TYPE:
				// Narrowing conversions truncate, so 3.7 becomes 3 here and in the integer and
				// float cases below.
				ret = new Long(((Number) value).longValue());
				break;

			case INTEGER_TYPE:
				ret = new Integer(((Number) value).intValue());
				break;

			case DOUBLE_TYPE:
				ret = new Double(((Number) value).doubleValue());
				break;

			case FLOAT_TYPE:
				ret = new Float(((Number) value).floatValue());
				break;

			case BYTEARRAY_TYPE:
				// Encodes with the platform default charset.
				ret = ((String) value).getBytes();
				break;

			case STRING_TYPE:
			case BOOLEAN_TYPE:
			default:
				ret = value;
				break;
		}

		return ret;
	}

	/**
	 * Only the three date and time types are reformatted; every other value, including numerics
	 * and byte arrays, is returned as is.
	 */
	private Object convertOutputConcreteFieldValue(Object value, String type) {
		if (value == null) {
			return null;
		}

		Object ret = null;
		switch (type) {
			case DATETIME_TYPE:
				DateTime dateTime = (DateTime)value;
				long timeInMillis = dateTime.getTimeInMilliSeconds();
				org.joda.time.DateTime dt = new org.joda.time.DateTime(timeInMillis);
				// The millis are rendered in the JVM default zone with a colon offset, such as
				// 2019-10-10T06:23:56+00:00.
				ret = dt.toString("yyyy-MM-dd'T'HH:mm:ssZZ");
				break;
			case DATE_TYPE:
				Date date = (Date)value;
				ret = date.toString();
				break;
			case TIME_TYPE:
				Time time = (Time)value;
				ret = time.toString();
				break;
			default:
				ret = value;
				break;
		}

		return ret;
	}

	/**
	 * Unwraps the nested field list so the list-based overload below can also serve list elements
	 * of schema type.
	 */
	private Map<Object, Object> convertSchemaFieldValue(Object value, Field schemaField, boolean isInput) {
		SchemaFieldType schemaFieldType = (SchemaFieldType) schemaField.getType();
		List<Field> fields = schemaFieldType.getFields();
		return convertSchemaFieldValue(value, fields, isInput);
	}

	/**
	 * The result holds every schema field in schema order, even when its value is null, and keys
	 * missing from the schema are dropped; a null value gives an empty map.
	 */
	private Map<Object, Object> convertSchemaFieldValue(Object value, List<Field> fields, boolean isInput) {
		Map<Object, Object> newValues = new LinkedHashMap<Object, Object>();
		Map<Object, Object> values = (Map<Object, Object>) value;
		if (values == null) {
			return newValues;
		}

		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			Object v = null;
			if (field.getType() instanceof ConcreteFieldType) {
				if (isInput) {
					v = convertInputConcreteFieldValue(values.get(field.getName()), field.getType().getName());
				} else {
					v = convertOutputConcreteFieldValue(values.get(field.getName()), field.getType().getName());
				}
			}

			if (field.getType() instanceof ListFieldType) {
				v = convertListFieldValue(values.get(field.getName()), field, isInput);
			}

			if (field.getType() instanceof SchemaFieldType) {
				v = convertSchemaFieldValue(values.get(field.getName()), field, isInput);
			}

			newValues.put(field.getName(), v);
		}
		return newValues;
	}

	/**
	 * Null elements are dropped, a null list gives an empty list, and element types that are
	 * neither concrete nor schema also produce an empty list.
	 */
	private List<Object> convertListFieldValue(Object value, Field field, boolean isInput) {
		ListFieldType listFieldType = (ListFieldType) field.getType();
		FieldType fieldType = listFieldType.getFieldType();
		List<Object> newValues = new ArrayList<Object>();
		List<Object> values = (List<Object>) value;
		if (values == null) {
			return newValues;
		}

		if (fieldType instanceof ConcreteFieldType) {
			for (Object v : values) {
				if (v == null) {
					continue;
				}
				if (isInput) {
					newValues.add(convertInputConcreteFieldValue(v, fieldType.getName()));
				} else {
					newValues.add(convertOutputConcreteFieldValue(v, fieldType.getName()));
				}
			}
		}

		if (fieldType instanceof SchemaFieldType) {
			for (Object v : values) {
				if (v == null) {
					continue;
				}
				newValues.add(convertSchemaFieldValue(v, ((SchemaFieldType) fieldType).getFields(), isInput));
			}
		}

		return newValues;
	}

	private List<Field> getInputFields(StageInterface stageInterface) {
		// Only the first port is used; a stage interface without input ports fails here.
		Port inputPort = stageInterface.getInputPorts().get(0);
		return inputPort.getSchema().getFields();
	}

	private List<Field> getOutputFields(StageInterface stageInterface) {
		// Only the first output port is used.
		Port outputPort = stageInterface.getOutputPorts().get(0);
		return outputPort.getSchema().getFields();
	}

}
