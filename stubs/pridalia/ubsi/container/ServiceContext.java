// Stand-in for the container framework's ServiceContext: what a service sees of one call and of its container.
package pridalia.ubsi.container;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pridalia.ubsi.consumer.Context;

public class ServiceContext {
	final Container container;
	final String service;
	final Map<String, Object> headers;

	ServiceContext(Container container, String service, Map<String, Object> headers) {
		this.container = container;
		this.service = service;
		this.headers = headers;
	}

	public Object getHeader(String name) {
		return headers.get(name);
	}

	public Context request(String service, Object... entryAndParams) {
		return new Context(container, service, entryAndParams);
	}

	public boolean isContainerReady() {
		return container.ready;
	}

	public Logger getLogger() {
		return LoggerFactory.getLogger(service);
	}

	public void pause() {
		container.paused.add(service);
	}
}
