package com.pb.spectrum.platform.stages.externalws.runtime.invoker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.FieldType;
import com.g1.dcg.stage.metadata.ListFieldType;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.SchemaFieldType;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.RestWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.api.runtime.StageInterfaceFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.marshal.MapperMarshaller;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.marshal.DataNodeParserMarshaller;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Implementation of the StageInterfaceFactory
 *
 */
public class StageInterfaceFactoryImpl implements StageInterfaceFactory {
    // Constants
    public static final String BUILDERS = "builders";
    public static final String FIELD_NAME = "fieldName";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String REQUEST_SCHEMA = "Request";
    public static final String RESPONSE_SCHEMA = "Response";
    public static final String INPUT_PORT = "input_port";
    public static final String OUTPUT_PORT = "output_port";
    public static final String BUILDER_TYPE = "@builderType";
    public static final String DATAMAP_OBJECT = "datamapObject";
    public static final String STATUS = "Status";
    public static final String STATUS_CODE = "Status.Code";
    public static final String STATUS_DESCRIPTION = "Status.Description";
    private MapperMarshaller mapperMarshaller;
    private DataNodeParserMarshaller dataNodeParserMarshaller;
    // Jackson object mapper used to read the marshalled parsers and mappers
    private ObjectMapper objectMapper;
    // Map of primitive type names to the field type builders for them
    private Map<String, FieldTypeBuilder> builders = new HashMap<>();

    /**
     * All three collaborators are injected, and create() assumes they are set. The marshallers and
     * objectMapper are dereferenced only when inputParsers or outputMapper is non-null.
     */
    public void setMapperMarshaller(MapperMarshaller mapperMarshaller) {
        this.mapperMarshaller = mapperMarshaller;
    }

