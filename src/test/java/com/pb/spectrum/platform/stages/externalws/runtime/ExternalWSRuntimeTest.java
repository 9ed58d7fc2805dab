/*
 * Integration tests for the web service invoker module. A local HTTP service is started, the
 * sample definitions are copied into a temporary folder with their endpoint rewritten to its port,
 * and the Spring context is started over that folder. The static state set up in start is shared
 * by all tests, so a test that registers an extra definition unregisters it again. Each stage is
 * run through run, which feeds rows in and collects the records written. The assertions check what
 * the service reports back: methods, paths, query values, headers, SOAP details, failure statuses,
 * preview conversions and debug logs.
 */
package com.pb.spectrum.platform.stages.externalws.runtime;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.platform.context.ContextResourceManager;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DynamicStage;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.ListFieldType;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.SoapWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WSSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSPreview;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeProvider;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvokerFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import standin.ServiceStandIn;

/**
 * Starts the module as the host does, on copies of the sample definitions that point at the service
 * stand-in, and runs its stages.
 */
public class ExternalWSRuntimeTest {
	/**
	 * One Jackson mapper for reading definition files and the JSON text found in payloads and
	 * debug logs.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Static, so the service, the folder and the context are set up once by start and torn down by
	 * stop.
	 */
	private static HttpServer service;
	private static File definitions;
	private static ClassPathXmlApplicationContext module;
	private static ContextResourceManager resources;

	@BeforeClass
	public static void start() throws Exception {
		// The returned HttpServer gives the port that the copied definitions are rewritten to use.
		service = ServiceStandIn.start(0);
		definitions = Files.createTempDirectory("definitions").toFile();
		// Reads the samples from the folder named by the basedir property, or from the working
		// folder when it is unset.
		for (File file : new File(System.getProperty("basedir", "."), "stubs/definitions").listFiles()) {
			// Each copy keeps its file name but points at the port the local service actually
			// bound.
			String text = new String(Files.readAllBytes(file.toPath()), UTF_8).replace("127.0.0.1:8089", "127.0.0.1:" + service.getAddress().getPort());
			Files.write(new File(definitions, file.getName()).toPath(), text.getBytes(UTF_8));
		}
		// Set before the context is created, so the module sees the copied folder during startup.
		System.setProperty("externalws.definitions", definitions.getPath());
		module = new ClassPathXmlApplicationContext("META-INF/spring/externalws-runtime.xml");
		// resources.get(name) gives the context of a registered definition, or null once it is
		// unregistered, as the first test shows.
		resources = module.getBean(ContextResourceManager.class);
	}

	@AfterClass
	public static void stop() {
		module.close();
		service.stop(0);
	}

	/**
	 * Reads the copied definition afresh on each call, so a test can rename or change it without
	 * touching the registered one.
	 */
	private static WebServiceInvokerDefinition definition(String name) throws Exception {
		return JSON.readValue(new File(definitions, name + ".json"), WebServiceInvokerDefinition.class);
	}

	/**
	 * Takes alternating names and values, e.g. row("OrderId", 42, "Query", "x") gives two fields.
	 * row() gives an empty record, and an odd count fails on the missing value.
	 */
	private static DataMap row(Object... namesAndValues) {
		DataMap row = new DataMap();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			row.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return row;
	}

	/**
	 * Starts from ports with empty schemas and lets the stage fill them through updateInterface;
	 * the same object, now filled, is returned.
	 */
	private static StageInterface stageInterface(String name) {
		StageInterface stageInterface = new StageInterface();
		Port input = new Port("input");
		input.setSchema(new Schema("input"));
		stageInterface.addInputPort(input);
		Port output = new Port("output");
		output.setSchema(new Schema("output"));
		stageInterface.addOutputPort(output);
		resources.get(name).getBean(DynamicStage.class).updateInterface(stageInterface);
		return stageInterface;
	}

	private static List<String> names(Port port) {
		return port.getSchema().getFields().stream().map(Field::getName).collect(Collectors.toList());
	}

