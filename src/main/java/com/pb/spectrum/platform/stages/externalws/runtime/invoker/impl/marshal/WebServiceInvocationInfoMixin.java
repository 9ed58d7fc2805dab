/*
 * Declares Jackson mix-in annotations: each annotated private field marks the same-named field of
 * the class it is registered for as a JSON property, so definition, input row, request and
 * response text and output rows are serialized.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.marshal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;

import java.util.List;

public abstract class WebServiceInvocationInfoMixin {

    @JsonProperty
    private WebServiceInvokerDefinition definition;

    @JsonProperty
    private DataMap inputData;

    @JsonProperty
    private String requestDocument;

    @JsonProperty
    private String responseDocument;

    @JsonProperty
    private List<DataMap> outputData;
}
