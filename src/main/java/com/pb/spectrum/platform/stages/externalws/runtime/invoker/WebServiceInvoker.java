package com.pb.spectrum.platform.stages.externalws.runtime.invoker;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;

import java.util.List;

/**
 * The Contract for an object that can invoke a web service and return its results as DataMaps
 *
 */
public interface WebServiceInvoker {

    /**
     * Called prior to executing a stage instance. Prepares the invoker by precompiling any cached information that may be used by subsequent calls to invoke.
     */
    public void init();

    /**
     * Invokes an external web service using the provided data map and returns the result as a list of data maps.
     *
     * @param dataMap the data map used as data inputs to invoke the external web service.
     * @return the results of the call as a list of datamaps.
     * @throws WebServiceInvocationException if the invocation fails
     */
    public List<DataMap> invoke(DataMap dataMap) throws WebServiceInvocationException;

    /**
     * Retrieves a description of the inputs and outputs for a given stage. This is used during the stage creation process to generate the appropriate StageInterface.
     *
     * @return the stage interface describing the inputs and outputs
     */
    public StageInterface getStageInterface();

}
