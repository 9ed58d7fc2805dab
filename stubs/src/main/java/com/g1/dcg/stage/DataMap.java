// Stand-in for the host platform that loads this module: one record, a map from field name to value.
package com.g1.dcg.stage;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataMap extends LinkedHashMap<String, Object> {

	public DataMap() {
	}

	public DataMap(Map<String, Object> values) {
		super(values);
	}
}
