package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.json;

import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.DataNodeParserBuilder;

/**
 * A builder of the JSON parser; its field name is the key that it reads.
 */
public class JsonDataNodeBuilder extends DataNodeParserBuilder<JsonDataNodeBuilder> {
}
