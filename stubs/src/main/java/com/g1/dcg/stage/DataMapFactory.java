// Stand-in for the host platform that loads this module: creates records.
package com.g1.dcg.stage;

import java.util.Map;

public class DataMapFactory {

	public DataMap create() {
		return new DataMap();
	}

	public DataMap create(Map<String, Object> values) {
		return new DataMap(values);
	}
}
