package com.pb.spectrum.platform.stages.externalws.mapping.node;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One node of a parsed document: a name, a value for primitives, and named children. A list is a
 * run of children with the same name.
 */
public class Node {
	private final String name;
	private String value;
	private final List<Node> children = new ArrayList<>();

	public Node(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void addChild(Node child) {
		children.add(child);
	}

	/**
	 * "" reaches this node, "a/b" every node reached through children named a, then b, fanning
	 * out where a name repeats. A null path reaches nothing.
	 */
	public List<Node> query(String path) {
		List<Node> nodes = new ArrayList<>();
		if (path == null) {
			return nodes;
		}
		nodes.add(this);
		for (String step : path.split("/")) {
			if (!step.isEmpty()) {
				nodes = nodes.stream().flatMap(node -> node.children.stream()).filter(child -> child.name.equals(step)).collect(Collectors.toList());
			}
		}
		return nodes;
	}
}
