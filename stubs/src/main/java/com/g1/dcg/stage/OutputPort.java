// Stand-in for the host platform that loads this module: the records that a stage writes.
package com.g1.dcg.stage;

public interface OutputPort {

	void write(DataMap dataMap);
}
