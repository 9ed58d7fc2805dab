/*
 * Keeps a registry of named context resources, one per web service definition, and runs ad hoc
 * previews. start registers each enabled definition from the configuration provider. Afterwards
 * register and unregister add or drop single entries, keyed by definition name, in both the
 * context resource manager and the local map. preview does not use those contexts. It builds a
 * throwaway invoker and passes each input row through the converter, the invoker and the converter
 * again, so the setters must have run first.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.impl;

import com.g1.dcg.platform.context.ContextResource;
import com.g1.dcg.platform.context.ContextResourceManager;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationProvider;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSPreview;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.runtime.ExternalWSRuntimeManager;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvocationException;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvoker;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvokerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalWSRuntimeManagerImpl implements ExternalWSRuntimeManager {
	private static final Logger logger = LoggerFactory.getLogger(ExternalWSRuntimeManagerImpl.class);
	private static final String MESSAGE = "message";
	
	private ExternalWSConfigurationProvider externalWSConfigurationProvider;
	private ContextResourceManager contextResourceManager;
	private WebServiceInvokerFactory webServiceInvokerFactory;
	private InputOutputConverter inputOutputConverter; 

	/**
	 * Synchronized because register and unregister may run on different threads; a second register
	 * under the same name replaces this map's entry.
	 */
	private Map<String, ContextResource> webServiceContexts = Collections.synchronizedMap(new HashMap<String, ContextResource>());
	
	public void setExternalWSConfigurationProvider(ExternalWSConfigurationProvider externalWSConfigurationProvider) {
		this.externalWSConfigurationProvider = externalWSConfigurationProvider;
	}
	
	public void setContextResourceManager(ContextResourceManager contextResourceManager) {
		this.contextResourceManager = contextResourceManager;
	}
	
	public void setWebServiceInvokerFactory(WebServiceInvokerFactory webServiceInvokerFactory) {
		this.webServiceInvokerFactory = webServiceInvokerFactory;
	}
	
	public void setInputOutputConverter(InputOutputConverter inputOutputConverter) {
		this.inputOutputConverter = inputOutputConverter;
	}
	
	/**
	 * A failure while registering one definition ends the loop, and definitions registered before
	 * it stay registered.
	 */
	public void start() throws Exception {
		for (WebServiceInvokerDefinition definition : externalWSConfigurationProvider.listEnabledDefinitions()) {
			register(definition);
		}
		logger.info("Started");
	}
	
	/**
	 * Only logs; contexts created by start stay in the map and in the context resource manager.
	 */
	public void stop() {
		logger.info("Stopped");
	}

	@Override
	public void register(WebServiceInvokerDefinition invokerDefinition) {
		logger.debug("Registering external web service: {}", invokerDefinition);
		// The raw cast lets the definition go into a map typed for Serializable values without a
		// compile-time check on its type.
		Map<String, Serializable> beans = new HashMap<String, Serializable>();
		((Map) beans).put("webServiceInvokerDefinition", invokerDefinition);
		// The definition name is both the context name and the local map key, which is why
		// unregister can pass the same string to both.
		ContextResource resource = contextResourceManager.create(invokerDefinition.getName(), beans);
		webServiceContexts.put(invokerDefinition.getName(), resource);
		logger.info("External Web Service registered: " + invokerDefinition.getName());
	}
	
	@Override
	public void unregister(String name) {
		// The context manager is asked to remove only names this manager registered, so unknown
		// names are silently ignored.
		ContextResource resource = webServiceContexts.remove(name);
		if (resource != null) {
			contextResourceManager.remove(name);
		}
	}

	@Override
	public List<Map<String, Object>> preview(ExternalWSPreview preview, StageInterface stageInterface) throws ExternalWSRuntimeException {
		// A fresh invoker is built and initialized on each call, so a preview never touches the
		// registered contexts.
		WebServiceInvoker invoker = webServiceInvokerFactory.create(preview.getDefinition());
		try {
			List<DataMap> results = new ArrayList<DataMap>();
			invoker.init();
			// Each input row is converted by the stage interface's input schema, and one
			// invocation may yield zero, one or several result rows.
			for (Map<String, Object> input : preview.getInputData()) {
				DataMap dataMap = inputOutputConverter.getInputDataMap(input, stageInterface);
				List<DataMap> result = invoker.invoke(dataMap);
				addUserInputValues(input, result);
				results.addAll(result);
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			results.forEach(entry -> {
				rows.add(inputOutputConverter.getOutputDataMap(entry, stageInterface));
			});
			return rows;
		} catch (WebServiceInvocationException e) {
			throw new ExternalWSRuntimeException(e.getMessage(), "pb.external.webservices.server.previewException", Collections.singletonMap(MESSAGE, e.getMessage()));
		}
	}
	
	/**
	 * Mutates the result maps in place: for input {a=1, b=2} and result row {a=9}, the row becomes
	 * {a=9, b=2}, so service output wins over user input.
	 */
	private void addUserInputValues(Map<String, Object> input, List<DataMap> result) {
		for (String inputFieldName : input.keySet()) {
			result.stream().filter(data -> !data.containsKey(inputFieldName)).forEach(data -> data.put(inputFieldName, input.get(inputFieldName)));
		}
	}
}