	private static List<DataMap> run(String name, DataMap... rows) {
		Iterator<DataMap> input = Arrays.asList(rows).iterator();
		List<DataMap> output = new ArrayList<>();
		// The input port gives the rows in order and then null once they run out.
		InputPort inputPort = () -> input.hasNext() ? input.next() : null;
		OutputPort outputPort = output::add;
		// The same port answers for any index; the results are read only after execute returns, so
		// they must have been written by then.
		resources.get(name).getBean(DynamicStage.class).execute(new StageContext() {
			@Override
			public InputPort getInputPort(int index) {
				return inputPort;
			}

			@Override
			public OutputPort getOutputPort(int index) {
				return outputPort;
			}
		});
		return output;
	}

	@Test
	public void startRegistersTheEnabledDefinitionsAndRegisterWorksAtRunTime() throws Exception {
		// These five are registered at startup, while RetiredLookup is expected not to be.
		for (String name : Arrays.asList("OrderLookup", "OrderCreate", "OrderStatusXml", "SoapOrder", "SoapOrder12")) {
			assertNotNull(name, resources.get(name));
		}
		assertNull(resources.get("RetiredLookup"));

		ExternalWSRuntimeProvider runtime = module.getBean(ExternalWSRuntimeProvider.class);
		// register adds the definition at run time, and unregister removes it, after which
		// resources no longer finds it.
		runtime.register(definition("RetiredLookup"));
		// No response parser: the call gives one empty record, and no failure status
		assertEquals(Arrays.asList(new DataMap()), run("RetiredLookup", row()));
		runtime.unregister("RetiredLookup");
		assertNull(resources.get("RetiredLookup"));

		// A renamed copy with payload output switched on, registered as a second stage.
		WebServiceInvokerDefinition withPayload = definition("RetiredLookup");
		withPayload.setName("RetiredWithPayload");
		withPayload.setIncludePayload(true);
		withPayload.setPayloadFieldName("Payload");
		runtime.register(withPayload);
		// Nor is there a parser to write the payload, and the call still succeeds
		assertEquals(Arrays.asList(new DataMap()), run("RetiredWithPayload", row()));
		runtime.unregister("RetiredWithPayload");
	}

	@Test
	public void updateInterfaceGivesTheInputAndOutputFields() throws Exception {
		StageInterface lookup = stageInterface("OrderLookup");
		assertEquals(Arrays.asList("OrderId", "Query", "Language"), names(lookup.getInputPorts().get(0)));
		// The output lists the response fields, then Payload, then Status with its code and
		// description.
		assertEquals(Arrays.asList("Name", "Value", "Payload", "Status", "Status.Code", "Status.Description"), names(lookup.getOutputPorts().get(0)));

		StageInterface create = stageInterface("OrderCreate");
		assertEquals(Arrays.asList("OrderId", "Customer", "Items", "Tags", "Total", "DeliveryDate", "DeliveryTime", "PlacedAt"),
				names(create.getInputPorts().get(0)));
		// Field 4 of the output schema is expected to be Items, typed as a list of the complex
		// type Item.
		Field items = create.getOutputPorts().get(0).getSchema().getFields().get(4);
		assertEquals("Items", items.getName());
		assertEquals("list<Item>", items.getType().getName());

		// A field that the SOAP header and the body both read is one input field
		SoapWebServiceInvokerDefinition soap = (SoapWebServiceInvokerDefinition) definition("SoapOrder");
		// Points the first header builder's field map at OrderId, the field the body already
		// reads.
		soap.getHeadersMapper().getBuilders().get(0).getFieldMap().setFieldName("OrderId");
		// Built straight through the factory, so nothing is registered and nothing needs
		// unregistering.
		StageInterface soapInterface = module.getBean("webServiceInvokerFactory", WebServiceInvokerFactory.class).create(soap).getStageInterface();
		assertEquals(Arrays.asList("OrderId"), names(soapInterface.getInputPorts().get(0)));
	}

