/*
 * Holds one external web service call for debug output: the invoker definition, input row,
 * endpoint URI, request and response documents as text, and output rows. All six values are set
 * only through the constructor, and they also drive equality, hashing and the string form.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl;

import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WebServiceInvocationInfo {
	private WebServiceInvokerDefinition definition;
	private Map inputData;
	private String locationURI;
	private String requestDocument;
	private String responseDocument;
	private List<Map> outputData;

	/**
	 * Leaves every field null.
	 */
	public WebServiceInvocationInfo() {

	}

	public WebServiceInvocationInfo(final WebServiceInvokerDefinition definition, final Map inputData,
			final String locationURI, final String requestDocument, final String responseDocument,
			final List<Map> outputData) {
		this.definition = definition;
		this.inputData = inputData;
		this.locationURI = locationURI;
		this.requestDocument = requestDocument;
		this.responseDocument = responseDocument;
		this.outputData = outputData;
	}

	public WebServiceInvokerDefinition getDefinition() {
		return definition;
	}

	public Map getInputData() {
		return inputData;
	}

	public String getLocationURI() {
		return locationURI;
	}

	public String getRequestDocument() {
		return requestDocument;
	}

	public String getResponseDocument() {
		return responseDocument;
	}

	public List<Map> getOutputData() {
		return outputData;
	}

	/**
	 * Two records are equal only when all six fields are equal under Objects.equals, and null
	 * fields count as equal to each other.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		WebServiceInvocationInfo debugInfo = (WebServiceInvocationInfo) o;
		return Objects.equals(definition, debugInfo.definition) && Objects.equals(inputData, debugInfo.inputData)
				&& Objects.equals(locationURI, debugInfo.locationURI)
				&& Objects.equals(requestDocument, debugInfo.requestDocument)
				&& Objects.equals(responseDocument, debugInfo.responseDocument)
				&& Objects.equals(outputData, debugInfo.outputData);
	}

	/**
	 * This hashes the same six fields that equals compares, so equal records give equal hash
	 * codes.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(definition, locationURI, inputData, requestDocument, responseDocument, outputData);
	}

	/**
	 * Both documents are quoted, and the whole record is printed into the error log when writing
	 * the debug file fails.
	 */
	@Override
	public String toString() {
		return "WebServiceInvocationInfo{" + "definition=" + definition + ", inputData=" + inputData
				+ ", locationURI=" + locationURI + ", requestDocument='" + requestDocument + '\''
				+ ", responseDocument='" + responseDocument + '\'' + ", outputData=" + outputData + '}';
	}
}
