/*
 * Turns a tree of response parser nodes into a mapper that reads web service responses into lists
 * of DataMap rows, copying only the nodes whose field map is exposed. create first finds the
 * deepest node that still covers every exposed node and the slash-separated query path to it. It
 * then walks the tree from there through handleBuilder and its four type-specific handlers, which
 * recurse into each other. These build a nested list of object, object-list, primitive and
 * primitive-list mapper builders. That list is wrapped in one object builder named SPECTRUM_ROOT,
 * and the result is handed to DataMapMapperImpl along with the root path.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.api.runtime.OutputMapperFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.datamap.DataMapMapperImpl;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.datamap.DataMapObjectListMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.datamap.DataMapObjectMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.datamap.DataMapPrimitiveListMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.datamap.DataMapPrimitiveMapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.NodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.DataNodeParserBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class OutputMapperFactoryImpl implements OutputMapperFactory {
	@Override
	public Mapper<List<DataMap>> create(DataNodeParser responseParser) throws ExternalWSRuntimeException {
		if (responseParser == null) {
			return null;
		}

		final NodeParser rootCheckedNode = findRootCheckedNode(responseParser);
		final String rootCheckedPath = findRootCheckedPath(responseParser, "", true);
		List<MapperBuilder> mapperBuilders = new ArrayList<>();
		// This is computed before any builders exist, because it only inspects the parser tree.
		final boolean isEntry = isObjectListEntry(responseParser, rootCheckedNode);

		createBuilders(rootCheckedNode, mapperBuilders, "");

		// When the root is the single element of an object list and it yields exactly one builder,
		// that builder is already positioned on each list entry by the root path, so its own path
		// is cleared to avoid walking the entry's name a second time.
		if (isEntry && mapperBuilders.size() == 1) {
			mapperBuilders.get(0).setQueryPath("");
		}

		// The empty query path and the SPECTRUM_ROOT name make this the outer row object, with
		// every mapper found below it as a child.
		DataMapObjectMapperBuilder mapperBuilder = new DataMapObjectMapperBuilder("", "SPECTRUM_ROOT", mapperBuilders,
				null);

		return new DataMapMapperImpl(rootCheckedPath, Collections.singletonList(mapperBuilder));
	}

	/**
	 * Searches the whole subtree depth-first for an object list whose first child is the root node
	 * itself, is non-primitive and is exposed; it returns true at the first such match.
	 */
	private boolean isObjectListEntry(final NodeParser responseParser, NodeParser rootCheckedNode) {
		if (isObjectList(responseParser)) {
			if (responseParser.getBuilders() != null) {
				NodeParser childNodeParser = responseParser.getBuilders().get(0);
				if (childNodeParser == rootCheckedNode && !childNodeParser.getType().isPrimitive()) {
					return isChecked(childNodeParser);
				}
			}
		}

		if (responseParser.getBuilders() != null) {
			for (NodeParser nodeParser : responseParser.getBuilders()) {
				if (isObjectListEntry(nodeParser, rootCheckedNode)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Descends only while the current node is not exposed, exactly one child branch contains an
	 * exposed node, and at least one child is non-primitive; the node where any of these fails
	 * becomes the root.
	 */
	private NodeParser findRootCheckedNode(final NodeParser nodeParser) {
		if (isChecked(nodeParser)) {
			return nodeParser;
		}

		List<DataNodeParserBuilder> checkedChildren = findChecked(nodeParser);
		if (checkedChildren.size() == 0 || checkedChildren.size() > 1) {
			// If there is no single checked node in this branch, we should
			// end the search here.
			return nodeParser;
		}

		if (allPrimitive(nodeParser.getBuilders())) {
			// Nodes only have primitive children, stop searching here.
			return nodeParser;
		}

		return findRootCheckedNode(checkedChildren.get(0));
	}

	/**
	 * Follows the same descent as findRootCheckedNode and adds each node it passes to the path. A
	 * node that is itself exposed contributes nothing, so the path ends at its parent. After an
	 * object list, append is false for the next level, so the list's element name is left out of
	 * the path.
	 */
	private String findRootCheckedPath(NodeParser nodeParser, String path, boolean append) {
		if (isChecked(nodeParser)) {
			return path;
		}
		final List<DataNodeParserBuilder> checkedChildren = findChecked(nodeParser);

		if (checkedChildren.size() == 0 || checkedChildren.size() > 1) {
			// If there is no checked child or multiple checked children, we
			// should end the search here.
			return appendPath(nodeParser, path, append);
		}

		// Unlike the node search, this also stops when every checked child is primitive, and it
		// includes the current node in the path.
		if (allPrimitive(checkedChildren)) {
			return appendPath(nodeParser, path, append);
		}

		path = appendPath(nodeParser, path, append);
		append = !isObjectList(nodeParser);

		if (allPrimitive(nodeParser.getBuilders())) {
			// Nodes only have primitive children, stop searching here.
			return path;
		}

		return findRootCheckedPath(checkedChildren.get(0), path, append);
	}

	private boolean allPrimitive(List<? extends DataNodeParserBuilder> builders) {
		// Counts the primitive entries and compares that count with the size, so an empty list
		// counts as all primitive.
		return builders.stream().filter(b -> isPrimitive(b)).collect(Collectors.toList()).size() == builders.size();
	}

	private void createBuilders(final NodeParser parserBuilder, final List<MapperBuilder> mapperBuilders,
			final String path) throws ExternalWSRuntimeException {
		if (parserBuilder == null) {
			return;
		}

		// An exposed root, or an object list, is mapped as one unit; otherwise only children with
		// an exposed node somewhere below them are mapped, and each one adds its builders directly
		// to the shared list.
		if (isChecked(parserBuilder) || isObjectList(parserBuilder)) {
			handleBuilder(parserBuilder, path, mapperBuilders);
		} else {
			// If the root node is neither checked nor an object list, process
			// all the checked children individually
			final List<DataNodeParserBuilder> checkedNodes = findChecked(parserBuilder);
			for (final DataNodeParserBuilder childParserBuilder : checkedNodes) {
				handleBuilder(childParserBuilder, path, mapperBuilders);
			}
		}
	}

	/**
	 * Is this node the list of object with only one type.
	 * 
	 * @param nodeParser
	 * @return
	 */
	private boolean isObjectList(final NodeParser nodeParser) {
		// This requires a non-primitive list type whose only child is a single non-primitive,
		// non-list element.
		if (!nodeParser.getType().isPrimitive() && nodeParser.getType().isList()) {
			List<? extends DataNodeParserBuilder> childBuilders = nodeParser.getBuilders();
			if (childBuilders.size() == 1) {
				DataNodeParserBuilder childBuilder = childBuilders.get(0);
				return !childBuilder.getType().isPrimitive() && !childBuilder.getType().isList();
			}
		}
		return false;
	}

	/**
	 * Get all the children that are checked of a given NodeParser.
	 * 
	 * @param builder
	 * @return
	 */
	private List<DataNodeParserBuilder> findChecked(NodeParser builder) {
		final List<DataNodeParserBuilder> checkedBuilders;
		if (builder.getBuilders() == null) {
			return Collections.emptyList();
		} else {
			checkedBuilders = new ArrayList<>();
		}
		for (DataNodeParserBuilder childBuilder : builder.getBuilders()) {
			// A child is kept when it or any descendant is exposed, not only when it is exposed
			// itself.
			if (hasChecked(childBuilder)) {
				checkedBuilders.add(childBuilder);
			}
		}
		return checkedBuilders;
	}

	/**
	 * This is a depth-first search that stops at the first exposed node it finds.
	 */
	private boolean hasChecked(NodeParser builder) {
		if (isChecked(builder)) {
			return true;
		}
		if (builder.getBuilders() == null) {
			return false;
		}
		for (DataNodeParserBuilder childBuilder : builder.getBuilders()) {
			if (hasChecked(childBuilder)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checked means the node has a field map that is marked exposed; a null node or a missing
	 * field map counts as unchecked.
	 */
	private boolean isChecked(final NodeParser builder) {
		if (builder == null || builder.getFieldMap() == null) {
			return false;
		}
		final FieldMap fieldMap = builder.getFieldMap();
		return fieldMap != null && fieldMap.isExposed();
	}

	private boolean isPrimitive(final NodeParser parserBuilder) {
		return parserBuilder.getType().isPrimitive();
	}

	/**
	 * Names are joined with a slash, so "" followed by Response gives "Response" and then Item
	 * gives "Response/Item". A node named SPECTRUM_ROOT, or a call with append set to false,
	 * leaves the path unchanged.
	 */
	private String appendPath(NodeParser builder, String path, boolean append) {
		if (!append) {
			return path;
		}
		if ("SPECTRUM_ROOT".equals(builder.getFieldName())) {
			return path;
		}
		if (path.length() == 0) {
			return builder.getFieldName();
		}
		return path + (path.isEmpty() ? "" : "/") + builder.getFieldName();
	}

	/**
	 * Dispatches on the two type flags: primitive list, primitive, object list or object.
	 */
	private void handleBuilder(final NodeParser builder, final String path, final List<MapperBuilder> mapperBuilders) {
		if (builder.getType().isPrimitive()) {
			if (builder.getType().isList()) {
				handlePrimitiveList(builder, path, mapperBuilders);
			} else {
				handlePrimitive(builder, path, mapperBuilders);
			}
		} else if (builder.getType().isList()) {
			handleObjectList(builder, path, mapperBuilders);
		} else {
			handleObject(builder, path, mapperBuilders);
		}
	}

	/**
	 * Unexposed primitives produce nothing. An exposed leaf becomes a primitive mapper at the full
	 * path, and the output field is named by its field map.
	 */
	private void handlePrimitive(final NodeParser builder, String path, final List<MapperBuilder> mapperBuilders) {
		if (!isChecked(builder)) {
			return;
		}

		path = appendPath(builder, path, true);

		if (builder.getBuilders() == null || builder.getBuilders().size() == 0) {
			mapperBuilders.add(new DataMapPrimitiveMapperBuilder(path, builder.getFieldMap().getFieldName(),
					builder.getType(), null));
		} else {
			// A primitive that has children is wrapped in an object mapper at the full path. The
			// value itself is read through a relative primitive mapper named by the node's own
			// field name, and its children become siblings of that primitive.
			List<MapperBuilder> childMapperBuilders = new ArrayList<>();
			MapperBuilder mapperBuilder = new DataMapObjectMapperBuilder(path, builder.getFieldMap().getFieldName(),
					childMapperBuilders, null);
			childMapperBuilders.add(new DataMapPrimitiveMapperBuilder(builder.getFieldName(),
					builder.getFieldMap().getFieldName(), builder.getType(), null));
			mapperBuilders.add(mapperBuilder);
			// Children sit inside the wrapper object, so their paths restart from empty.
			path = "";

			if (builder.getBuilders() != null) {
				final List<? extends DataNodeParserBuilder> parserBuilders = builder.getBuilders();
				for (final DataNodeParserBuilder parserBuilder : parserBuilders) {
					handleBuilder(parserBuilder, path, childMapperBuilders);
				}
			}
		}
	}

	/**
	 * This mirrors handlePrimitive, but it builds list mappers.
	 */
	private void handlePrimitiveList(final NodeParser builder, String path, final List<MapperBuilder> mapperBuilders) {
		if (!isChecked(builder)) {
			return;
		}

		path = appendPath(builder, path, true);

		if (builder.getBuilders() == null || builder.getBuilders().size() == 0) {
			mapperBuilders.add(new DataMapPrimitiveListMapperBuilder(path, builder.getFieldMap().getFieldName(),
					builder.getType(), null, null));
		} else {
			// Create object list mapper builder
			List<MapperBuilder> childMapperBuilders = new ArrayList<>();
			// A primitive list with children becomes an object list at the path. Its single
			// element object, at an empty path, holds the primitive value and one mapper for each
			// child.
			MapperBuilder childMapperBuilder = new DataMapObjectMapperBuilder("", builder.getFieldMap().getFieldName(),
					childMapperBuilders, null);
			DataMapObjectListMapperBuilder objectListMapperBuilder = new DataMapObjectListMapperBuilder(path,
					builder.getFieldMap().getFieldName(), Collections.singletonList(childMapperBuilder), null);
			// Add primitive to list
			childMapperBuilders.add(new DataMapPrimitiveMapperBuilder(builder.getFieldName(),
					builder.getFieldMap().getFieldName(), builder.getType(), null));

			mapperBuilders.add(objectListMapperBuilder);

			path = "";

			if (builder.getBuilders() != null) {
				final List<? extends DataNodeParserBuilder> parserBuilders = builder.getBuilders();
				for (final DataNodeParserBuilder parserBuilder : parserBuilders) {
					handleBuilder(parserBuilder, path, childMapperBuilders);
				}
			}
		}
	}

	/**
	 * This extends the path the same way appendPath does, including skipping SPECTRUM_ROOT when
	 * the path is empty.
	 */
	private void handleObject(NodeParser builder, String path, List<MapperBuilder> mapperBuilders) {
		if (path.length() > 0) {
			path = appendPath(builder, path, true);
		} else {
			final String fieldName = builder.getFieldName();
			if (!"SPECTRUM_ROOT".equals(fieldName)) {
				path = builder.getFieldName();
			}
		}

		// An exposed object gets its own object mapper, and its children are built into that
		// mapper's child list with paths relative to it.
		if (isChecked(builder)) {
			List<MapperBuilder> childMapperBuilders = new ArrayList<>();
			MapperBuilder mapperBuilder = new DataMapObjectMapperBuilder(path, builder.getFieldMap().getFieldName(),
					childMapperBuilders, null);
			mapperBuilders.add(mapperBuilder);
			if (builder.getBuilders() != null) {
				mapperBuilders = mapperBuilder.getBuilders();
			}
			path = "";

			if (builder.getBuilders() != null) {
				final List<? extends DataNodeParserBuilder> parserBuilders = builder.getBuilders();
				for (final DataNodeParserBuilder parserBuilder : parserBuilders) {
					handleBuilder(parserBuilder, path, mapperBuilders);
				}
			}
		} else {
			// An unexposed object produces no mapper of its own. Its children are added to the
			// caller's list, each with this object's name as a prefix, so the object's level is
			// flattened out of the output.
			if (builder.getBuilders() != null) {
				final List<? extends DataNodeParserBuilder> parserBuilders = builder.getBuilders();
				for (final DataNodeParserBuilder parserBuilder : parserBuilders) {
					handleBuilder(parserBuilder, path, mapperBuilders);
				}
			}
		}
	}

	/**
	 * When the list is exposed it gets its own list mapper, and the builders for its elements go
	 * into that mapper; otherwise the builders for its elements go into the caller's list.
	 */
	private void handleObjectList(final NodeParser builder, String path, List<MapperBuilder> mapperBuilders) {
		path = appendPath(builder, path, true);

		if (isChecked(builder)) {
			final DataMapObjectListMapperBuilder objectListMapperBuilder = new DataMapObjectListMapperBuilder(path,
					builder.getFieldMap().getFieldName(), new ArrayList<>(), null);
			mapperBuilders.add(objectListMapperBuilder);
			if (builder.getBuilders() != null) {
				// A list mapper takes exactly one non-primitive element type, so more than one
				// element builder, or a single primitive one, is rejected with a MapperException.
				if (builder.getBuilders().size() > 1) {
					// Does not support lists of mixed primitive and complex
					// type, or lists of multiple complex types
					throw new MapperException("Adding multiple object mappers to a list mapper is not supported");
				}
				if (builder.getBuilders().size() == 1 && builder.getBuilders().get(0).getType().isPrimitive()) {
					throw new MapperException("Adding primitive mappers to a list mapper is not supported");
				}
				mapperBuilders = objectListMapperBuilder.getBuilders();
			}
			// Element paths are relative to the list mapper from here on.
			path = "";
		}
		if (builder.getBuilders() != null) {
			final List<? extends DataNodeParserBuilder> parserBuilders = builder.getBuilders();
			for (final DataNodeParserBuilder parserBuilder : parserBuilders) {
				// Only elements that have children and contain an exposed node somewhere below
				// become object mappers; leaf elements are skipped here.
				if (parserBuilder.getBuilders() != null && parserBuilder.getBuilders().size() > 0 && hasChecked(parserBuilder)) {
					MapperBuilder mapperBuilder = new DataMapObjectMapperBuilder(path,
							parserBuilder.getFieldMap().getFieldName(), new ArrayList<>(), null);
					mapperBuilders.add(mapperBuilder);
					// The next element stays beside this one, at the list's path.
					final String childPath = "";

					if (parserBuilder.getBuilders() != null) {
						final List<MapperBuilder> childMapperBuilders = mapperBuilder.getBuilders();
						final List<? extends DataNodeParserBuilder> childParserBuilders = parserBuilder.getBuilders();
						for (final DataNodeParserBuilder childParserBuilder : childParserBuilders) {
							handleBuilder(childParserBuilder, childPath, childMapperBuilders);
						}
					}
				}
			}
		}
	}

	/**
	 * Pairs a root query path with its parser node, and toString prints both.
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
			return "Context{" + "rootPath='" + rootPath + '\'' + ", rootParserBuilder=" + rootParserBuilder + '}';
		}
	}
}
