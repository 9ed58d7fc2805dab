/*
 * Writes debug records of external web service calls as JSON files. Spring JMX exposes it as a
 * managed resource with an enabled flag. setObjectMapper must be called before start, which
 * registers the serialization mixin for the record. logDebugInfo then turns the request and
 * response documents into text, builds a WebServiceInvocationInfo and writes it to a new file. It
 * does not check the enabled flag itself.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.marshal.WebServiceInvocationInfoMixin;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.w3c.dom.Node;

@ManagedResource(objectName = "com.pb.spectrum.platform.externalws:manager=WebServiceInvocationManager", description = "External Web Service Debug Log Manager")
public class WebServiceInvocationManager {
	private static final Logger logger = LoggerFactory.getLogger(WebServiceInvocationManager.class);

	public static final String APP_REPOSITORY_LOGS = "../app/repository/logs/";
	public static final String EWS_DEBUG = ".ewsdebug";

	private String outputDir = APP_REPOSITORY_LOGS;
	private boolean enabled = false;
	private ObjectMapper objectMapper;
	/**
	 * This timestamp goes into the file name, and the XXX suffix adds the zone offset.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd'T'HHmmssSSSXXX");

	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	/**
	 * This fails with a NullPointerException if no ObjectMapper has been set.
	 */
	public void start() {
		this.objectMapper.addMixIn(WebServiceInvocationInfo.class, WebServiceInvocationInfoMixin.class);
		logger.info("Started");
	}

	@ManagedAttribute(description = "Debug Logging Enabled")
	public boolean isEnabled() {
		return enabled;
	}

	@ManagedAttribute(description = "Debug Logging Enabled")
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void logDebugInfo(WebServiceInvokerDefinition definition, Map inputData, String locationURI,
			Object requestDocument, Object responseDocument, List<Map> outputData) {
		WebServiceInvocationInfo debugInfo;
		try {
			String requestContent = marshal(requestDocument);
			String responseContent = marshal(responseDocument);

			debugInfo = new WebServiceInvocationInfo(definition, inputData, locationURI, requestContent,
					responseContent, outputData);
		} catch (Exception e) {
			logger.error("Exception while marshalling debug logging information", e);
			return;
		}

		// Each file is named outputDir + definition name + "-" + timestamp + "-" + counter +
		// ".ewsdebug".
		String baseOutputFilename = outputDir + definition.getName() + "-" + dateFormat.format(new Date());
		String outputFilename;
		// The counter starts at 1 and goes up until a file name is found that does not exist, so
		// two calls in the same millisecond get -1 and -2.
		int i = 1;
		do {
			outputFilename = baseOutputFilename + "-" + i++ + EWS_DEBUG;
		} while (new File(outputFilename).exists());

		try {
			final File outputFile = new File(outputFilename);
			objectMapper.writeValue(outputFile, debugInfo);
		} catch (IOException e) {
			// A failed write is only logged, with the whole record as text, and the caller never
			// sees the exception.
			logger.error("Exception while logging debug information: \n" + debugInfo, e);
		}
	}

	/**
	 * A DOMSource is unwrapped to its node and printed as XML, a JsonNode goes through the
	 * ObjectMapper, any other object uses toString, and null stays null.
	 */
	private String marshal(Object document) throws TransformerException, IOException {
		if (document instanceof DOMSource)
			return marshal(((DOMSource) document).getNode());
		else if (document instanceof JsonNode)
			return marshal((JsonNode) document);
		else if (document != null)
			return document.toString();
		else
			return null;
	}

	private String marshal(Node node) throws TransformerException {
		StringWriter writer = new StringWriter();

		// The output is indented by two spaces, encoded as UTF-8 and has no XML declaration;
		// indent-amount is an output property specific to the Apache Xalan transformer.
		Transformer serializer = TransformerFactory.newInstance().newTransformer();
		serializer.setOutputProperty(OutputKeys.INDENT, "yes");
		serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		serializer.transform(new DOMSource(node), new StreamResult(writer));

		return writer.toString();
	}

	private String marshal(JsonNode jsonNode) throws IOException {
		final StringWriter writer = new StringWriter();
		objectMapper.writeValue(writer, jsonNode);
		return writer.toString();
	}
}
