// Stand-in for the host platform that loads this module: the ports of one stage run.
package com.g1.dcg.stage;

public interface StageContext {

	InputPort getInputPort(int index);

	OutputPort getOutputPort(int index);
}
