/*
 * Drives sample invoker definitions through the same factories the runtime uses. Response
 * documents, either JSON trees or namespace-aware DOM sources, go through a definition's response
 * parser and an OutputMapperFactoryImpl mapper to become records. Records go the other way through
 * an InputParserFactoryImpl parser and the request mapper to become request documents.
 * StageInterfaceFactoryImpl derives the input and output port schemas from a definition.
 * Definitions come from JSON files or from inline JSON, and each test builds its own factories, so
 * the tests share only the ObjectMapper.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.ListFieldType;
import com.g1.dcg.stage.metadata.SchemaFieldType;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.platform.stages.externalws.api.RestWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.marshal.MapperMarshaller;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.marshal.DataNodeParserMarshaller;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.StageInterfaceFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Request and response documents through the parsers and mappers that the invoker factories build
 * from the sample definitions.
 */
public class RequestResponseMappingTest {
	/**
	 * Reads definitions and response trees, and is handed to both marshallers and the stage
	 * interface factory. It is safe to share across tests because no test reconfigures it.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Resolves stubs/definitions/NAME.json against the basedir system property, or against the
	 * working directory when that property is unset.
	 */
	private static RestWebServiceInvokerDefinition definition(String name) throws Exception {
		return (RestWebServiceInvokerDefinition) JSON.readValue(new File(System.getProperty("basedir", "."), "stubs/definitions/" + name + ".json"),
				RestWebServiceInvokerDefinition.class);
	}

	/**
	 * The response parser does two jobs: it parses the raw document into a data node, and it gives
	 * the factory the structure that the mapper needs. The mapper then turns the node into zero or
	 * more records; an absent list gives an empty list, as anObjectListAloneGivesOneRecordPerItem
	 * shows.
	 */
	private static List<DataMap> records(RestWebServiceInvokerDefinition definition, Object document) throws Exception {
		Mapper<List<DataMap>> outputMapper = new OutputMapperFactoryImpl().create(definition.getResponseParser());
		return outputMapper.map(definition.getResponseParser().parse(document));
	}

	/**
	 * This is the reverse path. The parser is built from the mapper's own builders, so the record
	 * is read with the same field names the mapper renders. The result is a JsonNode for a JSON
	 * mapper and a DOMSource for an XML mapper, as the tests' casts and comparisons show.
	 */
	private static Object request(Mapper requestMapper, DataMap record) throws Exception {
		DataNodeParser<DataMap> inputParser = new InputParserFactoryImpl().create(requestMapper);
		return requestMapper.map(inputParser.parse(record));
	}

	/**
	 * Namespace awareness is needed because without it DOM leaves getNamespaceURI and getLocalName
	 * null on parsed elements. The text is encoded as UTF-8 bytes, so the parser decodes it with a
	 * known charset.
	 */
	private static DOMSource xml(String text) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return new DOMSource(factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
	}

