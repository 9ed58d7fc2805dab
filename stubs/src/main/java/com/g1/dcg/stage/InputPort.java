// Stand-in for the host platform that loads this module: the records that flow into a stage.
package com.g1.dcg.stage;

public interface InputPort {

	/** The next record, or null at the end. */
	DataMap read();
}