	@Test
	public void restGetFillsThePathEncodesTheQueryAndGivesARecordPerListItem() throws Exception {
		// The query value holds a space and an ampersand, which come back intact only if the query
		// was encoded. The service answers with one item per query parameter, hence two records.
		List<DataMap> records = run("OrderLookup", row("OrderId", 42, "Query", "a b&c"));
		assertEquals(2, records.size());
		assertEquals("q", records.get(0).get("Name"));
		assertEquals("a b&c", records.get(0).get("Value"));
		// The default of the query parameter lang
		assertEquals("lang", records.get(1).get("Name"));
		assertEquals("en", records.get(1).get("Value"));
		// The path in the payload shows the {orderId} placeholder filled with 42.
		assertEquals("/rest/orders/42", JSON.readTree((String) records.get(0).get("Payload")).get("path").asText());
	}

	@Test
	public void includePayloadPutsTheResponseTextInEveryRecord() throws Exception {
		// With no Query in the row, only lang is sent, so it is the first query item the payload
		// lists.
		List<DataMap> records = run("OrderLookup", row("OrderId", 7, "Language", "de"));
		JsonNode payload = JSON.readTree((String) records.get(0).get("Payload"));
		assertEquals("GET", payload.get("method").asText());
		assertEquals("lang", payload.get("query").get(0).get("name").asText());
	}

	@Test
	public void restPostSendsTheBodyMappedFromTheRecord() {
		Map<String, Object> customer = new HashMap<>();
		customer.put("Name", "Ann");
		Map<String, Object> item = new HashMap<>();
		item.put("Sku", "A-1");
		item.put("Qty", 2);
		// Customer is a nested map and Items a list of maps, so the request body is built from
		// nested record values.
		DataMap record = run("OrderCreate", row("OrderId", 42, "Customer", customer, "Items", Arrays.asList(item), "Total", 12.5)).get(0);
		assertEquals("POST", record.get("Method"));
		assertEquals(42, record.get("OrderId"));
		assertEquals("web", record.get("Channel"));
		assertEquals("Ann", record.get("CustomerName"));
		assertEquals(12.5, record.get("Total"));
		List<Map<String, Object>> items = (List<Map<String, Object>>) record.get("Items");
		assertEquals("A-1", items.get(0).get("Sku"));
		assertEquals(2, items.get(0).get("Qty"));
	}

	@Test
	public void restXmlRequestAndResponseAreMapped() {
		// Tags is a list of two strings that must survive the XML request and response in order.
		DataMap record = run("OrderStatusXml", row("OrderId", 42, "Tags", Arrays.asList("gift", "rush"))).get(0);
		assertEquals(42, record.get("OrderId"));
		assertEquals(Arrays.asList("gift", "rush"), record.get("Tags"));
	}

	@Test
	public void basicAuthenticationAndConfiguredHeadersReachTheService() {
		// User and Trace carry the basic-authentication user and a header set in the definition,
		// as the service reports them.
		DataMap record = run("OrderStatusXml", row("OrderId", 1)).get(0);
		assertEquals("ews", record.get("User"));
		assertEquals("ews-sample", record.get("Trace"));
	}

	@Test
	public void soapCallSendsTheActionAndTheMappedHeader() {
		DataMap record = run("SoapOrder", row("OrderId", 42, "TraceId", "t-1")).get(0);
		assertEquals("urn:example:getOrder", record.get("SoapAction"));
		// SoapOrder uses SOAP 1.1 and SoapOrder12 uses SOAP 1.2, as the service reports the
		// version it received.
		assertEquals("1.1", record.get("SoapVersion"));
		assertEquals("t-1", record.get("HeaderTraceId"));
		assertEquals(42, record.get("OrderId"));
		assertEquals("web", record.get("Channel"));

		DataMap soap12 = run("SoapOrder12", row("OrderId", 43)).get(0);
		assertEquals("1.2", soap12.get("SoapVersion"));
		assertEquals(43, soap12.get("OrderId"));
	}

