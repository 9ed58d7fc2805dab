// Stand-in for the host platform that loads this module: one named child Spring context.
package com.g1.dcg.platform.context;

import org.springframework.context.ConfigurableApplicationContext;

public class ContextResource {
	private final ConfigurableApplicationContext context;

	public ContextResource(ConfigurableApplicationContext context) {
		this.context = context;
	}

	public <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	public void close() {
		context.close();
	}
}
