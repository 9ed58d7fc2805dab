package com.pb.spectrum.platform.stages.externalws.api.runtime;

import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;

import java.util.List;
import java.util.Map;

/**
 * Makes web service definitions available as stages, and previews a definition on sample rows.
 */
public interface ExternalWSRuntimeProvider {

	void register(WebServiceInvokerDefinition invokerDefinition);

	void unregister(String name);

	List<Map<String, Object>> preview(ExternalWSPreview preview, StageInterface stageInterface) throws ExternalWSRuntimeException;
}
