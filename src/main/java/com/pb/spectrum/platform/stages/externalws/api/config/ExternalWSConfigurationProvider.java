/*
 * Declares a source of stored web service definitions, read as a list that may fail with
 * IOException.
 */
package com.pb.spectrum.platform.stages.externalws.api.config;

import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;

import java.io.IOException;
import java.util.List;

/**
 * Where the web service definitions are kept.
 */
public interface ExternalWSConfigurationProvider {

	List<WebServiceInvokerDefinition> listEnabledDefinitions() throws IOException;
}
