// Stand-in for the host platform that loads this module: keeps one child Spring context per named resource.
package com.g1.dcg.platform.context;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Each resource is a child of the context that declares this manager. It holds the given beans
 * and the beans of the configured wiring.
 */
public class ContextResourceManager implements ApplicationContextAware {
	private final Map<String, ContextResource> resources = new ConcurrentHashMap<>();
	private ApplicationContext parent;
	private String configLocation;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.parent = applicationContext;
	}

	public void setConfigLocation(String configLocation) {
		this.configLocation = configLocation;
	}

	/**
	 * A resource of the same name is replaced and closed.
	 */
	public ContextResource create(String name, Map<String, Serializable> beans) {
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		context.setParent(parent);
		context.setDisplayName(name);
		// The values need not be serializable: callers may put any bean in the map.
		((Map<String, Object>) (Map) beans).forEach(context.getBeanFactory()::registerSingleton);
		context.load(configLocation);
		context.refresh();
		ContextResource resource = new ContextResource(context);
		remove(name);
		resources.put(name, resource);
		return resource;
	}

	public ContextResource get(String name) {
		return resources.get(name);
	}

	public void remove(String name) {
		ContextResource resource = resources.remove(name);
		if (resource != null) {
			resource.close();
		}
	}
}
