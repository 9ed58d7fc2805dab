/*
 * Loads invoker definitions from the .json files of the configured folder with the injected
 * ObjectMapper, keeping only those that report themselves enabled. Both setters must be called
 * before listEnabledDefinitions.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the definitions from a folder, one JSON file each. A missing folder holds none.
 */
public class ExternalWSConfigurationProviderImpl implements ExternalWSConfigurationProvider {
	private ObjectMapper objectMapper;
	private File directory;

	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}

	@Override
	public List<WebServiceInvokerDefinition> listEnabledDefinitions() throws IOException {
		List<WebServiceInvokerDefinition> definitions = new ArrayList<>();
		// listFiles gives null when the folder is missing or unreadable, which yields an empty
		// result.
		File[] files = directory.listFiles((dir, name) -> name.endsWith(".json"));
		if (files != null) {
			// Sorting by path makes the returned order the same on every call.
			Arrays.sort(files);
			for (File file : files) {
				// One unreadable or malformed file throws IOException and ends the whole listing.
				WebServiceInvokerDefinition definition = objectMapper.readValue(file, WebServiceInvokerDefinition.class);
				if (definition.isEnabled()) {
					definitions.add(definition);
				}
			}
		}
		return definitions;
	}
}
