/*
 * Holds the settings of a REST call: the HTTP method, the path and query parameters taken from
 * record fields, and the request and response media types. The request mapper turns a node tree
 * into the request document, and the response parser reads the reply. Both are raw types here, so
 * this class does not fix which document type they work on.
 */
package com.pb.spectrum.platform.stages.externalws.api;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * A REST web service. The formats are media types such as application/json; they choose the
 * request and response documents.
 */
public class RestWebServiceInvokerDefinition extends WebServiceInvokerDefinition {
	private HttpMethod method;
	/**
	 * Path parameters and query parameters are kept in separate lists of the same PathField type.
	 */
	private List<PathField> pathParameters;
	private List<PathField> queryParameters;
	private String requestFormat;
	private String responseFormat;
	private Mapper requestMapper;
	private DataNodeParser responseParser;

	@Override
	public WebServiceType getWebServiceType() {
		// Jackson writes this value as the existing "webServiceType" property. It must stay equal
		// to the subtype name "REST", or JSON written from this object cannot be read back.
		return WebServiceType.REST;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public void setMethod(HttpMethod method) {
		this.method = method;
	}

	public List<PathField> getPathParameters() {
		return pathParameters;
	}

	public void setPathParameters(List<PathField> pathParameters) {
		this.pathParameters = pathParameters;
	}

	public List<PathField> getQueryParameters() {
		return queryParameters;
	}

	public void setQueryParameters(List<PathField> queryParameters) {
		this.queryParameters = queryParameters;
	}

	public String getRequestFormat() {
		return requestFormat;
	}

	public void setRequestFormat(String requestFormat) {
		this.requestFormat = requestFormat;
	}

	public String getResponseFormat() {
		return responseFormat;
	}

	public void setResponseFormat(String responseFormat) {
		this.responseFormat = responseFormat;
	}

	public Mapper getRequestMapper() {
		return requestMapper;
	}

	public void setRequestMapper(Mapper requestMapper) {
		this.requestMapper = requestMapper;
	}

	public DataNodeParser getResponseParser() {
		return responseParser;
	}

	public void setResponseParser(DataNodeParser responseParser) {
		this.responseParser = responseParser;
	}
}
