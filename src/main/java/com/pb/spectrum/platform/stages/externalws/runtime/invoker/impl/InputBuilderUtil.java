/*
 * Examines the top level of a data node parser's builders to locate its root, and returns the
 * result as a Context that pairs a path with a root builder. findRoot starts with a context that
 * has an empty path and no root builder. findDeepestRoot stops at once on a null list, or when
 * more than one top-level builder has an exposed field map.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl;

import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.DataNodeParserBuilder;

import java.util.List;

public class InputBuilderUtil {
    public Context findRoot(DataNodeParser parser) {
        Context context = new Context("", null);
        findDeepestRoot(parser.getBuilders(), context, true);
        return context;
    }

    private void findDeepestRoot(List<? extends DataNodeParserBuilder> builders, Context context, boolean appendPath) {
        if (builders == null) {
            return;
        }
        
        // if more than one top level mapped value then stop
        if (moreThanOneChecked(builders)) {
            return;
        }
    }
    
    /**
     * A single builder counts as not more than one without being inspected. An empty list counts
     * zero and also gives false.
     */
    private boolean moreThanOneChecked(List<? extends DataNodeParserBuilder> builders) {
        if (builders.size() == 1) {
            return false;
        }
        
        int count = 0;
        for(DataNodeParserBuilder builder: builders) {
            if (isChecked(builder)) {
                count++;
            }
        }
        return count > 1;
    }

    /**
     * Null builders and builders without a field map count as unchecked instead of failing.
     */
    private boolean isChecked(DataNodeParserBuilder builder) {
        return builder != null && builder.getFieldMap() != null && builder.getFieldMap().isExposed();
    }
    
    /**
     * Mutable holder for the path and root builder that findRoot hands back to its caller.
     */
    public static class Context {
        private String path;
        private DataNodeParserBuilder rootBuilder;

        public Context(String path, DataNodeParserBuilder rootBuilder) {
            this.path = path;
            this.rootBuilder = rootBuilder;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public DataNodeParserBuilder getRootBuilder() {
            return rootBuilder;
        }

        public void setRootBuilder(DataNodeParserBuilder rootBuilder) {
            this.rootBuilder = rootBuilder;
        }

    }
}