    public void setDataNodeParserMarshaller(DataNodeParserMarshaller dataNodeParserMarshaller) {
        this.dataNodeParserMarshaller = dataNodeParserMarshaller;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Keys are matched exactly and case-sensitively. Date, DateTime and Time have no ListOf
     * builders, so a type such as "ListOfDate" is rejected as unsupported.
     */
    public StageInterfaceFactoryImpl() {
        builders.put("String", new PrimitiveFieldTypeBuilder("string"));
        builders.put("Integer", new PrimitiveFieldTypeBuilder("integer"));
        builders.put("Long", new PrimitiveFieldTypeBuilder("long"));
        builders.put("Float", new PrimitiveFieldTypeBuilder("float"));
        builders.put("Double", new PrimitiveFieldTypeBuilder("double"));
        builders.put("Boolean", new PrimitiveFieldTypeBuilder("boolean"));

        // Each primitive has an identical list builder using <Primitive>
        builders.put("ListOfString", new PrimitiveListFieldTypeBuilder("string"));
        builders.put("ListOfInteger", new PrimitiveListFieldTypeBuilder("integer"));
        builders.put("ListOfLong", new PrimitiveListFieldTypeBuilder("long"));
        builders.put("ListOfFloat", new PrimitiveListFieldTypeBuilder("float"));
        builders.put("ListOfDouble", new PrimitiveListFieldTypeBuilder("double"));
        builders.put("ListOfBoolean", new PrimitiveListFieldTypeBuilder("boolean"));

        builders.put("DateTime", new PrimitiveFieldTypeBuilder("datetime"));
        builders.put("Date", new PrimitiveFieldTypeBuilder("date"));
        builders.put("Time", new PrimitiveFieldTypeBuilder("time"));
    }

    @Override
    public StageInterface create(WebServiceInvokerDefinition definition, List<DataNodeParser<DataMap>> inputParsers, Mapper<List<DataMap>> outputMapper) throws ExternalWSRuntimeException {
        try {
            // Input Schema:
            Schema inputSchema = new Schema(REQUEST_SCHEMA);
            List<Field> pathFields = new ArrayList<>();
            
            // Check if this is a REST web service and, if so, process any/all path fields to fill them in exposed path fields will be added to the input
            // schema
            if (definition instanceof RestWebServiceInvokerDefinition) {
                RestWebServiceInvokerDefinition restDefinition = (RestWebServiceInvokerDefinition) definition;
                // Process the path parameters
                if (restDefinition.getPathParameters() != null) {
                    // Only exposed path and query parameters become input fields. Each is typed
                    // from its declared data type and named by its input name.
                    restDefinition.getPathParameters().stream().filter(pathField -> pathField.isExposed()).forEach(pathField -> {
                            pathFields.add(new Field(pathField.getInputName(), new ConcreteFieldType(pathField.getDataType())));
                        });
                }
                // Process the query parameters
                if (restDefinition.getQueryParameters() != null) {
                    restDefinition.getQueryParameters().stream().filter(pathField -> pathField.isExposed()).forEach(pathField -> {
                            pathFields.add(new Field(pathField.getInputName(), new ConcreteFieldType(pathField.getDataType())));
                        });
                }
            }

            pathFields.forEach(field -> inputSchema.addField(field));
            // Process any existing input parsers (input fields from other stages)
            if (inputParsers != null) {
                for (DataNodeParser<DataMap> parser : inputParsers) {
                    StringWriter writer = new StringWriter();
                    dataNodeParserMarshaller.marshal(parser, writer);
                    String inputParserString = writer.toString();
                    
                    JsonNode inputJson = objectMapper.readTree(inputParserString);
                    // Each parser's fields are built on a copy of the exposed path and query
                    // fields. A parser field with the same name as one of those must have an
                    // equivalent type, or createFields throws. A field already in the schema is
                    // not added again.
                    List<Field> inputFields = createFields((ObjectNode) inputJson, pathFields);
                    inputFields.stream().filter(field -> !inputSchema.hasField(field.getName())).forEach(field -> inputSchema.addField(field)); // Add each field
                }
            }

            // Output Schema
            Schema outputSchema = new Schema(RESPONSE_SCHEMA);

            // Each mapper may have multiple nodes so we process all the nodes into a single schema.
            if(outputMapper != null) {
                Writer writer = new StringWriter();
                mapperMarshaller.marshal(outputMapper, writer);
                String outputMapperString = writer.toString();
                
                JsonNode outputJson = objectMapper.readTree(outputMapperString);
                // A single SPECTRUM_ROOT object builder is unwrapped, so its children become
                // top-level output fields instead of one nested schema field.
                ObjectNode outputNode = checkForDataMapList((ObjectNode) outputJson); // If the root is a DataMapList, we just want the contents of the list
                List<Field> outputFields = createFields(outputNode);
                outputFields.forEach(field -> outputSchema.addField(field)); // Add each field
            }

            // Finish the Output EWS Response schema
            if (definition.isIncludePayload()) {
                // Add the payload as a field, just pass it through
                Field payloadField = new Field(definition.getPayloadFieldName(), new ConcreteFieldType());
                // The payload field is added before the status checks. A payload field named
                // Status, Status.Code or Status.Description therefore suppresses that default
                // field.
                outputSchema.addField(payloadField);
            }
            // If status isn't already defined, handle it.
            if (!outputSchema.hasField(STATUS)) {
                // Status
                Field field = new Field(STATUS);
                field.setType(new ConcreteFieldType());
                outputSchema.addField(field);
            }
            if (!outputSchema.hasField(STATUS_CODE)) {
                // Status code
                Field field = new Field(STATUS_CODE);
                field.setType(new ConcreteFieldType());
                outputSchema.addField(field);
            }
            if (!outputSchema.hasField(STATUS_DESCRIPTION)) {
                // Status description
                Field field = new Field(STATUS_DESCRIPTION);
                field.setType(new ConcreteFieldType());
                outputSchema.addField(field);
            }

            // Create the stage interface and add the schemas.
            StageInterface stageInterface = new StageInterface();
            stageInterface.setName(definition.getName()); // Schema name will be same as stage name
            Port inputPort = new Port(INPUT_PORT);
            stageInterface.addInputPort(inputPort);
            inputPort.setSchema(inputSchema);

            Port outputPort = new Port(OUTPUT_PORT);
            stageInterface.addOutputPort(outputPort);
            outputPort.setSchema(outputSchema);

            return stageInterface;
        } catch (IOException e) {
            // An IOException from marshalling or from reading the JSON tree is reported under one
            // message key.
            throw new ExternalWSRuntimeException(e, "pb.external.webservices.server.unableToUnmarshalJson");
        }
    }

    /**
     * Checks the root node for a schema builder
     *
     * @param objectNode The root ObjectNode
     * @return The returned root ObjectNode will be the first builder if it is a root like "SPECTRUM_ROOT"
     */
    // If the root node is SPECTRUM_ROOT and the builder is a @builderType="datamapObject" then we just want the first builder object
    private ObjectNode checkForDataMapList(ObjectNode objectNode) {
        // The unwrap applies only when there is exactly one root builder. That builder must carry
        // both @builderType and fieldName, otherwise get() returns null and asText() throws.
        ArrayNode rootBuilders = objectNode.withArray(BUILDERS);
        if (rootBuilders.size() == 1) {
            // Only check if it's a single builder
            ObjectNode rootObjectBuilder = (ObjectNode) rootBuilders.get(0);
            String builderType = rootObjectBuilder.get(BUILDER_TYPE).asText();
            String rootFieldName = rootObjectBuilder.get(FIELD_NAME).asText();

            // Check that it is a root datamapObject node
            if ("SPECTRUM_ROOT".equals(rootFieldName) && DATAMAP_OBJECT.equals(builderType)) {
                return rootObjectBuilder;
            }
        }
        return objectNode;
    }

    private ArrayList<Field> createFields(ObjectNode objectNode) throws ExternalWSRuntimeException {
        return createFields(objectNode, null);
    }

    private ArrayList<Field> createFields(ObjectNode objectNode, List<Field> existingFields) throws ExternalWSRuntimeException {
        // Jackson's withArray adds an empty builders array when the property is missing. A node
        // without builders then yields only the copy of existingFields.
        ArrayNode builders = objectNode.withArray(StageInterfaceFactoryImpl.BUILDERS);
        if (builders == null) {
            return new ArrayList<>();
        }
        // The caller's list is copied, never modified.
        ArrayList<Field> fields = existingFields != null ? new ArrayList<>(existingFields) : new ArrayList<>();
        // Field names in existingFields must be unique, because Collectors.toMap throws
        // IllegalStateException on a repeated key.
        Map<String, FieldType> existingFieldsHash = fields.stream().collect(Collectors.toMap(Field::getName, f -> f.getType()));
        // go through all the builders specified 
        for (JsonNode builder : builders) {
            if (!builder.isObject()) {
                throw new ExternalWSRuntimeException("Invalid node type: " + builder.getNodeType().name(), "pb.external.webservices.server.invalidNodeType",
                        Collections.singletonMap("type", builder.getNodeType().name()));
            }
            // The first occurrence of a name wins. A later builder with the same name and an
            // equivalent type is dropped, and one with a different type throws multipleFieldTypes.
            Field field = createField((ObjectNode) builder);
            if (!existingFieldsHash.containsKey(field.getName())) {
                fields.add(field);
                existingFieldsHash.put(field.getName(), field.getType());
            } else if (!existingFieldsHash.get(field.getName()).checkEquivalent(field.getType())) {
                throw new ExternalWSRuntimeException("Multiple field types specified for field: " + field.getName(), "pb.external.webservices.server.multipleFieldTypes",
                        Collections.singletonMap("name", field.getName()));
            }
        }
        return fields;
    }

    /**
     * Creates a Field object from an ObjectNode Field type nodes are handled by delegating to {@link #createFieldType(ObjectNode, String)}
     *
     * @param objectNode ObjectNode to parse field from
     * @return Field
     * @throws ExternalWSRuntimeException If the field type cannot be created
     */
    private Field createField(ObjectNode objectNode) throws ExternalWSRuntimeException {
        // Both fieldName and @builderType must be present, otherwise get() returns null and
        // asText() throws.
        Field field = new Field(objectNode.get(FIELD_NAME).asText());
        String type = objectNode.get(BUILDER_TYPE).asText();
        FieldType fieldType = createFieldType(objectNode, type);
        field.setType(fieldType);
        return field;
    }

    /**
     * Creates a FieldType from an ObjectNode and a type. The work is delegated based off the type of field. Types that are not handled will throw a
     * ExternalWSRuntimeException
     *
     * @param objectNode ObjectNode to parse field type from
     * @param type Field type
     * @return FieldType based on type
     * @throws ExternalWSRuntimeException If an unknown field type is specified
     */
    private FieldType createFieldType(ObjectNode objectNode, String type) throws ExternalWSRuntimeException {
        FieldType result;
        switch (type) {
            // Primitives and primitive lists share one path. Whether the result is a list comes
            // from the "type" value (e.g. "ListOfLong"), not from the builder type.
            case "datamapPrimitive":
            case "datamapPrimitiveList":
                // Prim or primlist
                result = createPrimitiveFieldType(objectNode);
                break;
            case DATAMAP_OBJECT:
                result = createSchemaType(objectNode);
                break;
            case "datamapObjectList":
                result = createObjectListFieldType(objectNode);
                break;

            default:
                throw new ExternalWSRuntimeException("Invalid field type: " + type, "pb.external.webservices.server.invalidFieldType", Collections.singletonMap("type", type));
        }
        return result;
    }

    /**
     * Creates FieldType based on the returned FieldTypeBuilder in the builders map
     *
     * @param objectNode ObjectNode to parse FieldType from
     * @return FieldType
     * @throws ExternalWSRuntimeException If the primitive type is not supported
     */
    private FieldType createPrimitiveFieldType(ObjectNode objectNode) throws ExternalWSRuntimeException {
        // The type name selects a registered builder, e.g. "Integer" gives a concrete "integer"
        // type and "ListOfInteger" gives a list of "integer".
        String typeName = objectNode.get(StageInterfaceFactoryImpl.TYPE).asText();
        FieldTypeBuilder builder = builders.get(typeName);
        if (builder == null) {
            throw new ExternalWSRuntimeException("Unsupported field type for primitive: " + typeName, "pb.external.webservices.server.unsupportedFieldType",
                    Collections.singletonMap("type", typeName));
        }
        return builder.build(objectNode);
    }

    /**
     * Creates a ListFieldType of an object type.
     *
     * @param objectNode ObjectNode to parse FieldType from
     * @return FieldType (ListFieldType of an object type)
     * @throws ExternalWSRuntimeException If the node has no usable builder(s)
     */
    private ListFieldType createObjectListFieldType(ObjectNode objectNode) throws ExternalWSRuntimeException {
        // A single "builder" child takes precedence over a "builders" array.
        JsonNode jsonNode = objectNode.get("builder");
        if (jsonNode != null) {
            // The item is always built as an object schema, whatever @builderType the child
            // declares.
            FieldType fieldType = createFieldType((ObjectNode) jsonNode, DATAMAP_OBJECT);
            return new ListFieldType(null, fieldType);
        }
        // Check for a list of builders, only the first one is used:
        jsonNode = objectNode.get(BUILDERS);
        if (jsonNode != null) {
            if (!jsonNode.isArray()) {
                throw new ExternalWSRuntimeException("Invalid builders node: " + jsonNode.getNodeType(), "pb.external.webservices.server.invalidNodeType",
                        Collections.singletonMap("type", jsonNode.getNodeType()));
            }
            ArrayNode buildersNode = (ArrayNode) jsonNode;
            // Only element 0 is used, so the array must be non-empty. Other element types are
            // ignored.
            FieldType fieldType = createFieldType((ObjectNode) buildersNode.get(0), DATAMAP_OBJECT);
            // TODO - Handle situations where the list has more than one type
            return new ListFieldType(null, fieldType);
        }
        throw new ExternalWSRuntimeException("List node must contain builder(s) for creating list items: " + objectNode, "pb.external.webservices.server.noBuilders");
    }

    /**
     * Creates a SchemaFieldType of an object type
     *
     * @param objectNode ObjectNode to parse the schema from
     * @return SchemaFieldType holding the fields of the object
     * @throws ExternalWSRuntimeException If a field cannot be created
     */
    // Parsing is delegated down to the createFields method to get an ArrayList of fields from the objectNode
    private SchemaFieldType createSchemaType(ObjectNode objectNode) throws ExternalWSRuntimeException {
        // The nested schema is named after the field. Its fields are built without a seed list, so
        // path and query fields never appear inside nested objects.
        String fieldName = objectNode.get(StageInterfaceFactoryImpl.FIELD_NAME).asText();
        ArrayList<Field> fields = createFields(objectNode);
        return new SchemaFieldType(fieldName, fields);
    }

    /**
     * FieldTypeBuilder abstract base class. Provides a build method to build a FieldType given an ObjectNode
     */
    public static abstract class FieldTypeBuilder {

        protected String type;

        public FieldTypeBuilder(String type) {
            this.type = type;
        }

        /**
         * Method that will build the FieldType based on the provided ObjectNode
         *
         * @param objectNode Object to build the FieldType from
         * @return FieldType for this Object
         * @throws ExternalWSRuntimeException Issue creating the FieldType
         */
        abstract FieldType build(ObjectNode objectNode) throws ExternalWSRuntimeException;
    }

    /**
     * Creates ConcreteFieldType based off the type of primitive.
     */
    public static class PrimitiveFieldTypeBuilder extends FieldTypeBuilder {

        public PrimitiveFieldTypeBuilder(String type) {
            super(type);
        }

        /*
         * Builds the primitive field type specified during creation.
         * Interesting to note the implementation ignores the objectNode, just builds a new ConcreteFieldType from the specified Spectrum type.
         */
        @Override
        FieldType build(ObjectNode objectNode) throws ExternalWSRuntimeException {
            // A new ConcreteFieldType is returned on each call, so schemas never share a type
            // instance.
            return new ConcreteFieldType(type);
        }
    }

    /**
     * Builds a List of the specified primitive type
     */
    public static class PrimitiveListFieldTypeBuilder extends FieldTypeBuilder {

        public PrimitiveListFieldTypeBuilder(String type) {
            super(type);
        }

        /*
         * Builds the list field type for the primitive
         * Interesting to note the implementation ignores the objectNode, just builds a new ConcreteFieldType from the specified Spectrum type.
        */
        @Override
        FieldType build(ObjectNode objectNode) throws ExternalWSRuntimeException {
            FieldType fieldType = new ConcreteFieldType(type);
            return new ListFieldType(null, fieldType);
        }
    }
}
