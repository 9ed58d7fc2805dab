package com.pb.spectrum.platform.stages.externalws.api.runtime;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.List;

/**
 * Builds the input and output fields of a stage from its definition, the parsers of its input
 * records and the mapper of its output records.
 */
public interface StageInterfaceFactory {

	StageInterface create(WebServiceInvokerDefinition definition, List<DataNodeParser<DataMap>> inputParsers, Mapper<List<DataMap>> outputMapper) throws ExternalWSRuntimeException;
}
