// Stand-in for the service pridalia.common.favor: values in memory under (app, type, name).
package pridalia.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.common.favor", version = "0", release = false, tips = "stand-in", depend = {})
public class FavorService {
	static final Map<List<String>, Object> Values = new ConcurrentHashMap<>();

	@USInit
	public static void init(ServiceContext ctx) {
		Values.clear();
	}

	@USEntry(tips = "stores a value, replacing any earlier one")
	public void add(ServiceContext ctx, String app, String type, String name, Object value, Object a, Object b) {
		Values.put(Arrays.asList(app, type, name), value);
	}

	@USEntry(tips = "lists an app's values")
	public Object[] list(ServiceContext ctx, String app, Object a, Object b, Object c, Object d, int skip, int limit) {
		List<Map> found = new ArrayList<>();
		Values.forEach((key, value) -> {
			if (Objects.equals(key.get(0), app))
				found.add(Util.toMap("type", key.get(1), "name", key.get(2), "value", value));
		});
		return UserService.page(found, skip, limit);
	}
}
