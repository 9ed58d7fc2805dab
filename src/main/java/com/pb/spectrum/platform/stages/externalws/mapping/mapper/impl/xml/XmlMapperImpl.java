/*
 * Builds an XML DOM from a Node tree, guided by a list of mapper builders. map(Node) creates an
 * empty namespace-aware document and passes it to map(Node, DOMSource), which walks the builders
 * against the tree. A primitive builder appends one element for each value it reads. An object
 * builder appends one element for each node it selects and recurses into that node with its
 * content builders. Every element takes its namespace and field name from its builder.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.AbstractPrimitiveMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.Node;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes XML elements, each in the namespace that its builder names. A list repeats its element.
 */
public class XmlMapperImpl implements Mapper<DOMSource> {
	/**
	 * Top-level builders, whose elements go directly under the target node.
	 */
	private List<MapperBuilder> builders = new ArrayList<>();

	@Override
	public List<MapperBuilder> getBuilders() {
		return builders;
	}

	public void setBuilders(List<MapperBuilder> builders) {
		this.builders = builders;
	}

	@Override
	public DOMSource map(Node node) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DOMSource document = new DOMSource(factory.newDocumentBuilder().newDocument());
			map(node, document);
			return document;
		} catch (ParserConfigurationException e) {
			throw new MapperException("Unable to create an XML document", e);
		}
	}

	/**
	 * Appends the elements under the target's node, such as a SOAP header.
	 */
	@Override
	public void map(Node node, DOMSource target) {
		map(builders, node, target.getNode());
	}

	private void map(List<MapperBuilder> builders, Node context, org.w3c.dom.Node parent) {
		// A Document's getOwnerDocument is null, so when the parent is the document itself, the
		// parent is used to create elements.
		Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		for (MapperBuilder builder : builders) {
			if (builder.getType().isPrimitive()) {
				for (String value : ((AbstractPrimitiveMapperBuilder) builder).values(context)) {
					parent.appendChild(element(document, builder)).setTextContent(value);
				}
			} else {
				for (Node node : builder.nodes(context)) {
					// appendChild returns the new element, which becomes the parent for the
					// content builders, so the element nesting follows the builder tree.
					map(builder.contentBuilders(), node, parent.appendChild(element(document, builder)));
				}
			}
		}
	}

	private Element element(Document document, MapperBuilder builder) {
		// Any builder that is not an XmlObjectMapperBuilder is cast to XmlPrimitiveMapperBuilder,
		// so every builder here must be one of the two or a ClassCastException follows.
		String namespace = builder instanceof XmlObjectMapperBuilder ? ((XmlObjectMapperBuilder) builder).getNamespace()
				: ((XmlPrimitiveMapperBuilder) builder).getNamespace();
		return document.createElementNS(namespace, builder.getFieldName());
	}
}
