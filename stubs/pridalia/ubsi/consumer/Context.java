// Stand-in for the container framework's Context: a request to another service, with the headers set on it.
package pridalia.ubsi.consumer;

import java.util.HashMap;
import java.util.Map;

import pridalia.ubsi.container.Container;

public class Context {
	final Container container;
	final String service;
	final Object[] entryAndParams;
	final Map<String, Object> headers = new HashMap<>();

	public Context(Container container, String service, Object[] entryAndParams) {
		this.container = container;
		this.service = service;
		this.entryAndParams = entryAndParams;
	}

	public void setHeader(String name, Object value) {
		headers.put(name, value);
	}

	public <T> T call() throws Exception {
		return (T) container.request(service, headers, entryAndParams);
	}
}
