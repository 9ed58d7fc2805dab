/*
 * Builds the parser that reads a request out of a DataMap by walking a request mapper tree and
 * creating DataMap node builders for the fields the mapping exposes. At the top level, findChecked
 * keeps each builder that is checked (exposed, or a primitive with a default) or that has checked
 * descendants. handleBuilder then dispatches each one by primitive or object, and by single value
 * or list. Exposed nodes append a parser builder to the current list and make their own child list
 * the target for their descendants. As a side effect, visited nodes get a query path built from
 * the field names walked since the last reset; checked nodes and object lists reset it for their
 * children, so paths stay relative.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.api.runtime.InputParserFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.NodeMapper;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.AbstractPrimitiveMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.NodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.datamap.DataMapDataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.datamap.builder.DataMapDataNodeBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.datamap.builder.DataMapObjectDataNodeBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.datamap.builder.DataMapObjectListDataNodeBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.datamap.builder.DataMapPrimitiveDataNodeBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.datamap.builder.DataMapPrimitiveListDataNodeBuilder;

import java.util.ArrayList;
import java.util.List;

public class InputParserFactoryImpl implements InputParserFactory {

    public InputParserFactoryImpl() {
    }

    /**
     * Collects the top-level parser builders, each holding its nested children, into one list that
     * becomes the parser's roots. A mapper with nothing checked gives a parser over an empty list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public DataNodeParser<DataMap> create(Mapper requestMapper) throws ExternalWSRuntimeException {
        List<DataMapDataNodeBuilder> parserBuilders = new ArrayList<>();

        createBuilders(requestMapper, parserBuilders, "");

        return new DataMapDataNodeParser(parserBuilders);
    }

    /**
     * Only the top level is selected here; deeper levels are reached through the handlers' own
     * recursion. A null mapper adds nothing.
     */
    private void createBuilders(NodeMapper builder, List<DataMapDataNodeBuilder> parserBuilders, String path) {
        if (builder == null) {
            return;
        }
        //At this level find the checked mapperBuilders
        List<MapperBuilder> checkedNodes = findChecked(builder);
        
        //At this level, create the result builders
        for (MapperBuilder mapperBuilder : checkedNodes) {
            handleBuilder(mapperBuilder, path, parserBuilders);
        }
    }

    private void handleBuilder(MapperBuilder builder, String path, List<DataMapDataNodeBuilder> parserBuilders) {
        // The type decides the handler: primitives and objects differ in the parser builder they
        // create, and lists differ in how their children are nested.
        if (builder.getType().isPrimitive()) {
            if (builder.getType().isList()) {
                handlePrimitiveList(builder, path, parserBuilders);
            }
            else {
                handlePrimitive(builder, path, parserBuilders);
            }
        }
        else {
            if (builder.getType().isList()) {
                handleObjectList(builder, path, parserBuilders);
            }
            else {
                handleObject(builder, path, parserBuilders);
            }
        }
    }

    /**
     * Reassigning path and parserBuilders only changes what this node's children see, because both
     * are locals; the caller's path and list are untouched.
     */
    private void handlePrimitive(MapperBuilder builder, String path, List<DataMapDataNodeBuilder> parserBuilders) {
        if(isChecked(builder)) {
            // Example: an incoming path "order" with checked field "id" gives query path
            // "order/id"; with an empty incoming path it is just "id".
            if (path.length() > 0) {
                path += "/" + builder.getFieldMap().getFieldName();
            }
            else {
                path = builder.getFieldMap().getFieldName();
            }
        }
        
        //if the field is checked, add the parser builder
        if (isChecked(builder)) {
            // A checked but unexposed field, one that has only a default, gets a query path but no
            // parser builder.
            if (isExposed(builder)) {
                DataMapDataNodeBuilder parserBuilder = new DataMapPrimitiveDataNodeBuilder(builder.getFieldMap().getFieldName(), builder.getType());
                parserBuilders.add (parserBuilder);
                // Children are redirected into the new builder only when both sides have child
                // lists; otherwise they stay beside it in the current list.
                if (builder.getBuilders() != null && parserBuilder.getBuilders() != null) {
                    parserBuilders = parserBuilder.getBuilders();
                }
            }
            builder.setQueryPath(path);
            
            // Resetting the path makes the descendants' query paths relative to this checked node.
            path="";
        }
        
        //go to children
        if (builder.getBuilders() != null) {
            // An unchecked primitive passes the incoming path and list on unchanged, so its
            // children's paths still include the ancestors' names.
            List<MapperBuilder> mapperBuilders = builder.getBuilders();
            for (MapperBuilder mapperBuilder : mapperBuilders) {
                handleBuilder(mapperBuilder, path, parserBuilders);
            }
        }
    }

    /**
     * Follows the same path and redirect rules as handlePrimitive, except that the redirect into
     * the list builder's children depends only on the mapper having children.
     */
    private void handlePrimitiveList(MapperBuilder builder, String path, List<DataMapDataNodeBuilder> parserBuilders) {
        if(isChecked(builder)) {
            if (path.length() > 0) {
                path += "/" + builder.getFieldMap().getFieldName();
            }
            else {
                path = builder.getFieldMap().getFieldName();
            }
        }
        
        if (isChecked(builder)) {
            if (isExposed(builder)) {
                DataMapPrimitiveListDataNodeBuilder parserBuilder = new DataMapPrimitiveListDataNodeBuilder(builder.getFieldMap().getFieldName(), builder.getType());
                parserBuilders.add (parserBuilder);
                if (builder.getBuilders() != null) {
                    parserBuilders = parserBuilder.getBuilders();
                }
            }
            builder.setQueryPath(path);
            
            path="";
        }
        
        //go to children
        if (builder.getBuilders() != null) {
            List<MapperBuilder> mapperBuilders = builder.getBuilders();
            for (MapperBuilder mapperBuilder : mapperBuilders) {
                handleBuilder(mapperBuilder, path, parserBuilders);
            }
        }
    }

    /**
     * A checked object visits its children only inside the checked branch. An unchecked object
     * visits them with the path not reset and the original list, so their entries land beside it.
     */
    private void handleObject(MapperBuilder builder, String path, List<DataMapDataNodeBuilder> parserBuilders) {
        
        if(isChecked(builder)) {
            if (path.length() > 0) {
                path += "/" + builder.getFieldMap().getFieldName();
            }
            else {
                path = builder.getFieldMap().getFieldName();
            }
        }
        
        if (isChecked(builder)) {
            if (isExposed(builder)) {
                List<DataMapDataNodeBuilder> childParserBuilders = new ArrayList<>();
                DataMapDataNodeBuilder parserBuilder = new DataMapObjectDataNodeBuilder(builder.getFieldMap().getFieldName(), childParserBuilders);
                parserBuilders.add (parserBuilder);
                if (builder.getBuilders() != null) {
                    parserBuilders = parserBuilder.getBuilders();
                }
            }
            builder.setQueryPath(path);
            
            path = "";
            
            //go to children
            if (builder.getBuilders() != null) {
                List<MapperBuilder> mapperBuilders = builder.getBuilders();
                for (MapperBuilder mapperBuilder : mapperBuilders) {
                    handleBuilder(mapperBuilder, path, parserBuilders);
                }
            }
        }
        else {
            if (builder.getBuilders() != null) {
                List<MapperBuilder> mapperBuilders = builder.getBuilders();
                for (MapperBuilder mapperBuilder : mapperBuilders) {
                    handleBuilder(mapperBuilder, path, parserBuilders);
                }
            }
            // An unchecked object whose subtree holds a checked node gets an empty query path,
            // which is set only after its children are done.
            if (hasChecked(builder.getBuilders())) {
                 builder.setQueryPath("");
            }
        }
    }

    
    /**
     * Elements of an object list do not go through handleBuilder. Each direct child is treated as
     * an object element, and only the grandchildren are dispatched again.
     */
    private void handleObjectList(MapperBuilder builder, String path, List<DataMapDataNodeBuilder> parserBuilders) {
        // Both flags are read up front, and the list's own checked state later decides how each
        // element's path is formed.
        boolean listIsExposed = isExposed(builder);
        boolean listIsChecked = isChecked(builder);
        
        if(listIsChecked) {
            if (path.length() > 0) {
                path += "/" + builder.getFieldMap().getFieldName();
            }
            else {
                path = builder.getFieldMap().getFieldName();
            }
            
            if (listIsExposed) {
                List<DataMapDataNodeBuilder> childParserBuilders = new ArrayList<>();
                DataMapObjectListDataNodeBuilder parserBuilder = new DataMapObjectListDataNodeBuilder(builder.getFieldMap().getFieldName(), builder.getType(), childParserBuilders);
                parserBuilders.add (parserBuilder);
                parserBuilders = parserBuilder.getBuilders();
            }
        }
        // The query path is set even when the list is unchecked, in which case it is the incoming
        // path unchanged. The elements then start from an empty path either way.
        builder.setQueryPath(path);
        path = "";
        
        if (builder.getBuilders() != null) {
            List<MapperBuilder> mapperBuilders = builder.getBuilders();
            for (MapperBuilder mapperBuilder : mapperBuilders) {
                // Each child's own children go into its parser builder; the next child stays beside it.
                List<DataMapDataNodeBuilder> childTarget = parserBuilders;
                // A checked, exposed element becomes an object parser builder in the current
                // target list, and its own children nest inside that builder.
                if (isChecked(mapperBuilder)) {
                    if (isExposed(mapperBuilder)) {
                        List<DataMapDataNodeBuilder> childParserBuilders = new ArrayList<>();
                        DataMapDataNodeBuilder parserBuilder = new DataMapObjectDataNodeBuilder(mapperBuilder.getFieldMap().getFieldName(), childParserBuilders);
                        parserBuilders.add (parserBuilder);
                        if (parserBuilder.getBuilders() != null) {
                            childTarget = parserBuilder.getBuilders();
                        }
                    }
                    // Inside a checked list an element's path stays empty, relative to the list;
                    // otherwise it is the element's own name. For example, field "item" gives
                    // query path "item".
                    if (listIsChecked || !isChecked(mapperBuilder)) {
                        // do nothing
                    }
                    else {
                        path = appendPath(path, mapperBuilder.getFieldMap().getFieldName());
                    }
                    mapperBuilder.setQueryPath(path);
                    
                    path = "";
                }
                else if (hasChecked(mapperBuilder.getBuilders())) {
                    // An unchecked element with checked descendants gets an empty query path,
                    // because path is always empty at this point.
                    mapperBuilder.setQueryPath(path);
                                    
                    path = "";
                }
                
                // Grandchildren are visited only when something below is checked. They start from
                // an empty path and target the element's builder list or, if none was created, the
                // list's target.
                if (hasChecked(mapperBuilder.getBuilders())) {
                    List<MapperBuilder> childMapperBuilders = mapperBuilder.getBuilders();
                    for (MapperBuilder childMapperBuilder: childMapperBuilders) {
                        handleBuilder(childMapperBuilder, path, childTarget);
                    }
                }
            }
        }
    }

    /**
     * Selected builders have their query path cleared before handling. Builders with nothing
     * checked below them are left untouched and never visited.
     */
    private List<MapperBuilder> findChecked(NodeMapper nodeMapper) {
        List<MapperBuilder> checkedBuilders = new ArrayList<MapperBuilder>();
        if (nodeMapper.getBuilders() != null) {
            for (MapperBuilder builder : nodeMapper.getBuilders()) {
                if (isChecked(builder)) {
                    builder.setQueryPath("");
                    checkedBuilders.add(builder);
                }
                else if (hasChecked(builder.getBuilders())) {
                    builder.setQueryPath("");
                    checkedBuilders.add(builder);
                }
            }
        }
        return checkedBuilders;
    }

    /**
     * Depth-first search that returns on the first checked node; a null list means there are no
     * children and gives false.
     */
    private boolean hasChecked(List<MapperBuilder> builders) {
        if (builders == null) {
            return false;
        }
        for (MapperBuilder builder : builders) {
            if (isChecked(builder)) {
               return true;
           }
           else if (hasChecked(builder.getBuilders())){
               return true;
           }
        }
        return false;
    }

    /**
     * A default value makes a primitive mapper builder checked even when it is not exposed.
     * Without a field map, nothing is checked.
     */
    private boolean isChecked(MapperBuilder builder) {
        FieldMap fieldMap = builder.getFieldMap();
        boolean hasDefault = false;
        if (builder instanceof AbstractPrimitiveMapperBuilder) {
            hasDefault = ((AbstractPrimitiveMapperBuilder)builder).isHasDefault();
        }
        return fieldMap != null && (fieldMap.isExposed() || hasDefault);
    }
    
    /**
     * Narrower than checked because defaults are ignored, so only exposed fields produce parser
     * builders.
     */
    private boolean isExposed(MapperBuilder builder) {
        FieldMap fieldMap = builder.getFieldMap();
        return fieldMap != null && fieldMap.isExposed() ;
    }

    /**
     * Example: ("a", "b") gives "a/b" and ("", "b") gives "b", the same join the handlers write
     * inline.
     */
    private String appendPath(String path, String suffix) {
        if (path.length() > 0) {
            path += "/" + suffix;
        }
        else {
            path = suffix;
        }
        return path;
    }

    /**
     * Inner holder pairing a root path with a node parser. toString renders both fields, for
     * example Context{rootPath='a', rootParserBuilder=...}.
     */
    class Context {
        String rootPath; 
        NodeParser rootParserBuilder;
        public Context(String rootPath, NodeParser rootParserBuilder) {
            this.rootPath = rootPath;
            this.rootParserBuilder = rootParserBuilder;
        }
        @Override
        public String toString() {
            return "Context{" +
                    "rootPath='" + rootPath + '\'' +
                    ", rootParserBuilder=" + rootParserBuilder+
                    '}';
        }
    }
}
