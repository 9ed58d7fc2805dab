/*
 * Picks a web service invoker factory by web service type from an injected map and hands the
 * definition to it. An unknown type raises a localized runtime error.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl;

import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceType;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvoker;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvokerFactory;

import java.util.Collections;
import java.util.Map;

public class WebServiceInvokerFactoryImpl implements WebServiceInvokerFactory {
	public static final String TYPE="type";
	private Map<WebServiceType, WebServiceInvokerFactory> factories;
	
	public void setFactories(Map<WebServiceType, WebServiceInvokerFactory> factories) {
		this.factories = factories;
	}

	@Override
	public WebServiceInvoker create(WebServiceInvokerDefinition webServiceInvokerDefinition) throws ExternalWSRuntimeException {
		// This check runs only when Java assertions are enabled; otherwise a null definition fails
		// at the first getWebServiceType call.
		assert webServiceInvokerDefinition!=null:"webServiceInvokerDefinition cannot be null";
		
		// locate implementation based on webServiceInvokerDefinition
		WebServiceInvokerFactory factory = factories.get(webServiceInvokerDefinition.getWebServiceType());
		// A type with no entry in the map raises an error with the message key and a parameter map
		// holding the type under the key TYPE.
		if (factory==null)
			throw new ExternalWSRuntimeException("Unable to find service invoker factory for type: "+webServiceInvokerDefinition.getWebServiceType(),
					"pb.external.webservices.server.unableToFindInvokerFactory", Collections.singletonMap(TYPE, webServiceInvokerDefinition.getWebServiceType()));
		
		return factory.create(webServiceInvokerDefinition);
	}

}
