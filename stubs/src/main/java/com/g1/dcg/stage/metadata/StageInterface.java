// Stand-in for the host platform that loads this module: the name, options and ports of a stage.
package com.g1.dcg.stage.metadata;

import java.util.ArrayList;
import java.util.List;

public class StageInterface {
	private String name;
	private final List<Object> options = new ArrayList<>();
	private final List<Port> inputPorts = new ArrayList<>();
	private final List<Port> outputPorts = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Object> getOptions() {
		return options;
	}

	public List<Port> getInputPorts() {
		return inputPorts;
	}

	public List<Port> getOutputPorts() {
		return outputPorts;
	}

	public void addInputPort(Port port) {
		inputPorts.add(port);
	}

	public void addOutputPort(Port port) {
		outputPorts.add(port);
	}
}
