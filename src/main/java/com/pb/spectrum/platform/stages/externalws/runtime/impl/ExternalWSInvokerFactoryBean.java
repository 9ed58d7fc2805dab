/*
 * A Spring factory bean that builds one web service invoker from an injected definition, using an
 * injected invoker factory. It initializes the invoker before returning it.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.impl;

import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvoker;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvokerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;

public class ExternalWSInvokerFactoryBean implements FactoryBean<WebServiceInvoker> {

	private static final Logger logger = LoggerFactory.getLogger(ExternalWSInvokerFactoryBean.class);
	
	private WebServiceInvokerFactory factory;
	private WebServiceInvokerDefinition webServiceInvokerDefinition;
	
	public void setFactory(WebServiceInvokerFactory factory) {
		this.factory = factory;
	}
	
	public void setWebServiceInvokerDefinition(WebServiceInvokerDefinition webServiceInvokerDefinition) {
		this.webServiceInvokerDefinition = webServiceInvokerDefinition;
	}
	
	@Override
	public WebServiceInvoker getObject() throws Exception {
		logger.debug("Creating external web service invoker: " + webServiceInvokerDefinition);
		WebServiceInvoker webServiceInvoker = factory.create(webServiceInvokerDefinition);
		// The invoker is returned only after init, so callers never receive an uninitialized
		// invoker.
		webServiceInvoker.init();
		return webServiceInvoker;
	}

	@Override
	public Class<?> getObjectType() {
		return WebServiceInvoker.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

}
