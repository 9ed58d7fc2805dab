package com.pb.spectrum.platform.stages.externalws.api.runtime;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.util.List;

/**
 * Builds the mapper that writes output records for a response parser.
 */
public interface OutputMapperFactory {

	Mapper<List<DataMap>> create(DataNodeParser responseParser) throws ExternalWSRuntimeException;
}
