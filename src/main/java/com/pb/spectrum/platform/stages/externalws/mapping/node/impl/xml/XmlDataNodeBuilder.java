package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.DataNodeParserBuilder;

/**
 * A builder of the XML parser; its field name is the local name of the elements that it reads.
 */
public class XmlDataNodeBuilder extends DataNodeParserBuilder<XmlDataNodeBuilder> {
}
