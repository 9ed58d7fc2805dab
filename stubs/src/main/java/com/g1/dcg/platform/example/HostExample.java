// Stand-in for the host platform's part of the start: loads the module and runs one of its stages over rows of a JSON file.
package com.g1.dcg.platform.example;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.platform.context.ContextResource;
import com.g1.dcg.platform.context.ContextResourceManager;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DynamicStage;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationProvider;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSPreview;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeProvider;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Usage: HostExample STAGE ROWS.json [preview]. The module reads its definitions from the folder
 * that the system property externalws.definitions names.
 */
public class HostExample {
	private static final ObjectMapper JSON = new ObjectMapper();

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: HostExample STAGE ROWS.json [preview]");
			System.exit(2);
		}
		List<Map<String, Object>> rows = JSON.readValue(new File(args[1]), new TypeReference<List<Map<String, Object>>>() {
		});
		try (ClassPathXmlApplicationContext module = new ClassPathXmlApplicationContext("META-INF/spring/externalws-runtime.xml")) {
			ContextResource resource = module.getBean(ContextResourceManager.class).get(args[0]);
			if (resource == null) {
				System.err.println("No enabled definition named " + args[0]);
				System.exit(1);
			}
			DynamicStage stage = resource.getBean(DynamicStage.class);
			StageInterface stageInterface = newStageInterface();
			stage.updateInterface(stageInterface);
			printFields("Input", stageInterface.getInputPorts().get(0));
			printFields("Output", stageInterface.getOutputPorts().get(0));

			System.out.println("Records:");
			Iterator<Map<String, Object>> input = rows.iterator();
			InputPort inputPort = () -> input.hasNext() ? new DataMap(input.next()) : null;
			OutputPort outputPort = record -> System.out.println("  " + toJson(record));
			stage.execute(new StageContext() {
				@Override
				public InputPort getInputPort(int index) {
					return inputPort;
				}

				@Override
				public OutputPort getOutputPort(int index) {
					return outputPort;
				}
			});

			if (args.length > 2 && "preview".equals(args[2])) {
				ExternalWSPreview preview = new ExternalWSPreview();
				for (WebServiceInvokerDefinition definition : module.getBean(ExternalWSConfigurationProvider.class).listEnabledDefinitions()) {
					if (definition.getName().equals(args[0])) {
						preview.setDefinition(definition);
					}
				}
				preview.setInputData(rows);
				System.out.println("Preview:");
				for (Map<String, Object> row : module.getBean(ExternalWSRuntimeProvider.class).preview(preview, stageInterface)) {
					System.out.println("  " + toJson(row));
				}
			}
		}
	}

	private static StageInterface newStageInterface() {
		StageInterface stageInterface = new StageInterface();
		Port inputPort = new Port("input");
		inputPort.setSchema(new Schema("input"));
		stageInterface.addInputPort(inputPort);
		Port outputPort = new Port("output");
		outputPort.setSchema(new Schema("output"));
		stageInterface.addOutputPort(outputPort);
		return stageInterface;
	}

	private static void printFields(String title, Port port) {
		System.out.println(title + " fields:");
		for (Field field : port.getSchema().getFields()) {
			System.out.println("  " + field.getName() + ": " + field.getType().getName());
		}
	}

	private static String toJson(Map<String, Object> record) {
		try {
			return JSON.writeValueAsString(record);
		} catch (JsonProcessingException e) {
			return String.valueOf(record);
		}
	}
}
