package com.pb.spectrum.platform.stages.externalws.mapping.node.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pb.spectrum.platform.stages.externalws.mapping.DataType;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of a parser tree. It stands for the document and its node is the root of the parsed
 * tree. T is the document type, S the type of the values read from it, B the builder type.
 */
@JsonIgnoreProperties({ "fieldName", "type", "fieldMap" })
public abstract class AbstractDataNodeParser<T, S, B extends DataNodeParserBuilder<B>> implements DataNodeParser<T> {
	public static final String SPECTRUM_ROOT = "SPECTRUM_ROOT";

	private List<B> builders = new ArrayList<>();

	protected AbstractDataNodeParser() {
	}

	protected AbstractDataNodeParser(List<B> builders) {
		this.builders = builders;
	}

	@Override
	public String getFieldName() {
		return SPECTRUM_ROOT;
	}

	@Override
	public DataType getType() {
		return DataType.Object;
	}

	@Override
	public FieldMap getFieldMap() {
		return null;
	}

	@Override
	public List<B> getBuilders() {
		return builders;
	}

	public void setBuilders(List<B> builders) {
		this.builders = builders;
	}

	/**
	 * A null document, such as the empty answer to a PUT, gives a root without children.
	 */
	@Override
	public Node parse(T document) {
		Node root = new Node(SPECTRUM_ROOT);
		if (document != null) {
			parse(builders, source(document), root);
		}
		return root;
	}

	private void parse(List<B> builders, S source, Node parent) {
		for (B builder : builders) {
			for (S value : read(source, builder)) {
				Node node = new Node(builder.getFieldName());
				if (builder.getType().isPrimitive()) {
					node.setValue(text(value));
				} else {
					// The items of an object list are described by the children of its element.
					parse(builder.getType().isList() ? builder.getBuilders().get(0).getBuilders() : builder.getBuilders(), value, node);
				}
				parent.addChild(node);
			}
		}
	}

	protected abstract S source(T document);

	/**
	 * The values that the builder names in the source, one for each item of a list. A missing
	 * value gives none.
	 */
	protected abstract List<S> read(S source, B builder);

	protected abstract String text(S value);
}
