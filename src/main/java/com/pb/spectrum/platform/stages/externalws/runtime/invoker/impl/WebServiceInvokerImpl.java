/*
 * Runs one web service call per input row and turns the reply into output rows. invoke parses the
 * input DataMap into a Node and maps it to a request document of type R. It then hands the raw row
 * and that document to the subclass's doInvoke. The reply of type S is parsed and mapped to a list
 * of DataMaps, optionally with the marshalled reply added as a payload field. Whatever step was
 * reached, the definition, input, both documents and the output go to the invocation manager for
 * debug logging when it is enabled.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.datamap.DataMapFactoryProvider;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.Node;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvocationException;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvoker;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class WebServiceInvokerImpl<R, S> implements WebServiceInvoker {

    protected WebServiceInvokerDefinition definition;
    private DataNodeParser<DataMap> inputParser;
    private Mapper<R> requestMapper;
    private DataNodeParser<S> responseParser;
    private Mapper<List<DataMap>> outputMapper;
    protected StageInterface stageInterface;
    /**
     * Used in the finally block of invoke without a null check, so it must be set before any call.
     */
    private WebServiceInvocationManager logManager;

    public WebServiceInvokerImpl() {
    }

    public WebServiceInvokerImpl(WebServiceInvokerDefinition definition,
                                 DataNodeParser<DataMap> inputParser,
                                 Mapper<R> requestMapper,
                                 DataNodeParser<S> responseParser,
                                 Mapper<List<DataMap>> outputMapper,
                                 StageInterface stageInterface,
                                 WebServiceInvocationManager logManager) {
        this.definition = definition;
        this.inputParser = inputParser;
        this.requestMapper = requestMapper;
        this.responseParser = responseParser;
        this.outputMapper = outputMapper;
        this.stageInterface = stageInterface;
        this.logManager = logManager;
    }

    public List<DataMap> invoke(DataMap dataMap) throws WebServiceInvocationException {

        R requestDocument = null;
        S responseDocument = null;
        List<DataMap> outputData = null;

        try {
            // Without a request mapper no request body is built, and doInvoke receives null as the
            // request.
            if (requestMapper != null) {
                Node requestDataNode = inputParser.parse(dataMap);
                requestDocument = requestMapper.map(requestDataNode);
            }

            // The raw row is passed as well so subclasses can take URI or query values straight
            // from it.
            responseDocument = doInvoke(dataMap, requestDocument);

            if (responseParser != null) {
                Node responseDataNode = responseParser.parse(responseDocument);
                outputData = outputMapper.map(responseDataNode);
            } else {
                // With no response parser the reply is not read; one empty row is returned so each
                // input row still yields an output row.
                outputData = Collections.singletonList(DataMapFactoryProvider.instance().create());
            }

            // The payload is added only when the flag is set, a field name is given and a response
            // parser can write the document as text.
            if (definition.isIncludePayload() && definition.getPayloadFieldName() != null && responseParser != null) {
                String payload = responseParser.marshal(responseDocument);
                // The same marshalled text is written into every output row, e.g. a reply mapped
                // to three rows carries the payload three times.
                outputData.forEach(data -> data.put(definition.getPayloadFieldName(), payload));
            }

            return outputData;
        } finally {
            // Runs on success and failure alike; values not yet reached stay null, so if doInvoke
            // throws, the log shows the request but a null response and output.
            if (logManager.isEnabled()) {
                logManager.logDebugInfo(definition,
                        dataMap,
                        definition.getLocationURI(),
                        requestDocument,
                        responseDocument,
                        (List) outputData);
            }
        }

    }

    public StageInterface getStageInterface() {
        return stageInterface;
    }

    protected abstract S doInvoke(Map parameters, R request) throws WebServiceInvocationException;
}
