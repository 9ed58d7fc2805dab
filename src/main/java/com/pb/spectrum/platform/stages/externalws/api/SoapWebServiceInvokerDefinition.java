/*
 * Holds the settings of a SOAP call: the SOAP action, the operation transport, and two mappers and
 * a parser, all typed to DOMSource. The request body and the response are therefore handled as DOM
 * trees, not as JSON.
 */
package com.pb.spectrum.platform.stages.externalws.api;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import javax.xml.transform.dom.DOMSource;

/**
 * A SOAP web service. An operation transport of "SOAP 1.2" selects SOAP 1.2, anything else SOAP
 * 1.1.
 */
public class SoapWebServiceInvokerDefinition extends WebServiceInvokerDefinition {
	private String soapAction;
	private String operationTransport;
	private Mapper<DOMSource> requestMapper;
	/**
	 * Is a second mapper, kept apart from requestMapper, with the same DOMSource document type.
	 */
	private Mapper<DOMSource> headersMapper;
	private DataNodeParser<DOMSource> responseParser;

	@Override
	public WebServiceType getWebServiceType() {
		// Jackson writes this as the existing "webServiceType" property, so it must match the
		// subtype name "SOAP" for the JSON to be read back.
		return WebServiceType.SOAP;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getOperationTransport() {
		return operationTransport;
	}

	public void setOperationTransport(String operationTransport) {
		this.operationTransport = operationTransport;
	}

	public Mapper<DOMSource> getRequestMapper() {
		return requestMapper;
	}

	public void setRequestMapper(Mapper<DOMSource> requestMapper) {
		this.requestMapper = requestMapper;
	}

	public Mapper<DOMSource> getHeadersMapper() {
		return headersMapper;
	}

	public void setHeadersMapper(Mapper<DOMSource> headersMapper) {
		this.headersMapper = headersMapper;
	}

	public DataNodeParser<DOMSource> getResponseParser() {
		return responseParser;
	}

	public void setResponseParser(DataNodeParser<DOMSource> responseParser) {
		this.responseParser = responseParser;
	}
}
