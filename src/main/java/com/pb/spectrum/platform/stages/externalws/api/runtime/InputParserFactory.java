package com.pb.spectrum.platform.stages.externalws.api.runtime;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

/**
 * Builds the parser that reads an input record for a request mapper.
 */
public interface InputParserFactory {

	DataNodeParser<DataMap> create(Mapper requestMapper) throws ExternalWSRuntimeException;
}
