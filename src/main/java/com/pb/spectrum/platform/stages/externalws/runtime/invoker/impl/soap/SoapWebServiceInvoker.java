/*
 * Sends one SOAP request through a Spring WebServiceTemplate and returns the response as a DOM.
 * The template, the SOAPAction callback and the optional SOAP header parser and mapper are fixed
 * at construction. On each call, the request parameters feed a fresh header callback, which is
 * chained after the SOAPAction callback. Failures of any kind are rethrown as
 * WebServiceInvocationException.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.soap;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvocationException;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.WebServiceInvocationManager;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.WebServiceInvokerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.client.core.WebServiceTemplate;

public class SoapWebServiceInvoker extends WebServiceInvokerImpl<DOMSource, DOMSource> {
	private static final Logger logger = LoggerFactory.getLogger(SoapWebServiceInvoker.class);
	
	private WebServiceTemplate template;
	private DataNodeParser soapHeadersParser;
	private Mapper soapHeadersMapper;
	/**
	 * Base callback applied to every request. In doInvoke it runs before any header callback.
	 */
	private WebServiceMessageCallback callback;
	
	public SoapWebServiceInvoker(
			WebServiceInvokerDefinition definition,
			DataNodeParser soapHeadersParser,
			Mapper soapHeadersMapper,
			DataNodeParser<DataMap> inputParser,
			Mapper<DOMSource> requestMapper, 
			DataNodeParser<DOMSource> responseParser,
			Mapper<List<DataMap>> outputMapper,
			StageInterface stageInterface,  		
			WebServiceTemplate template,
			WebServiceMessageCallback callback,
			WebServiceInvocationManager logManager
			) {
		super(definition, inputParser, requestMapper, responseParser, outputMapper, stageInterface, logManager);
		this.template = template;	
		this.soapHeadersParser = soapHeadersParser;
		this.soapHeadersMapper = soapHeadersMapper;
		this.callback = callback;
	}
	
	public WebServiceTemplate getTemplate() {
		return template;
	}
	
	@Override
	protected DOMSource doInvoke(Map parameters, DOMSource request) throws WebServiceInvocationException {
		logger.debug("Invoking SOAP web service");		
		try {			
			DOMResult result = new DOMResult();
			// A local copy leaves the shared field unchanged, so the composite built for one call
			// never carries over to the next.
			WebServiceMessageCallback callback = this.callback;
			// A null header parser means no SOAP header mapping was configured, so only the base
			// callback is used.
			if (soapHeadersParser != null) {				
				List<WebServiceMessageCallback> callbacks = new ArrayList<WebServiceMessageCallback>();
				callbacks.add(callback);				
				SoapHeaderWebServiceMessageCallback headerCallback = new SoapHeaderWebServiceMessageCallback(soapHeadersParser, soapHeadersMapper, parameters);				
				callbacks.add(headerCallback);				
				callback =  new CompositeWebServiceMessageCallback(callbacks);
			}						
			// The template runs the callback on the request message before it is sent, and it
			// writes the response payload into result.
			template.sendSourceAndReceiveToResult(request, callback, result);
			return new DOMSource(result.getNode());
		} catch (Exception e) {			
			// Only the caught exception's message is carried over, together with fixed code and
			// description values.
			throw new WebServiceInvocationException(e.getMessage(), "F", "Failed");
		}		
	}
				
	@Override
	public void init() {
		logger.debug("Initializing soap web service invoker");							
	}	
}
