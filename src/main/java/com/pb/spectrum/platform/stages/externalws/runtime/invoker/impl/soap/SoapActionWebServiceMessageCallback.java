/*
 * Rewrites the SOAPAction MIME header of a SAAJ-backed outgoing message to the value given at
 * construction. Messages of any other type pass through unchanged.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.soap;

import java.io.IOException;

import javax.xml.soap.MimeHeaders;
import javax.xml.transform.TransformerException;

import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.soap.saaj.SaajSoapMessage;

public class SoapActionWebServiceMessageCallback implements WebServiceMessageCallback {
	private static final String SOAP_ACTION = "SOAPAction";
	
	private String soapAction;
	
	public SoapActionWebServiceMessageCallback(String soapAction) {
		this.soapAction = soapAction;		
	}

	@Override
	public void doWithMessage(WebServiceMessage message) throws IOException, TransformerException {
		// The MIME headers are reached through the underlying SAAJ message, so only
		// SaajSoapMessage instances can be handled here.
		if (message instanceof SaajSoapMessage) {		
		    SaajSoapMessage saajSoapMessage = (SaajSoapMessage) message;		
		    MimeHeaders headers = saajSoapMessage.getSaajMessage().getMimeHeaders();		   
		    
		    // only overrides a SOAPAction header that is already present
		    if ((headers.getHeader(SOAP_ACTION) != null) && (headers.getHeader(SOAP_ACTION).length > 0)) {
		    	// setHeader replaces every existing value of the header with the single configured
		    	// one, so two old values become one new value.
		    	headers.setHeader(SOAP_ACTION, soapAction);
		    }
		}				
	}
}
