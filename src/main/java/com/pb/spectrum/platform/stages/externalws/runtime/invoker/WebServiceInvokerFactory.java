package com.pb.spectrum.platform.stages.externalws.runtime.invoker;

import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;

/**
 * Factory for creating a WebServiceInvoker objects based on a configured Web Service Invoker Definition.
 *
 */
public interface WebServiceInvokerFactory {

    /**
     * Creates a WebServiceInvoker for the configuration represented by the provided definition. Creation of the invoker does not guarantee that the underlying configuration is valid. If the
     * underlying configuration is invalid methods on the webservice invoke will fail.
     *
     * @param wsInvokerDef the web service invoker definition.
     * @return an invoker for the provided definition.
     * @throws ExternalWSRuntimeException if the invoker cannot be created
     */
    public WebServiceInvoker create(WebServiceInvokerDefinition wsInvokerDef) throws ExternalWSRuntimeException;
}
