// Stand-in for the host platform that loads this module: a stage whose interface is set at run time.
package com.g1.dcg.stage;

import com.g1.dcg.stage.metadata.StageInterface;

public interface DynamicStage {

	void updateInterface(StageInterface stageInterface);

	void execute(StageContext context);
}
