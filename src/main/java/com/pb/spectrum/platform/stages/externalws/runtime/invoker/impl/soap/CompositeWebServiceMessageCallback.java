/*
 * Runs a fixed list of Spring WS message callbacks against one outgoing message, in list order, so
 * each callback sees what earlier ones changed. An exception from any callback stops the rest and
 * propagates to the caller.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.soap;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.core.WebServiceMessageCallback;

public class CompositeWebServiceMessageCallback implements  WebServiceMessageCallback {
	private List<WebServiceMessageCallback> callbacks;	
	
	
	public CompositeWebServiceMessageCallback(List<WebServiceMessageCallback> callbacks) {
		this.callbacks = callbacks;
	}


	public void doWithMessage(WebServiceMessage message) throws IOException, TransformerException {					
		for (WebServiceMessageCallback callback : callbacks) {
			callback.doWithMessage(message);
		}		
	}
}