	@Test
	public void theSoapTimeoutEndsASlowCall() throws Exception {
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Holds each exchange for 4000 ms and then closes it without any answer.
		slow.createContext("/", exchange -> {
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that sleep cleared.
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		// A cached pool gives each exchange its own thread, so one sleeping handler does not block
		// another.
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.start();
		ExternalWSRuntimeProvider runtime = module.getBean(ExternalWSRuntimeProvider.class);
		WebServiceInvokerDefinition definition = definition("SoapOrder");
		definition.setName("SlowSoap");
		// A timeout of 1 is expected to end the call long before the handler's 4000 ms sleep.
		definition.setTimeout(1);
		definition.setLocationURI("http://127.0.0.1:" + slow.getAddress().getPort() + "/soap");
		runtime.register(definition);
		try {
			assertFailure(run("SlowSoap", row("OrderId", 1)), "Read timed out");
		} finally {
			// Runs even when the assertion fails, so no later test sees SlowSoap or the slow
			// server.
			runtime.unregister("SlowSoap");
			slow.stop(0);
		}
	}

	@Test
	public void wsSecurityUsernameTokenReachesTheService() {
		// The service reports the user of the username token that the SoapOrder definition
		// carries.
		assertEquals("ews", run("SoapOrder", row("OrderId", 1)).get(0).get("User"));
	}

	@Test
	public void aFailingCallWritesTheRecordWithItsStatus() throws Exception {
		ExternalWSRuntimeProvider runtime = module.getBean(ExternalWSRuntimeProvider.class);
		WebServiceInvokerDefinition notFound = definition("OrderLookup");
		notFound.setName("NotFound");
		// Rewrites the path so the service answers with status 404.
		notFound.setLocationURI(notFound.getLocationURI().replace("/orders/", "/status/404/"));
		runtime.register(notFound);
		WebServiceInvokerDefinition unreachable = definition("OrderLookup");
		unreachable.setName("Unreachable");
		// Nothing is expected to listen on port 1, so the call should be refused.
		unreachable.setLocationURI("http://127.0.0.1:1/rest/orders/{orderId}");
		runtime.register(unreachable);

		assertFailure(run("NotFound", row("OrderId", 1)), "404");
		// A row without OrderId leaves the required path value unset.
		assertFailure(run("OrderLookup", row("Query", "x")), "Required field is not provided: orderId");
		assertFailure(run("Unreachable", row("OrderId", 1)), "Connection refused");
		runtime.unregister("NotFound");
		runtime.unregister("Unreachable");
	}

	/**
	 * A failure still writes exactly one record for the row, with Status F, the exception name as
	 * code, and a description that contains the given text.
	 */
	private static void assertFailure(List<DataMap> records, String description) {
		assertEquals(1, records.size());
		assertEquals("F", records.get(0).get("Status"));
		assertEquals("WebServiceInvocationException", records.get(0).get("Status.Code"));
		String actual = (String) records.get(0).get("Status.Description");
		assertTrue(actual, actual.contains(description));
	}

	@Test
	public void aRestDefinitionWithWsSecurityIsRefused() throws Exception {
		WebServiceInvokerDefinition definition = definition("OrderLookup");
		// A WS-Security setting on a REST definition makes create throw, with the reason in the
		// cause.
		definition.setSecurity(new WSSecurityDefinition());
		try {
			module.getBean("webServiceInvokerFactory", WebServiceInvokerFactory.class).create(definition);
			fail("REST takes basic authentication or none");
		} catch (ExternalWSRuntimeException e) {
			assertEquals("Unsupported security type for REST web service: WSSecurity", e.getCause().getMessage());
		}
	}

	@Test
	public void previewConvertsTheRowsAndAddsTheInputValues() throws Exception {
		ExternalWSPreview preview = new ExternalWSPreview();
		preview.setDefinition(definition("OrderCreate"));
		Map<String, Object> input = new HashMap<>();
		input.put("OrderId", 42L);
		input.put("Total", 12);
		input.put("DeliveryDate", "2019-10-10T00:00:00Z");
		input.put("DeliveryTime", "06:23:56.123");
		input.put("PlacedAt", "2019-10-10T06:23:56-05:00");
		input.put("Note", "kept");
		preview.setInputData(Arrays.asList(input));
		ExternalWSRuntimeProvider runtime = module.getBean(ExternalWSRuntimeProvider.class);

		Map<String, Object> row = runtime.preview(preview, stageInterface("OrderCreate")).get(0);
		// Each value is converted to its schema type: the long 42 comes back as an int, and 12 as
		// the double 12.0.
		assertEquals(42, row.get("OrderId"));
		assertEquals(12.0, row.get("Total"));
		assertEquals("2019-10-10", row.get("DeliveryDate"));
		// The time keeps whole seconds, so the .123 milliseconds are dropped.
		assertEquals("06:23:56", row.get("DeliveryTime"));
		// Compared as instants, since the text may come back with another offset.
		assertEquals(new org.joda.time.DateTime("2019-10-10T06:23:56-05:00").getMillis(),
				new org.joda.time.DateTime((String) row.get("PlacedAt")).getMillis());
		// Note is not in the schema and passes through unchanged.
		assertEquals("kept", row.get("Note"));

		// Text outside the ISO format makes preview throw IllegalArgumentException.
		input.put("PlacedAt", "10/10/2019 06:23:56 PM");
		try {
			runtime.preview(preview, stageInterface("OrderCreate"));
			fail("A bad datetime is refused");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("Invalid DateTime string"));
		}

		// A decimal for a bigdecimal field keeps its digits
		StageInterface xml = stageInterface("OrderStatusXml");
		// Field 1 of this interface is expected to be Tags; its type becomes a list of bigdecimal
		// before the preview runs.
		xml.getInputPorts().get(0).getSchema().getFields().get(1).setType(new ListFieldType(null, new ConcreteFieldType("bigdecimal")));
		preview.setDefinition(definition("OrderStatusXml"));
		preview.setInputData(Arrays.asList(Collections.singletonMap("Tags", Arrays.asList(0.1))));
		assertEquals(Arrays.asList("0.1"), runtime.preview(preview, xml).get(0).get("Tags"));
	}

	@Test
	public void debugLoggingSwitchedThroughJmxWritesTheRequestAndTheResponse() throws Exception {
		// The invocation manager's JMX name; its Enabled attribute switches debug logging on and
		// off.
		ObjectName manager = new ObjectName("com.pb.spectrum.platform.externalws:manager=WebServiceInvocationManager");
		File logs = new File("../app/repository/logs");
		FilenameFilter orderCreate = (dir, name) -> name.startsWith("OrderCreate-") && name.endsWith(".ewsdebug");
		logs.mkdirs();
		// Old OrderCreate debug files are deleted first, so exactly one new file can be counted;
		// mkdirs before it keeps listFiles from giving null.
		Arrays.stream(logs.listFiles(orderCreate)).forEach(File::delete);
		ManagementFactory.getPlatformMBeanServer().setAttribute(manager, new Attribute("Enabled", true));
		try {
			run("OrderCreate", row("OrderId", 5));
		} finally {
			// Switched off in finally, so later tests write no debug files.
			ManagementFactory.getPlatformMBeanServer().setAttribute(manager, new Attribute("Enabled", false));
		}
		File[] files = logs.listFiles(orderCreate);
		assertEquals(1, files.length);
		JsonNode info = JSON.readTree(files[0]);
		// requestDocument holds the sent JSON as text, with the OrderId of 5 under order.id;
		// responseDocument holds the service's answer.
		assertEquals(5, JSON.readTree(info.get("requestDocument").asText()).get("order").get("id").asInt());
		assertEquals("POST", JSON.readTree(info.get("responseDocument").asText()).get("method").asText());
		assertEquals("OrderCreate", info.get("definition").get("name").asText());
	}
}
