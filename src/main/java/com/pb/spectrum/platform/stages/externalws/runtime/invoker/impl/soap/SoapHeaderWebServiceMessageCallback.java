/*
 * Fills the SOAP header of an outgoing message from a map of input values. The map is parsed into
 * a Node tree, and the mapper then writes that tree against the header's source. Messages that are
 * not SOAP messages are left unchanged.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.soap;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.Node;

import java.io.IOException;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.soap.SoapHeader;
import org.springframework.ws.soap.SoapMessage;

public class SoapHeaderWebServiceMessageCallback implements WebServiceMessageCallback {
	private DataNodeParser soapHeadersParser;
	private Mapper soapHeadersMapper;
	
	/**
	 * Raw map of invocation parameters. It is parsed again on every doWithMessage call rather than
	 * once at construction.
	 */
	private Map data; 

	public SoapHeaderWebServiceMessageCallback(DataNodeParser soapHeadersParser, Mapper soapHeadersMapper, Map data) {
		this.soapHeadersParser = soapHeadersParser;
		this.soapHeadersMapper = soapHeadersMapper;
		this.data = data;
	}	

	@Override
	public void doWithMessage(WebServiceMessage message) throws IOException, TransformerException {
		if (message instanceof SoapMessage) {
			SoapMessage soapMessage = (SoapMessage) message;
			SoapHeader soapHeader = soapMessage.getSoapHeader();				
			Node source = soapHeadersParser.parse(data);			
			// The cast requires a DOM-backed header source; any other source type raises
			// ClassCastException, which propagates to the template's caller.
			DOMSource domSource = (DOMSource) soapHeader.getSource();			
			soapHeadersMapper.map(source, domSource);						
		}			
	}
}
