package com.pb.spectrum.platform.stages.externalws.mapping.mapper;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;

import java.util.List;

/**
 * One level of a mapper tree, with the builders of its children.
 */
public interface NodeMapper {

	List<MapperBuilder> getBuilders();
}