	/**
	 * Builds an insertion-ordered map from alternating names and values; for example, map("Sku",
	 * "A", "Qty", 1) gives {Sku=A, Qty=1}. An odd argument count throws
	 * ArrayIndexOutOfBoundsException at i + 1, and a name that is not a String throws
	 * ClassCastException.
	 */
	private static Map<String, Object> map(Object... namesAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			map.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * Every collaborator gets the shared ObjectMapper before create is called. The factory then
	 * derives the ports from the definition, the given input parsers (null is accepted, as the
	 * first test shows) and a fresh output mapper.
	 */
	private static StageInterface stageInterface(RestWebServiceInvokerDefinition definition, List<DataNodeParser<DataMap>> inputParsers) throws Exception {
		StageInterfaceFactoryImpl stageInterfaceFactory = new StageInterfaceFactoryImpl();
		MapperMarshaller mapperMarshaller = new MapperMarshaller();
		mapperMarshaller.setObjectMapper(JSON);
		stageInterfaceFactory.setMapperMarshaller(mapperMarshaller);
		DataNodeParserMarshaller dataNodeParserMarshaller = new DataNodeParserMarshaller();
		dataNodeParserMarshaller.setObjectMapper(JSON);
		stageInterfaceFactory.setDataNodeParserMarshaller(dataNodeParserMarshaller);
		stageInterfaceFactory.setObjectMapper(JSON);
		return stageInterfaceFactory.create(definition, inputParsers, new OutputMapperFactoryImpl().create(definition.getResponseParser()));
	}

	/**
	 * Flattens a schema into one comparable string of Name:type pairs, such as "OrderId:integer
	 * Total:double". A field with a null type would throw NullPointerException here.
	 */
	private static String fields(List<Field> fields) {
		return fields.stream().map(field -> field.getName() + ":" + field.getType().getName()).collect(Collectors.joining(" "));
	}

	/**
	 * Nested response values become flat output fields. Lists are named by their element type,
	 * such as list<Item> or list<string>. Both output schemas checked in this class end with
	 * Status, Status.Code and Status.Description, none of which appear in the response shown.
	 */
	@Test
	public void responseParserGivesTheOutputFieldsAndTypedRecords() throws Exception {
		RestWebServiceInvokerDefinition definition = definition("OrderCreate");
		StageInterface stageInterface = stageInterface(definition, null);
		assertEquals("Method:string OrderId:integer Channel:string CustomerName:string Items:list<Item> Tags:list<string> Total:double "
				+ "DeliveryDate:date DeliveryTime:time PlacedAt:datetime Status:string Status.Code:string Status.Description:string",
				fields(stageInterface.getOutputPorts().get(0).getSchema().getFields()));
		// Without input parsers the exposed path and query parameters are still input fields
		assertEquals("OrderId:string Query:string Language:string", fields(stageInterface(definition("OrderLookup"), null).getInputPorts().get(0).getSchema().getFields()));

		// The id arrives as the string "7" but is asserted below as the Integer 7. This shows that
		// values are converted to the field types of the definition rather than kept as JSON text.
		JsonNode response = JSON.readTree("{\"method\":\"POST\",\"body\":{\"order\":{\"id\":\"7\",\"total\":1.5,\"customer\":{\"name\":\"Ann\"},"
				+ "\"items\":[{\"sku\":\"A\",\"qty\":1},{\"sku\":\"B\",\"qty\":2}],\"tags\":[\"x\",\"y\"],"
				+ "\"deliveryDate\":\"2019-10-10\",\"deliveryTime\":\"06:23:56\",\"placedAt\":\"2019-10-10T06:23:56Z\"}}}");
		DataMap record = records(definition, response).get(0);
		assertEquals(7, record.get("OrderId"));
		assertEquals(1.5, record.get("Total"));
		assertEquals("Ann", record.get("CustomerName"));
		// List items become plain maps with renamed keys. The comparison goes element by element
		// through Map equality, which ignores key order.
		assertEquals(Arrays.asList(map("Sku", "A", "Qty", 1), map("Sku", "B", "Qty", 2)), record.get("Items"));
		assertEquals(Arrays.asList("x", "y"), record.get("Tags"));
		assertEquals("2019-10-10", record.get("DeliveryDate").toString());
		assertEquals("06:23:56", record.get("DeliveryTime").toString());
		// The text ends in Z, so the expected millisecond count is the placedAt instant read as
		// UTC.
		assertEquals(1570688636000L, ((DateTime) record.get("PlacedAt")).getTimeInMilliSeconds());
	}

	/**
	 * The list builders here hold two object element types. On the request side, only the first
	 * element type's fields (Sku) appear in the Items element schema. On the response side, the
	 * non-exposed objects Line and Note each become one field typed by its own name. The list
	 * without a fieldMap and the builder with null builders add no field.
	 */
	@Test
	public void theElementTypesOfAListStandSideBySide() throws Exception {
		// The inline JSON is written with single quotes for readability, and replace turns them
		// into double quotes. This works only while no name or value contains an apostrophe.
		RestWebServiceInvokerDefinition definition = JSON.readValue(("{'webServiceType':'REST','requestMapper':{'@type':'json','builders':["
				+ "{'@builderType':'jsonObject','fieldName':'items','type':'ListOfObject','fieldMap':{'fieldName':'Items','exposed':true},'builders':["
				+ "{'@builderType':'jsonObject','fieldName':'item','type':'Object','fieldMap':{'fieldName':'Item','exposed':true},'builders':["
				+ "{'@builderType':'jsonPrimitive','fieldName':'sku','type':'String','fieldMap':{'fieldName':'Sku','exposed':true}}]},"
				+ "{'@builderType':'jsonObject','fieldName':'note','type':'Object','fieldMap':{'fieldName':'Note','exposed':true},'builders':["
				+ "{'@builderType':'jsonPrimitive','fieldName':'text','type':'String','fieldMap':{'fieldName':'Text','exposed':true}}]}]}]},"
				+ "'responseParser':{'@type':'json','builders':[{'@builderType':'json','fieldName':'order','type':'Object','builders':["
				+ "{'@builderType':'json','fieldName':'id','type':'Integer','fieldMap':{'fieldName':'OrderId','exposed':true}},"
				+ "{'@builderType':'json','fieldName':'lines','type':'ListOfObject','builders':["
				+ "{'@builderType':'json','fieldName':'line','type':'Object','fieldMap':{'fieldName':'Line','exposed':false},'builders':["
				+ "{'@builderType':'json','fieldName':'sku','type':'String','fieldMap':{'fieldName':'Sku','exposed':true}}]},"
				+ "{'@builderType':'json','fieldName':'note','type':'Object','fieldMap':{'fieldName':'Note','exposed':false},'builders':["
				+ "{'@builderType':'json','fieldName':'text','type':'String','fieldMap':{'fieldName':'Text','exposed':true}}]},"
				+ "{'@builderType':'json','fieldName':'blank','type':'Object','builders':null}]}]}]}}").replace('\'', '"'), RestWebServiceInvokerDefinition.class);
		// Passing a parser built from the request mapper is what gives the input port its fields;
		// a null list would leave only exposed path and query parameters, as in the first test.
		StageInterface stageInterface = stageInterface(definition, Collections.singletonList(new InputParserFactoryImpl().create(definition.getRequestMapper())));
		// Index 0 relies on Items being the first field that the factory emits.
		Field items = stageInterface.getInputPorts().get(0).getSchema().getFields().get(0);
		// Both casts hold only while Items is a list whose elements are a nested schema; any other
		// shape throws ClassCastException.
		assertEquals("Sku:string", fields(((SchemaFieldType) ((ListFieldType) items.getType()).getFieldType()).getFields()));
		assertEquals("OrderId:integer Line:Line Note:Note Status:string Status.Code:string Status.Description:string",
				fields(stageInterface.getOutputPorts().get(0).getSchema().getFields()));
	}

	/**
	 * OrderLookup maps only the query list, so each entry becomes its own record and path is
	 * ignored. The entry without a value gives a record with no Value key rather than a null one.
	 */
	@Test
	public void anObjectListAloneGivesOneRecordPerItem() throws Exception {
		JsonNode response = JSON.readTree("{\"path\":\"/x\",\"query\":[{\"name\":\"a\",\"value\":\"1\"},{\"name\":\"b\"}]}");
		assertEquals(Arrays.asList(map("Name", "a", "Value", "1"), map("Name", "b")), records(definition("OrderLookup"), response));
		// No list, no record
		assertEquals(Collections.emptyList(), records(definition("OrderLookup"), JSON.readTree("{\"path\":\"/x\"}")));
	}

	/**
	 * The tag path crosses both statusRequest elements, so Tags gathers a and b from the first and
	 * c from the second, in document order.
	 */
	@Test
	public void aPathFansOutOverRepeatedElements() throws Exception {
		DOMSource response = xml("<echo><method>POST</method><body><statusRequest><orderId>4</orderId><tag>a</tag><tag>b</tag></statusRequest>"
				+ "<statusRequest><orderId>5</orderId><tag>c</tag></statusRequest></body></echo>");
		DataMap record = records(definition("OrderStatusXml"), response).get(0);
		assertEquals(Arrays.asList("a", "b", "c"), record.get("Tags"));
		// A single value takes the first
		assertEquals(4, record.get("OrderId"));
		// User has no element in the document, and it leaves no key at all rather than a null
		// value.
		assertFalse(record.containsKey("User"));
	}

	/**
	 * OrderId goes to order.id, and Customer.Name nests as customer.name. Channel is not in the
	 * record, so channel comes from its default, web. Unmapped has no builder and is dropped.
	 * JsonNode equality ignores key order but compares node types, so 42 must come out as an int
	 * node and 12.5 as a double node.
	 */
	@Test
	public void aRecordGivesItsJsonRequestWithDefaultsAndWithoutMissingValues() throws Exception {
		DataMap record = new DataMap(map("OrderId", 42, "Customer", map("Name", "Ann"), "Items", Arrays.asList(map("Sku", "A-1", "Qty", 2)),
				"Tags", Arrays.asList("gift", "rush"), "Total", 12.5, "Unmapped", "x"));
		assertEquals(JSON.readTree("{\"order\":{\"id\":42,\"channel\":\"web\",\"customer\":{\"name\":\"Ann\"},"
				+ "\"items\":[{\"sku\":\"A-1\",\"qty\":2}],\"tags\":[\"gift\",\"rush\"],\"total\":12.5}}"),
				request(definition("OrderCreate").getRequestMapper(), record));
	}

	@Test
	public void aRecordGivesItsXmlRequestInTheBuildersNamespaces() throws Exception {
		String ns = "urn:example:orders";
		// The builders put order, item and channel in ns, and customer and name in a second
		// namespace. The entry builder gives no namespace. Channel is not exposed and defaults to
		// web.
		Mapper requestMapper = JSON.readValue(("{'@type':'xml','builders':[{'@builderType':'xmlObject','fieldName':'order','namespace':'" + ns + "','type':'Object','builders':["
				+ "{'@builderType':'xmlObject','fieldName':'customer','namespace':'urn:example:people','type':'Object','fieldMap':{'fieldName':'Customer','exposed':true},'builders':["
				+ "{'@builderType':'xmlPrimitive','fieldName':'name','namespace':'urn:example:people','type':'String','fieldMap':{'fieldName':'Name','exposed':true}}]},"
				+ "{'@builderType':'xmlObject','fieldName':'item','namespace':'" + ns + "','type':'ListOfObject','fieldMap':{'fieldName':'Items','exposed':true},'builders':["
				+ "{'@builderType':'xmlObject','fieldName':'entry','type':'Object','fieldMap':{'fieldName':'Item','exposed':true},'builders':["
				+ "{'@builderType':'xmlPrimitive','fieldName':'sku','namespace':'" + ns + "','type':'String','fieldMap':{'fieldName':'Sku','exposed':true}}]}]},"
				+ "{'@builderType':'xmlPrimitive','fieldName':'channel','namespace':'" + ns + "','type':'String','fieldMap':{'fieldName':'Channel','exposed':false},"
				+ "'hasDefault':true,'defaultValue':'web'}]}]}").replace('\'', '"'), Mapper.class);
		// The record has no Channel, so the channel element can only get its text from the
		// default.
		DataMap record = new DataMap(map("Customer", map("Name", "Ann"), "Items", Arrays.asList(map("Sku", "A-1"), map("Sku", "B-7"))));

		// The DOMSource node is the document itself, so its first child is the root order element.
		Element order = (Element) ((DOMSource) request(requestMapper, record)).getNode().getFirstChild();
		assertEquals(ns + " order", order.getNamespaceURI() + " " + order.getLocalName());
		// Customer is the first child because elements follow builder order, and no whitespace
		// text node sits before it.
		Element customer = (Element) order.getFirstChild();
		assertEquals("urn:example:people customer Ann", customer.getNamespaceURI() + " " + customer.getLocalName() + " " + customer.getTextContent());
		// Each list entry renders as one item element in ns holding its sku text; the entry object
		// adds no element of its own.
		assertEquals("A-1 B-7", order.getElementsByTagNameNS(ns, "item").item(0).getTextContent() + " " + order.getElementsByTagNameNS(ns, "item").item(1).getTextContent());
		// The wildcard namespace matches any namespace or none, so this confirms that no entry
		// element exists anywhere under order.
		assertEquals(0, order.getElementsByTagNameNS("*", "entry").getLength());
		// Channel is the last builder, so its element is the last child, and it carries the
		// default value.
		assertEquals("web", order.getLastChild().getTextContent());
	}
}
