// Stand-in for the service container: registers services by their @UService name, calls @USInit and
// @USClose, and serves requests. Its main sends the request lines read from standard input to pridalia.user.auth.
package pridalia.ubsi.container;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.util.encoders.Hex;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import pridalia.common.FavorService;
import pridalia.common.UserService;
import pridalia.service.user.auth.Service;
import pridalia.ubsi.annotation.USBefore;
import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.JedisUtil;

public class Container {
	static final String AUTH = "pridalia.user.auth";
	static final ObjectMapper Json = new ObjectMapper().registerModule(new SimpleModule().addSerializer(byte[].class, new JsonSerializer<byte[]>() {
		public void serialize(byte[] value, JsonGenerator gen, SerializerProvider provider) throws IOException {
			gen.writeStartObject();
			gen.writeStringField("$hex", Hex.toHexString(value));
			gen.writeEndObject();
		}
	}));

	final Map<String, Class> services = new HashMap<>();
	final Set<String> paused = ConcurrentHashMap.newKeySet();
	volatile boolean ready = false;

	public Container(Class... classes) {
		for (Class c : classes)
			services.put(((UService) c.getAnnotation(UService.class)).name(), c);
	}

	public static void main(String[] args) throws Exception {
		Container container = new Container(UserService.class, FavorService.class, Service.class);
		container.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null; )
			if (!line.isBlank())
				System.out.println(container.command(line.trim()));
		container.stop();
	}

	public void start() throws Exception {
		String redis = System.getenv("UBSI_REDIS");
		if (redis != null)
			JedisUtil.init(redis);
		for (String name : services.keySet())
			callStatic(name, USInit.class);
		ready = true;
	}

	public void stop() throws Exception {
		ready = false;
		for (String name : services.keySet())
			callStatic(name, USClose.class);
		JedisUtil.close();
	}

	void callStatic(String name, Class<? extends Annotation> annotation) throws Exception {
		for (Method m : services.get(name).getMethods())
			if (m.isAnnotationPresent(annotation))
				m.invoke(null, new ServiceContext(this, name, Map.of()));
	}

	public Object request(String service, Map<String, Object> headers, Object... entryAndParams) throws Exception {
		Class c = services.get(service);
		if (c == null || !ready || paused.contains(service))
			throw new Exception("service unavailable: " + service);
		Object instance = c.getConstructor().newInstance();
		ServiceContext ctx = new ServiceContext(this, service, new HashMap<>(headers));
		try {
			for (Method m : c.getMethods())
				if (m.isAnnotationPresent(USBefore.class))
					m.invoke(instance, ctx);
			for (Method m : c.getMethods()) {
				if (!m.isAnnotationPresent(USEntry.class) || !m.getName().equals(entryAndParams[0]))
					continue;
				Class[] types = m.getParameterTypes();
				Object[] args = new Object[entryAndParams.length];
				args[0] = ctx;
				for (int i = 1; i < args.length && i < types.length; i++)
					args[i] = Codec.toType(entryAndParams[i], types[i]);
				return m.invoke(instance, args);
			}
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
		throw new Exception("entry not found: " + entryAndParams[0]);
	}

	// One input line: restart, or [@OWNER] ENTRY JSON-ARRAY-OF-PARAMS, bytes written {"$hex":"..."}; the result as JSON.
	public String command(String line) {
		try {
			if (line.equals("restart")) {
				callStatic(AUTH, USClose.class);
				callStatic(AUTH, USInit.class);
				return "restarted";
			}
			Map<String, Object> headers = new HashMap<>();
			if (line.startsWith("@")) {
				String[] owner = line.split("\\s+", 2);
				headers.put("data_owner", owner[0].substring(1));
				line = owner[1];
			}
			String[] entry = line.split("\\s+", 2);
			List params = (List) unhex(Json.readValue(entry.length > 1 ? entry[1] : "[]", List.class));
			params.add(0, entry[0]);
			return Json.writeValueAsString(request(AUTH, headers, params.toArray()));
		} catch (Exception e) {
			return "error: " + e.getMessage();
		}
	}

	static Object unhex(Object value) {
		if (value instanceof Map map) {
			if (map.size() == 1 && map.get("$hex") instanceof String hex)
				return Hex.decode(hex);
			map.replaceAll((k, v) -> unhex(v));
		} else if (value instanceof List list)
			list.replaceAll(Container::unhex);
		return value;
	}
}
