/*
 * Adapts a DOM tree to the shared parsing walk: the DOMSource's node is the starting source, read
 * collects matching direct child elements, and text gives an element's text. marshal writes a
 * DOMSource back to a string through an identity Transformer.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.AbstractDataNodeParser;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Reads an XML document. Builders match child elements by local name, and repeated elements are a
 * list. The root's builders match the document element.
 */
public class XmlDataNodeParser extends AbstractDataNodeParser<DOMSource, Node, XmlDataNodeBuilder> {

	@Override
	protected Node source(DOMSource document) {
		return document.getNode();
	}

	@Override
	protected List<Node> read(Node source, XmlDataNodeBuilder builder) {
		List<Node> elements = new ArrayList<>();
		// Only direct children are scanned, in document order, so the nodes of a list keep the
		// order of their elements.
		for (Node child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Nodes from a DOM built without namespace support have no local name; their full node
			// name, prefix included, is compared instead, so "ns:Order" does not match "Order".
			String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(builder.getFieldName())) {
				elements.add(child);
			}
		}
		return elements;
	}

	@Override
	protected String text(Node value) {
		// Includes the text of all descendants, e.g. <a>x<b>y</b></a> gives "xy".
		return value.getTextContent();
	}

	@Override
	public String marshal(DOMSource document) {
		try {
			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(document, new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new MapperException("Unable to write the XML document", e);
		}
	}
}
