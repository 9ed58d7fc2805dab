// Stand-in for the host platform that loads this module: marks a class as a dataflow stage.
package com.g1.dcg.stage.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataflowStage {

	boolean isService();
}
