/*
 * Pairs one web service definition with sample rows to run through it. Each row maps a field name
 * to its value. Because the definition's JSON form is polymorphic, a preview read from JSON gets a
 * REST or SOAP subclass according to its "webServiceType".
 */
package com.pb.spectrum.platform.stages.externalws.api.runtime;

import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;

import java.util.List;
import java.util.Map;

/**
 * A definition to try, and the rows to call it with.
 */
public class ExternalWSPreview {
	private WebServiceInvokerDefinition definition;
	private List<Map<String, Object>> inputData;

	public WebServiceInvokerDefinition getDefinition() {
		return definition;
	}

	public void setDefinition(WebServiceInvokerDefinition definition) {
		this.definition = definition;
	}

	public List<Map<String, Object>> getInputData() {
		return inputData;
	}

	public void setInputData(List<Map<String, Object>> inputData) {
		this.inputData = inputData;
	}
}
